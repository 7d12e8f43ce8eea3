/*
 * Forum data moves from XML-RPC replies through execute, which turns a false result flag into
 * ForumException. It then goes through toForums and toTopics into the ForumInfo that getForumInfo
 * keeps for each module id. initModule sets the current module and its site address, and connect
 * builds the main and login clients. signIn needs both clients and the current module. Topic lists
 * are fetched a page at a time, with range ends computed from page and pageSize. Only
 * subscribed-topic pages are served again from memory, and a successful subscription change drops
 * them. Every call shares the clients and current.
 */
package app.core.service;

import android.text.TextUtils;

import com.appyet.data.Module;
import com.appyet.manager.AppSettings;
import com.appyet.manager.ModuleManager;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.ForumEntry;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.TopicSummary;
import app.forum.data.model.Conversation;
import app.forum.data.model.ConversationBox;

/**
 * The forum client: keeps one ForumInfo per module and makes every forum call over XML-RPC to the
 * forum address that the settings give. After signing in, every call carries the user's
 * credentials. Calls run on background threads; a call the server refuses throws ForumException
 * with the server's message, or comes back with success false and that message.
 */
public class ForumRepository {
    /**
     * Carries the server's result_text, which is null when the reply has none.
     */
    public static class ForumException extends Exception {
        public ForumException(String message) {
            super(message);
        }
    }

    /**
     * success false with message set means the server refused. Transport and decoding failures are
     * thrown instead.
     */
    public static class SubscribeResult {
        public boolean success;
        public String message;
    }

    /**
     * The user-topic lists fill topics and getConversations fills data; the other field stays
     * null.
     */
    public static class TopicPage<T> {
        public boolean success;
        public String message;
        public List<TopicSummary> topics;
        public T data;
    }

    public ModuleManager moduleManager;
    public AppSettings settings;
    /**
     * Only getForumInfo touches this map, and that method is synchronized on the repository.
     */
    public final Map<Long, ForumInfo> forumInfos = new HashMap<>();
    /**
     * The module that the connection serves.
     */
    public volatile ForumInfo current;
    /**
     * Built by connect and null until then, which is what isConnected reports. Every call except
     * login goes through this client.
     */
    public volatile XmlRpcClient client;
    /**
     * Used only for the login call in signIn.
     */
    public volatile XmlRpcClient loginClient;

    public ForumRepository(ModuleManager moduleManager, AppSettings settings) {
        this.moduleManager = moduleManager;
        this.settings = settings;
    }

    /**
     * Creates an empty ForumInfo the first time a module is asked for, so callers never get null
     * and all screens share one object per module.
     */
    public synchronized ForumInfo getForumInfo(long moduleId) {
        ForumInfo forumInfo = forumInfos.get(moduleId);
        if (forumInfo == null) {
            forumInfo = new ForumInfo(moduleId);
            forumInfos.put(moduleId, forumInfo);
        }
        return forumInfo;
    }

