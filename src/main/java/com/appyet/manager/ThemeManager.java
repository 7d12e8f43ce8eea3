/*
 * Reads the dark-theme flag and two color strings from resources once, in the constructor. The
 * getters return those stored values, and the same Theme instance on each call.
 */
package com.appyet.manager;

import android.content.res.Resources;

import com.family.affairs.R;

/**
 * The app's theme, from the shipped settings.
 */
public class ThemeManager {
    public static class Theme {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public final boolean darkTheme;
    /**
     * Its fields are public and mutable, so a change made through getCurrentTheme is seen by every
     * caller.
     */
    public final Theme theme = new Theme();

    public ThemeManager(Resources resources) {
        darkTheme = resources.getBoolean(R.bool.dark_theme);
        theme.ActionBarBgColor = resources.getString(R.string.action_bar_bg_color);
        theme.FloatActionButtonBgColor = resources.getString(R.string.float_action_button_bg_color);
    }

    public boolean isDarkTheme() {
        return darkTheme;
    }

    public Theme getCurrentTheme() {
        return theme;
    }
}
