package app.core.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Back for a root fragment: returns up one level in the screens it holds.
 */
public class RootFragmentCallback {
    public MainActivity activity;
    public Fragment fragment;

    public RootFragmentCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Pops one level and returns true, or returns false when the root is at its first level or
     * not on screen, so the activity handles Back itself.
     */
    public boolean onBackPressed() {
        if (!fragment.isVisible()) {
            return false;
        }
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            return false;
        }
        manager.popBackStack();
        // The level above starts with the toolbar shown, as a list does.
        if (!activity.isToolbarVisible()) {
            activity.showToolbar(null);
            activity.app.overlayController.show();
        }
        return true;
    }
}
