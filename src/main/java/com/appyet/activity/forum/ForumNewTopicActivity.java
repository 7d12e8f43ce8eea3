/*
 * Fills the shared form screen with two fields and posts them as a topic through the forum
 * repository, in the module given by the parent.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.family.affairs.R;

/**
 * Posts a new topic, subject and body, to the forum ARG_FORUM_ID.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_new_topic, R.id.subject, R.id.body);
    }

    @Override
    public void send(String... values) throws Exception {
        // The forum id is read from the intent when sending, not kept from onCreate; values are
        // subject, then body.
        app.forumManager.createTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}
