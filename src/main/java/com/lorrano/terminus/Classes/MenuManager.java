/*
 * Static helpers that set up and restyle an activity's app bar. Each call looks up the toolbar,
 * its title and legend text views, or the elevation views by fixed resource ids, so no state is
 * kept between calls. onCreateToolbar installs the toolbar as the support action bar, and the
 * home-option and back-button methods only take effect after that, since they do nothing while
 * getSupportActionBar returns null. The title and the legend take turns in one slot, and the two
 * elevation views are shown or hidden together.
 */
package com.lorrano.terminus.Classes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorrano.terminus.R;

public class MenuManager {

    private static String TAG = "MenuManager";

    // set toolbar and toolbar title
    public static void onCreateToolbar(@NonNull AppCompatActivity activity, String title) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TextView titleTextView = toolbar.findViewById(R.id.toolbar_title);
        toolbar.setTitle("");
        titleTextView.setText(title);
        activity.setSupportActionBar(toolbar);
    }

    // customize the options of menu items
    public static void hideOption(Menu menu, int id) {
        menu.findItem(id).setVisible(false);
    }

    public static void showOption(Menu menu, int id) {
        menu.findItem(id).setVisible(true);
    }

    public static void setOptionTitle(Menu menu, int id, String title) {
        menu.findItem(id).setTitle(title);
    }

    public static void setOptionIcon(AppCompatActivity activity, Menu menu, int id, int icon, int color) {
        // If the icon resource yields no drawable, the menu item keeps its current icon.
        Drawable drawable = activity.getDrawable(icon);
        if (drawable != null) {
            drawable.setTint(color);
            menu.findItem(id).setIcon(drawable);
        }
    }

    // customize the home options behavior
    public static void hideHomeOption(@NonNull AppCompatActivity activity) {
        // Does nothing when no support action bar is installed yet, for example before
        // onCreateToolbar; showHomeOption and enableBackButton both set the same up flag to true.
        if (activity.getSupportActionBar() != null) activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    public static void showHomeOption(@NonNull AppCompatActivity activity) {
        if (activity.getSupportActionBar() != null) activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public static void setHomeOptionIcon(AppCompatActivity activity, int icon, int color) {
        // Only the up indicator's drawable is replaced; whether it shows still depends on
        // showHomeOption.
        Drawable drawable = activity.getDrawable(icon);
        if (drawable != null) {
            drawable.setTint(color);
            if (activity.getSupportActionBar() != null) activity.getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
    }

    // customize the toolbar title and legend
    public static void onChangeToolbarTitle(@NonNull AppCompatActivity activity, String title) {

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TextView titleTextView = toolbar.findViewById(R.id.toolbar_title);
        TextView legendTextView = toolbar.findViewById(R.id.toolbar_legend);

        // The title and the legend share one place, so the legend is hidden only when the title
        // was hidden; repeated title calls just replace the text.
        if (titleTextView.getVisibility() == View.GONE) {
            legendTextView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
        }
        titleTextView.setText(title);
    }

    public static void onChangeToolbarLegend(@NonNull AppCompatActivity activity, String title) {

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TextView titleTextView = toolbar.findViewById(R.id.toolbar_title);
        TextView legendTextView = toolbar.findViewById(R.id.toolbar_legend);

        // This mirrors the title case: a legend call after a title call swaps which view shows,
        // and a second legend call only updates the text.
        if (legendTextView.getVisibility() == View.GONE) {
            titleTextView.setVisibility(View.GONE);
            legendTextView.setVisibility(View.VISIBLE);
        }
        legendTextView.setText(title);
    }

    public static void showToolbarTitle(@NonNull AppCompatActivity activity) {

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TextView titleTextView = toolbar.findViewById(R.id.toolbar_title);

        if (titleTextView.getVisibility() == View.GONE)  titleTextView.setVisibility(View.VISIBLE);
    }

    public static void setToolbarSolid(@NonNull AppCompatActivity activity) {

        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // use the theme's background color
        toolbar.setBackgroundColor(ThemeManager.getXmlAttrColor(activity, R.attr.colorBackground));
    }

    public static void setToolbarTranslucent(@NonNull AppCompatActivity activity) {

        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // use the theme's primary color
        toolbar.setBackgroundColor(ThemeManager.getXmlAttrColor(activity, R.attr.colorPrimary));
    }

    public static void enableBackButton(@NonNull AppCompatActivity activity) {
        if (activity.getSupportActionBar() != null) activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public static void enableToolbarElevation(@NonNull AppCompatActivity activity) {
        // Both views must exist, and if either is missing neither is touched, so the pair never
        // ends up in different states.
        View toolbarBackground = activity.findViewById(R.id.toolbar_background);
        View toolbarElevation = activity.findViewById(R.id.toolbar_elevation);

        // invalid view
        if (toolbarBackground == null || toolbarElevation == null) return;

        // fade in views
        fadeToolbarElevationIn(toolbarBackground);
        fadeToolbarElevationIn(toolbarElevation);
    }

    public static void disableToolbarElevation(@NonNull AppCompatActivity activity) {
        View toolbarBackground = activity.findViewById(R.id.toolbar_background);
        View toolbarElevation = activity.findViewById(R.id.toolbar_elevation);

        // invalid view
        if (toolbarBackground == null || toolbarElevation == null) return;

        // fade out views
        fadeToolbarElevationOut(toolbarElevation);
        fadeToolbarElevationOut(toolbarBackground);
    }

    private static void fadeToolbarElevationIn(@NonNull View view) {
        // Alpha is reset to 0 before showing so the view fades up from transparent even when it
        // was already visible.
        view.setAlpha(0.f);
        view.setVisibility(View.VISIBLE);

        // The listener is cleared because a view's animator keeps its last listener, and the one
        // left by a fade-out would otherwise set the view to GONE again when this fade ends.
        view.animate().alpha(1.f).setDuration(250).setListener(null);
    }

    private static void fadeToolbarElevationOut(@NonNull View view) {
        // A zero duration makes the hide near-instant: alpha drops to 0 and the end callback sets
        // GONE, so the view also stops taking layout space.
        view.animate()
        .alpha(0.0f)
        .setDuration(0)
        .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the views at once, at full opacity even after a fade-out left them at alpha 0.
     */
    public static void setToolbarElevationVisible(@NonNull Activity activity) {
        View toolbarBackground = activity.findViewById(R.id.toolbar_background);
        View toolbarElevation = activity.findViewById(R.id.toolbar_elevation);

        // invalid view
        if (toolbarBackground == null || toolbarElevation == null) return;

        // visible views
        toolbarBackground.setAlpha(1.f);
        toolbarElevation.setAlpha(1.f);
        toolbarBackground.setVisibility(View.VISIBLE);
        toolbarElevation.setVisibility(View.VISIBLE);
    }
}
