package app.core.service;

import app.core.data.forum.ForumTopicItem;
import app.forum.data.model.Conversation;

/**
 * What the user picked last, for the screen that opens it.
 */
public class ForumSession {
    public ForumTopicItem selectedTopic;
    public Conversation currentConversation;
}
