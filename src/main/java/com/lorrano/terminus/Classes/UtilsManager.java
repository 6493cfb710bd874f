/*
 * Static helpers for activities: fetching the content root view, and showing or hiding the soft
 * keyboard through the input method service.
 */
package com.lorrano.terminus.Classes;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Objects;

public class UtilsManager {
    private static String TAG = UtilsManager.class.getSimpleName();

    public static View getRootView(Activity current_activity)
    {
        // android.R.id.content is the container that setContentView fills, not the decor view.
        return (current_activity.findViewById(android.R.id.content));
    }

    public static void openSoftKeyboard(Context current_context)
    {
        // requireNonNull turns a missing input method service into a NullPointerException here.
        // toggleSoftInput flips the keyboard's state, so calling this while the keyboard is shown
        // hides it.
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(current_context.getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void closeSoftKeyboard(Context current_context, View current_view)
    {
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(current_context.getSystemService(Context.INPUT_METHOD_SERVICE));
        // The view only supplies the window token that says which window's keyboard to hide.
        imm.hideSoftInputFromWindow(current_view.getWindowToken(), 0);
    }
}
