package com.appyet.activity.forum;

import android.os.Bundle;

import com.family.affairs.R;

import app.core.data.forum.ForumInfo;
import app.core.service.ForumRepository;

/**
 * Signs in to the forum and keeps the user name and password for later loads.
 */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_sign_in, R.id.user_name, R.id.password);
    }

    @Override
    public void send(String... values) throws Exception {
        // Without a user name signIn would sign in to nothing, as for a guest.
        if (values[0].isEmpty()) {
            throw new ForumRepository.ForumException(getString(R.string.user_name));
        }
        ForumInfo forumInfo = app.forumManager.getForumInfo(moduleId);
        app.forumManager.signIn(values[0], values[1]);
        app.credentialStore.save(forumInfo, values[0], values[1]);
    }
}
