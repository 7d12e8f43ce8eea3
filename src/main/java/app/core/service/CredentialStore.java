/*
 * Keeps one user name and password per forum module in a private preferences file. Each key ends
 * with the module id, and values are looked up by the ForumInfo's moduleId.
 */
package app.core.service;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumInfo;

/**
 * Keeps each module's sign-in, so later loads sign in with it. Nothing kept means a guest.
 */
public class CredentialStore {
    public SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumInfo forumInfo) {
        // Returns null when nothing was saved for this module.
        return preferences.getString("user_name_" + forumInfo.moduleId, null);
    }

    public String getPassword(ForumInfo forumInfo) {
        return preferences.getString("password_" + forumInfo.moduleId, null);
    }

    public void save(ForumInfo forumInfo, String userName, String password) {
        // apply writes to disk in the background. The getters see the new values at once.
        preferences.edit().putString("user_name_" + forumInfo.moduleId, userName)
                .putString("password_" + forumInfo.moduleId, password).apply();
    }
}
