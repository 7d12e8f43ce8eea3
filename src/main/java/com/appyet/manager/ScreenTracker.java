package com.appyet.manager;

import app.core.constants.ui.ScreenType;

/**
 * Remembers the kind of screen in front.
 */
public class ScreenTracker {
    public ScreenType currentScreen;

    public void setCurrentScreen(ScreenType screen) {
        currentScreen = screen;
    }
}
