/*
 * ForumRepository.toTopics fills one of these from each struct in a topic-list reply. Strings and
 * dates are taken as sent, missing counts become 0, and each flag is true only when the struct
 * holds Boolean true, except isApproved.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * A topic as a topic list gets it from the forum.
 */
public class TopicSummary {
    public String forumId;
    public String topicId;
    public String title;
    public String authorName;
    public String authorNickName;
    public String authorUserName;
    public String avatarUrl;
    public String shortContent;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public Date createdDate;
    public Date lastPostDate;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isNew;
    public boolean isSubscribed;
    /**
     * A reply that leaves is_approved out gives true here, so only an explicit false marks a topic
     * as unapproved.
     */
    public boolean isApproved;
    public boolean canDelete;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
}
