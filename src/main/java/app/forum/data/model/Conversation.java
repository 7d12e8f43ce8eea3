package app.forum.data.model;

import java.util.Date;
import java.util.HashMap;

/**
 * A private conversation. participants maps a user id to that user's struct (username as bytes,
 * icon_url); fromUser is the id of the user who wrote last.
 */
public class Conversation {
    public String id;
    public String title;
    public String fromUser;
    public Date date;
    public HashMap<String, Object> participants;
}
