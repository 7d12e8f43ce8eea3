package app.core.data.forum;

import java.util.List;
import java.util.Map;

/**
 * What the app knows of one forum module: its address, the forum's config, the signed-in user and
 * the lists loaded from the forum. The screens keep this object, so clearing empties it in place.
 */
public class ForumInfo {
    public long moduleId;
    /**
     * The forum's site address, from the settings.
     */
    public String forumUrl;
    public Map<String, Object> config;
    public Map<String, Object> userProfile;
    public boolean signedIn;
    public List<ForumEntry> forums;
    /**
     * The topics last loaded from a forum.
     */
    public List<TopicSummary> topics;
    /**
     * Pages of subscribed topics by page index, kept until cleared.
     */
    public Map<Integer, List<TopicSummary>> subscribedTopics;
    public List<ForumEntry> subscribedForums;

    public ForumInfo(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    /**
     * A signed-in member has the member features, whatever guests may do.
     */
    public boolean hasMemberAccess() {
        return signedIn;
    }

    public boolean isGuestAccessAllowed() {
        return isConfigSet("guest_okay");
    }

    public boolean isAccessRestricted() {
        return config != null && !isGuestAccessAllowed();
    }

    public boolean hasSearch() {
        return isConfigSet("search");
    }

    public boolean isReadTrackingSupported() {
        return isConfigSet("read_tracking");
    }

    public boolean isConfigSet(String key) {
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
