/*
 * Applies the day or night look to activities. It picks a full-screen light or dark theme from the
 * night bits of the current configuration, lets content lay out behind the status and navigation
 * bars, colors those bars, and pads list views so rows clear them. onCreateTheme fixes the call
 * order: theme, then content view, then window flags. Failures in theme and flag setup are logged
 * and swallowed rather than rethrown.
 */
package com.lorrano.terminus.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrano.terminus.R;

public class ThemeManager {
    /**
     * Log tag used by both catch blocks, set to the class's simple name.
     */
    public static String TAG = ThemeManager.class.getSimpleName();

    /**
     * Must run before setContentView so the inflated views resolve the chosen theme's attributes.
     * When the night mode is undefined, neither case matches and the activity keeps the theme it
     * already has.
     */
    private static void setTheme(AppCompatActivity current_activity)
    {
        try {
            // Masking keeps only the night bits, so other uiMode fields such as the device type
            // don't affect the switch.
            switch (current_activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            {
                case Configuration.UI_MODE_NIGHT_NO:
                    current_activity.setTheme(R.style.AppTheme_FullScreen_Light);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    current_activity.setTheme(R.style.AppTheme_FullScreen_Dark);
                    break;
            }
        } catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The navigation bar color can be set up to three times here. In day or night mode the value
     * from the last switch is the one left: colorPrimary by day and colorBlackOverlay by night.
     */
    private static void setThemeFlags(AppCompatActivity current_activity, Window current_window)
    {
        try {
            switch (current_activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            {
                case Configuration.UI_MODE_NIGHT_NO:
                    current_window.setNavigationBarColor(current_activity.getColor(R.color.colorBlackOverlay));
                    View rootView = UtilsManager.getRootView(current_activity);
                    // Dark status bar icons for the light theme. setSystemUiVisibility replaces
                    // the root view's earlier flags rather than adding to them.
                    rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    break;
            }

            current_window.setNavigationBarColor(getXmlAttrColor(current_activity, R.attr.colorPrimary));

            View decorView = current_window.getDecorView();

            // Together these flags let content extend under both bars while the insets stay steady
            // as the bars show or hide. They go on the decor view, separate from the root view
            // flag set above.
            int flags = 0;

            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            decorView.setSystemUiVisibility(flags);

            // Draw content behind an opaque navigation bar
            WindowManager.LayoutParams winParams = current_window.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            winParams.flags = winParams.flags & ~bits;

            switch (current_activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            {
                case Configuration.UI_MODE_NIGHT_NO:
                    current_window.setNavigationBarColor(getXmlAttrColor(current_activity, R.attr.colorPrimary));
                    break;

                case Configuration.UI_MODE_NIGHT_YES:
                    current_window.setNavigationBarColor(current_activity.getColor(R.color.colorBlackOverlay));
                    break;
            }

        } catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Meant to be called from an activity's onCreate. The theme is set before inflation because a
     * later setTheme would not restyle views already built. The flags come last because they use
     * the root view that setContentView fills.
     */
    public static void onCreateTheme(AppCompatActivity current_activity, int layoutResID, Window current_window)
    {
        setTheme(current_activity);
        current_activity.setContentView(layoutResID);
        setThemeFlags(current_activity, current_window);
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect. The
     * color comes from the theme's colorBackground.
     */
    public static void setStatusBarSolid(Activity current_activity)
    {
        Window window = current_activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getXmlAttrColor(current_activity, R.attr.colorBackground));
    }

    /**
     * Same as setStatusBarSolid, but uses the theme's colorPrimary instead.
     */
    public static void setStatusBarTranslucent(Activity current_activity)
    {
        Window window = current_activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getXmlAttrColor(current_activity, R.attr.colorPrimary));
    }

    /**
     * White by day, black by night; in undefined mode the bar keeps its current color. Unlike
     * setThemeFlags, exceptions here are not caught.
     */
    public static void setNavigationBarSolid(AppCompatActivity current_activity, Window current_window)
    {
        switch (current_activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        {
            case Configuration.UI_MODE_NIGHT_NO:
                current_window.setNavigationBarColor(current_activity.getColor(android.R.color.white));
                break;

            case Configuration.UI_MODE_NIGHT_YES:
                current_window.setNavigationBarColor(current_activity.getColor(android.R.color.black));
                break;
        }
    }

    public static void setNavigationBarTranslucent(AppCompatActivity current_activity, Window current_window)
    {
        setThemeFlags(current_activity, current_window);
    }

    /**
     * Adds an empty, disabled spacer header whose minimum height is the status bar plus the
     * toolbar plus additional_y. For example, 24 + 56 + 8 gives 88, so the first row starts below
     * both bars.
     */
    public static void onCreateListViewToolbarHeader(Activity current_activity, ListView current_list_view, int additional_y)
    {
        View v = new View(current_activity);
        v.setEnabled(false);
        v.setMinimumHeight(DimensManager.getStatusBarHeight(current_activity) + DimensManager.getToolbarHeight(current_activity) + additional_y);
        current_list_view.addHeaderView(v);
    }

    /**
     * Footer counterpart to the header spacer: its height is the navigation bar plus additional_y,
     * so the last row can scroll clear of the bar drawn over the content.
     */
    public static void onCreateListViewNavigationBarFooter(Activity current_activity, ListView current_list_view, int additional_y)
    {
        View v = new View(current_activity);
        v.setEnabled(false);
        v.setMinimumHeight(DimensManager.getNavigationBarHeight(current_activity) + additional_y);
        current_list_view.addFooterView(v);
    }

    /**
     * Passing true follows resource references down to the final color value. If the theme lacks
     * the attribute, resolveAttribute fails and the new TypedValue's data stays 0, which is a
     * fully transparent color.
     */
    public static int getXmlAttrColor(Context current_context, int current_color_id)
    {
        TypedValue typedValue = new TypedValue();
        current_context.getTheme().resolveAttribute(current_color_id, typedValue, true);
        return typedValue.data;
    }
}
