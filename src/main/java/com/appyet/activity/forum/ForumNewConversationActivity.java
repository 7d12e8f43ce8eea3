/*
 * Fills the shared form screen with three text fields and hands their texts to the forum
 * repository, while ForumFormActivity's send task handles success, refusal and failure.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.family.affairs.R;

/**
 * Sends a new conversation: recipient, subject and body.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_new_conversation, R.id.recipient, R.id.subject, R.id.body);
    }

    @Override
    public void send(String... values) throws Exception {
        // The values arrive in the order that setUpForm lists the field ids.
        app.forumManager.createConversation(moduleId, values[0], values[1], values[2]);
    }
}
