package app.core.data.forum;

/**
 * One forum of a module's forum tree. A category holds forums and no topics; a link forum has a
 * url.
 */
public class ForumEntry {
    public String forumId;
    public String parentId;
    public String title;
    public boolean category;
    public boolean locked;
    public String url;
    public boolean hasNewPosts;
}