    /**
     * Searches the loaded forum list in order. Returns null when forums are not loaded yet or no
     * id matches.
     */
    public ForumEntry getForum(long moduleId, String forumId) {
        List<ForumEntry> forums = getForumInfo(moduleId).forums;
        if (forums != null) {
            for (ForumEntry forum : forums) {
                if (forum.forumId.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    /**
     * Drops the topic lists but keeps config and the forum tree; clearModuleData does the reverse.
     * Neither one touches signedIn or userProfile.
     */
    public void clearCache(long moduleId) {
        ForumInfo forumInfo = getForumInfo(moduleId);
        forumInfo.topics = null;
        forumInfo.subscribedTopics = null;
    }

    public void clearModuleData(long moduleId) {
        ForumInfo forumInfo = getForumInfo(moduleId);
        forumInfo.config = null;
        forumInfo.forums = null;
        forumInfo.subscribedForums = null;
    }

    public void clearSubscribedTopics(long moduleId) {
        getForumInfo(moduleId).subscribedTopics = null;
    }

    /**
     * Makes the module the one the connection serves, at the address the settings give now.
     */
    public void initModule(long moduleId) {
        // This does not reconnect: the clients keep their old addresses until connect runs again.
        Module module = moduleManager.getModule(moduleId);
        current = getForumInfo(moduleId);
        current.forumUrl = settings.getForumUrl(module);
    }

    public boolean isConnected() {
        return client != null;
    }

    public void connect(String url, String loginUrl) throws Exception {
        client = newClient(url);
        loginClient = newClient(loginUrl);
    }

    /**
     * Timeouts are in milliseconds: 15 s to connect and 30 s to wait for a reply. A malformed url
     * throws from the URL constructor.
     */
    public static XmlRpcClient newClient(String url) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client;
    }

    /**
     * Calls the forum and returns its struct; a refusal throws ForumException.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> execute(XmlRpcClient client, String method, Object... params) throws Exception {
        // A reply that is not a struct fails this cast with ClassCastException, not
        // ForumException.
        Map<String, Object> result = (Map<String, Object>) client.execute(method, params);
        // Anything other than Boolean true counts as a refusal, including a missing result key.
        if (!Boolean.TRUE.equals(result.get("result"))) {
            throw new ForumException((String) result.get("result_text"));
        }
        return result;
    }

    /**
     * Uses the main client, so connect must have run first; a null client makes the call throw.
     */
    public Map<String, Object> execute(String method, Object... params) throws Exception {
        return execute(client, method, params);
    }

    public boolean isSignedIn() {
        return current != null && current.signedIn;
    }

    /**
     * Signs in to the connected module; no user name (a guest) signs in to nothing.
     */
    public void signIn(String userName, String password) throws Exception {
        // A null or empty name returns at once, with no call made and signedIn left as it was.
        if (TextUtils.isEmpty(userName)) {
            return;
        }
        // A null password is sent to login as an empty string, but null itself goes into the
        // basic-auth config below.
        execute(loginClient, "login", userName, password == null ? "" : password);
        // Reached only after login succeeds, because a refusal throws first. From here every call
        // on the main client sends these credentials.
        XmlRpcClientConfigImpl config = (XmlRpcClientConfigImpl) client.getClientConfig();
        config.setBasicUserName(userName);
        config.setBasicPassword(password);
        // userProfile is cleared so that the next loadUserProfile fetches the new user's profile.
        current.signedIn = true;
        current.userProfile = null;
    }

    /**
     * The call goes to whichever module the clients were connected for. moduleId only chooses
     * where the result is stored, and the same holds for the loaders below.
     */
    public void loadForumConfig(long moduleId) throws Exception {
        getForumInfo(moduleId).config = execute("get_config");
    }

    public void loadUserProfile(long moduleId) throws Exception {
        ForumInfo forumInfo = getForumInfo(moduleId);
        // Does nothing unless signIn has marked this module as signed in, so a guest's profile
        // stays as it was.
        if (forumInfo.signedIn) {
            forumInfo.userProfile = execute("get_user_info");
        }
    }

    public void loadForums(long moduleId) throws Exception {
        getForumInfo(moduleId).forums = toForums(execute("get_forum"));
    }

    public void loadSubscribedForums(long moduleId) throws Exception {
        getForumInfo(moduleId).subscribedForums = toForums(execute("get_subscribed_forum"));
    }

    public List<ForumEntry> getSubscribedForums(long moduleId) {
        return getForumInfo(moduleId).subscribedForums;
    }

    /**
     * One page of a forum's topics; mode "TOP" gives its sticky topics, "ANN" its announcements.
     */
    public List<TopicSummary> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // The range is start and end indexes, both included: page 2 with pageSize 20 asks for 40
        // to 59. Each call replaces the module's stored topics.
        List<TopicSummary> topics = toTopics(execute("get_topic", forumId, page * pageSize, page * pageSize + pageSize - 1, mode));
        getForumInfo(moduleId).topics = topics;
        return topics;
    }

    /**
     * Pages already loaded come from the module's store until clearSubscribedTopics.
     */
    public List<TopicSummary> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        ForumInfo forumInfo = getForumInfo(moduleId);
        // The page map is created lazily. A null map means nothing is cached, either because it
        // was cleared or never loaded.
        if (forumInfo.subscribedTopics == null) {
            forumInfo.subscribedTopics = new HashMap<>();
        }
        List<TopicSummary> topics = forumInfo.subscribedTopics.get(page);
        // Only a missing key triggers a fetch, so an empty page is cached and served again as
        // well.
        if (topics == null) {
            topics = toTopics(execute("get_subscribed_topic", page * pageSize, page * pageSize + pageSize - 1));
            forumInfo.subscribedTopics.put(page, topics);
        }
        return topics;
    }

    public List<TopicSummary> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // A null user name or id is sent as an empty string.
        return toTopics(execute("get_participated_topic", orEmpty(userName), orEmpty(userId), page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<TopicSummary> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return toTopics(execute("get_unread_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<TopicSummary> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        // The timeline is the forum's get_latest_topic list.
        return toTopics(execute("get_latest_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<TopicSummary> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return toTopics(execute("search_topic", orEmpty(query), page * pageSize, page * pageSize + pageSize - 1));
    }

    /**
     * No range is sent, so the server decides how many topics come back.
     */
    public TopicPage<Void> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        return getUserTopics("get_user_topic", userName, userId);
    }

    public TopicPage<Void> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return getUserTopics("get_user_reply_post", userName, userId);
    }

    public TopicPage<Void> getUserTopics(String method, String userName, String userId) throws Exception {
        TopicPage<Void> result = new TopicPage<>();
        try {
            // A refusal turns into success false with the server's message. Transport and decoding
            // errors are still thrown.
            result.topics = toTopics(execute(method, orEmpty(userName), orEmpty(userId)));
            result.success = true;
        } catch (ForumException ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    public SubscribeResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return changeSubscription(moduleId, "subscribe_topic", topicId);
    }

    public SubscribeResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return changeSubscription(moduleId, "unsubscribe_topic", topicId);
    }

    public SubscribeResult changeSubscription(long moduleId, String method, String topicId) throws Exception {
        SubscribeResult result = new SubscribeResult();
        try {
            execute(method, topicId);
            result.success = true;
            // Runs only after a successful change. Each subscribed page is then fetched again on
            // its next request.
            clearSubscribedTopics(moduleId);
        } catch (ForumException ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    public String createTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        // Returns the new topic's id from the reply's topic_id. The module's stored topic lists
        // are not refreshed.
        return (String) execute("new_topic", forumId, subject, body).get("topic_id");
    }

    @SuppressWarnings("unchecked")
    public TopicPage<ConversationBox> getConversations(long moduleId, int page, int pageSize) throws Exception {
        TopicPage<ConversationBox> result = new TopicPage<>();
        try {
            Map<String, Object> struct = execute("get_conversations", page * pageSize, page * pageSize + pageSize - 1);
            result.data = new ConversationBox();
            result.data.conversations = new ArrayList<>();
            // Each element of the reply's list is a struct that becomes a Conversation.
            // last_user_id goes into fromUser, and participants is kept as the raw map.
            for (Object item : (Object[]) struct.get("list")) {
                Map<String, Object> map = (Map<String, Object>) item;
                Conversation conversation = new Conversation();
                conversation.id = (String) map.get("conv_id");
                conversation.title = (String) map.get("conv_subject");
                conversation.fromUser = (String) map.get("last_user_id");
                conversation.date = (Date) map.get("last_conv_time");
                conversation.participants = (HashMap<String, Object>) map.get("participants");
                result.data.conversations.add(conversation);
            }
            result.success = true;
        } catch (ForumException ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    public String createConversation(long moduleId, String recipient, String subject, String body) throws Exception {
        // Returns the new conversation's id from the reply's conv_id.
        return (String) execute("new_conversation", recipient, subject, body).get("conv_id");
    }

    /**
     * The topic's page on the forum's site; announcements have their own.
     */
    public static String getTopicUrl(ForumInfo forumInfo, String topicId, String title, String forumId, boolean isAnnouncement) {
        // With forumUrl F, topic 7 in forum 3 gives F/topic/3/7, and announcement 7 gives
        // F/announcement/7 whatever the forum.
        if (isAnnouncement) {
            return forumInfo.forumUrl + "/announcement/" + topicId;
        }
        return forumInfo.forumUrl + "/topic/" + forumId + "/" + topicId;
    }

    public static String getConversationUrl(ForumInfo forumInfo, String conversationId) {
        return forumInfo.forumUrl + "/conversation/" + conversationId;
    }

    public static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public static boolean flag(Map<String, Object> map, String key) {
        return Boolean.TRUE.equals(map.get(key));
    }

    /**
     * A missing count reads as 0. A present value must be an Integer, or the cast throws
     * ClassCastException.
     */
    public static int number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? 0 : (Integer) value;
    }

    @SuppressWarnings("unchecked")
    public static List<ForumEntry> toForums(Map<String, Object> result) {
        List<ForumEntry> forums = new ArrayList<>();
        // The reply's forums array is read as one flat list. The tree survives only as parentId
        // links, and sub_only marks a category.
        for (Object item : (Object[]) result.get("forums")) {
            Map<String, Object> map = (Map<String, Object>) item;
            ForumEntry forum = new ForumEntry();
            forum.forumId = (String) map.get("forum_id");
            forum.parentId = (String) map.get("parent_id");
            forum.title = (String) map.get("forum_name");
            forum.category = flag(map, "sub_only");
            forum.locked = flag(map, "is_closed");
            forum.url = (String) map.get("url");
            forum.hasNewPosts = flag(map, "new_post");
            forums.add(forum);
        }
        return forums;
    }

    @SuppressWarnings("unchecked")
    public static List<TopicSummary> toTopics(Map<String, Object> result) {
        List<TopicSummary> topics = new ArrayList<>();
        for (Object item : (Object[]) result.get("topics")) {
            Map<String, Object> map = (Map<String, Object>) item;
            TopicSummary topic = new TopicSummary();
            topic.forumId = (String) map.get("forum_id");
            topic.topicId = (String) map.get("topic_id");
            topic.title = (String) map.get("topic_title");
            topic.authorName = (String) map.get("topic_author_name");
            topic.authorNickName = (String) map.get("topic_author_nick_name");
            topic.authorUserName = (String) map.get("topic_author_user_name");
            topic.avatarUrl = (String) map.get("icon_url");
            topic.shortContent = (String) map.get("short_content");
            topic.replyCount = number(map, "reply_number");
            topic.viewCount = number(map, "view_number");
            topic.likeCount = number(map, "like_number");
            topic.createdDate = (Date) map.get("post_time");
            topic.lastPostDate = (Date) map.get("last_reply_time");
            topic.isSticky = flag(map, "is_sticky");
            topic.isAnnouncement = flag(map, "is_announcement");
            topic.isClosed = flag(map, "is_closed");
            topic.isDeleted = flag(map, "is_deleted");
            topic.isNew = flag(map, "new_post");
            topic.isSubscribed = flag(map, "is_subscribed");
            // A missing key counts as approved; a key whose value is not Boolean true counts as
            // unapproved.
            topic.isApproved = !map.containsKey("is_approved") || flag(map, "is_approved");
            topic.canDelete = flag(map, "can_delete");
            topic.canClose = flag(map, "can_close");
            topic.canStick = flag(map, "can_stick");
            topic.canMove = flag(map, "can_move");
            topic.canApprove = flag(map, "can_approve");
            topic.canRename = flag(map, "can_rename");
            topics.add(topic);
        }
        return topics;
    }
}
