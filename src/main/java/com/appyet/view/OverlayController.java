package com.appyet.view;

import android.view.View;

/**
 * Shows and hides the overlay that MainActivity draws under its toolbar.
 */
public class OverlayController {
    public View view;

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }
}
