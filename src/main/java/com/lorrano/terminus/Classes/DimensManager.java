/*
 * Converts dp sizes to pixels for the current display, and reads the status bar, navigation bar
 * and toolbar heights in pixels from the platform resources and the theme; each height falls back
 * to 0 when the platform has no value.
 */
package com.lorrano.terminus.Classes;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

/**
 * Sizes in dp used by the screens, and the system bars' heights in px.
 */
public class DimensManager {

    /**
     * These are plain dp counts, public and mutable; pass them through getPxFromDp before using
     * them as pixels.
     */
    public static int actionDimen = 56;
    public static int primaryDimen = 16;
    public static int secondaryDimen = 8;
    public static int tertiaryDimen = 12;
    public static int minHeightDimen = 48;

    public static int getPxFromDp(Context context, int dp) {
        // Scales by the display density and rounds: at density 2.625, 16 dp becomes 42 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int getStatusBarHeight(Activity activity) {
        return getAndroidDimen(activity, "status_bar_height");
    }

    public static int getNavigationBarHeight(Activity activity) {
        return getAndroidDimen(activity, "navigation_bar_height");
    }

    public static int getToolbarHeight(Activity activity) {
        TypedValue typedValue = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    // 0 when the platform has no such dimension
    private static int getAndroidDimen(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
