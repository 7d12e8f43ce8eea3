package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.data.Module;
import com.family.affairs.R;

/**
 * The shipped settings, and the forum address that the app's preferences may override.
 */
public class AppSettings {
    public static final String PREFERENCES = "settings";

    public Context context;

    public AppSettings(Context context) {
        this.context = context;
    }

    /**
     * 1 shows the search item always, 2 shows the search box in the app bar.
     */
    public int getSearchBarMode() {
        return context.getResources().getInteger(R.integer.search_bar_mode);
    }

    public static String forumUrlKey(long moduleId) {
        return "forum_url_" + moduleId;
    }

    public String getForumUrl(Module module) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(forumUrlKey(module.id), module.forumUrl);
    }
}
