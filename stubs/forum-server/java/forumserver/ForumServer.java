// Stand-in forum server for tests and the start command: not the real forum server; serves the
// app's XML-RPC forum calls from memory, seeded from forum-server-data.txt.
// Any URL path; HTTP Basic credentials are checked on every call (missing or wrong = guest).
package forumserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.webserver.WebServer;

public final class ForumServer {

    public static class User {
        /** avatarUrl is a path under the server's address. */
        public String id, name, password, displayName, nickName, avatarUrl;
        public final Set<String> subscribedTopics = new LinkedHashSet<>();
        public final Set<String> subscribedForums = new LinkedHashSet<>();
        public final Set<String> readTopics = new LinkedHashSet<>();
    }

    public static class Forum {
        public String id, parentId = "-1", name, description = "", url;
        /** category: holds forums, no topics (sub_only); locked: no new topics (is_closed). */
        public boolean category, locked;
    }

    /** A reply in a topic, or a message in a conversation. */
    public static class Post {
        public String authorId, content;
        public Date date;

        public Post(String authorId, Date date, String content) {
            this.authorId = authorId; this.date = date; this.content = content;
        }
    }

    public static class Topic {
        public String id, forumId, title, authorId, body = "";
        public Date created;
        public int views, likes;
        public boolean sticky, announcement, closed, deleted;
        /** The posts after the first one (body). */
        public final List<Post> replies = new ArrayList<>();

        public Date lastReplyTime() {
            return replies.stream().map(r -> r.date).max(Comparator.naturalOrder()).orElse(null);
        }

        public Date lastActivity() {
            return replies.isEmpty() ? created : lastReplyTime();
        }
    }

    public static class Conversation {
        public String id, subject;
        public final List<String> participantIds = new ArrayList<>();
        public final List<Post> messages = new ArrayList<>();

        public Post lastMessage() {
            return messages.stream().max(Comparator.comparing(m -> m.date)).orElse(null);
        }

        public Date lastTime() {
            return messages.isEmpty() ? null : lastMessage().date;
        }
    }

    public final List<User> users = new ArrayList<>();
    public final List<Forum> forums = new ArrayList<>();
    public final List<Topic> topics = new ArrayList<>();
    public final List<Conversation> conversations = new ArrayList<>();
    private WebServer webServer;

    private ForumServer() {
    }

    /** Loads the seed from the class-path resource /forum-server-data.txt and serves on a free port. */
    public static ForumServer start() throws Exception {
        ForumServer server = new ForumServer();
        try (InputStream in = ForumServer.class.getResourceAsStream("/forum-server-data.txt")) {
            if (in == null) {
                throw new IOException("forum-server-data.txt is not on the class path");
            }
            server.load(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        server.webServer = new WebServer(0, InetAddress.getByName("127.0.0.1"));
        server.webServer.getXmlRpcServer().setHandlerMapping(name -> server::handle);
        server.webServer.start();
        return server;
    }

    public int getPort() {
        return webServer.getPort();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + getPort() + "/forum";
    }

    public void stop() {
        webServer.shutdown();
    }

    public User user(String name) {
        return find(users, u -> u.name.equals(name));
    }

    public Forum forum(String id) {
        return find(forums, f -> f.id.equals(id));
    }

    public Topic topic(String id) {
        return find(topics, t -> t.id.equals(id));
    }

    private User signIn(String name, String password) {
        User u = user(name);
        return u != null && u.password != null && u.password.equals(password) ? u : null;
    }

    private String avatar(User u) {
        return u.avatarUrl == null ? null : getAddress() + "/" + u.avatarUrl;
    }

    private User userById(String id) {
        return find(users, u -> u.id.equals(id));
    }

    private static <T> T find(List<T> list, Predicate<T> test) {
        return list.stream().filter(test).findFirst().orElse(null);
    }

    private void load(BufferedReader reader) throws IOException, ParseException {
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].isEmpty() || f[i].equals("-") ? null : f[i];
            }
            switch (f[0]) {
                case "user" -> {
                    User u = new User();
                    u.id = f[1]; u.name = f[2]; u.password = f[3]; u.displayName = f[4]; u.nickName = f[5];
                    u.avatarUrl = f[6];
                    users.add(u);
                }
                case "forum" -> {
                    Forum fo = new Forum();
                    fo.id = f[1]; fo.parentId = f[2]; fo.name = f[4]; fo.description = f[5]; fo.url = f[6];
                    fo.category = f[3].equals("category");
                    fo.locked = f[3].equals("locked");
                    forums.add(fo);
                }
                case "topic" -> {
                    Topic t = new Topic();
                    t.id = f[1]; t.forumId = f[2]; t.authorId = f[3]; t.created = date(f[4]);
                    t.views = Integer.parseInt(f[5]); t.likes = Integer.parseInt(f[6]);
                    List<String> flags = List.of(f[7] == null ? new String[0] : f[7].split(","));
                    t.sticky = flags.contains("sticky"); t.announcement = flags.contains("announcement");
                    t.closed = flags.contains("closed"); t.deleted = flags.contains("deleted");
                    t.title = f[8]; t.body = f[9] == null ? "" : f[9];
                    topics.add(t);
                }
                case "reply" -> topic(f[1]).replies.add(new Post(f[2], date(f[3]), f[4]));
                case "subscribe" -> (f[2].equals("forum") ? userById(f[1]).subscribedForums
                        : userById(f[1]).subscribedTopics).add(f[3]);
                case "read" -> userById(f[1]).readTopics.addAll(List.of(f[2].split(",")));
                case "conversation" -> {
                    Conversation c = new Conversation();
                    c.id = f[1]; c.participantIds.addAll(List.of(f[2].split(","))); c.subject = f[3];
                    conversations.add(c);
                }
                case "message" -> find(conversations, c -> c.id.equals(f[1])).messages
                        .add(new Post(f[2], date(f[3]), f[4]));
                default -> throw new IOException("Bad seed line: " + line);
            }
        }
    }

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(text);
    }

    /** Thrown to answer {result: false, result_text: message}. */
    @SuppressWarnings("serial")
    private static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new Refusal(message);
        }
    }

    private synchronized Object handle(XmlRpcRequest request) throws XmlRpcException {
        User me = request.getConfig() instanceof XmlRpcHttpRequestConfig config
                ? signIn(config.getBasicUserName(), config.getBasicPassword()) : null;
        List<Object> p = new ArrayList<>();
        for (int i = 0; i < request.getParameterCount(); i++) {
            p.add(request.getParameter(i));
        }
        try {
            return call(request.getMethodName(), p, me);
        } catch (Refusal e) {
            return struct("result", false, "result_text", e.getMessage());
        }
    }

    private Object call(String method, List<Object> p, User me) throws XmlRpcException {
        require(me != null || !List.of("get_user_info", "get_subscribed_forum", "get_subscribed_topic",
                "get_unread_topic", "subscribe_topic", "unsubscribe_topic", "new_topic", "get_conversations",
                "new_conversation").contains(method), "Please sign in first.");
        switch (method) {
            case "get_config":
                return ok("guest_okay", true, "search", true, "read_tracking", true);
            case "login": {
                User u = signIn(str(p, 0), str(p, 1));
                require(u != null, "Wrong user name or password.");
                return ok("user_id", u.id, "username", u.name);
            }
            case "get_user_info":
                return ok("user_id", me.id, "username", me.name, "display_name", me.displayName,
                        "icon_url", avatar(me));
            case "get_forum", "get_subscribed_forum":
                return ok("forums", forums.stream().filter(f -> method.equals("get_forum")
                        || me.subscribedForums.contains(f.id)).map(f -> forumStruct(f, me)).toList());
            case "get_topic": {
                Forum forum = forum(str(p, 0));
                require(forum != null, "The forum does not exist.");
                String mode = str(p, 3);
                require(List.of("TOP", "ANN", "").contains(mode), "Unknown topic mode: " + mode);
                return page(t -> t.forumId.equals(forum.id) && (mode.equals("ANN") ? t.announcement
                        : !t.announcement && t.sticky == mode.equals("TOP")), p, 1, me);
            }
            case "get_subscribed_topic":
                return page(t -> me.subscribedTopics.contains(t.id), p, 0, me);
            case "get_unread_topic":
                return page(t -> !me.readTopics.contains(t.id), p, 0, me);
            case "get_latest_topic":
                return page(t -> true, p, 0, me);
            case "get_participated_topic", "get_user_topic", "get_user_reply_post": {
                String name = str(p, 0), id = str(p, 1);
                require(!name.isEmpty() || !id.isEmpty(), "No user given.");
                User who = id.isEmpty() ? user(name) : userById(id);
                String whoId = who == null ? "" : who.id;
                Predicate<Topic> started = t -> t.authorId.equals(whoId);
                Predicate<Topic> replied = t -> t.replies.stream().anyMatch(r -> r.authorId.equals(whoId));
                if (method.equals("get_participated_topic")) {
                    return page(started.or(replied), p, 2, me);
                }
                require(who != null, "The user does not exist.");
                return ok("topics", latestFirst(method.equals("get_user_topic") ? started : replied).stream()
                        .map(t -> topicStruct(t, me)).toList());
            }
            case "search_topic": {
                String query = str(p, 0).trim().toLowerCase(Locale.ROOT);
                require(!query.isEmpty(), "Please enter something to search for.");
                Predicate<String> has = s -> s != null && s.toLowerCase(Locale.ROOT).contains(query);
                return page(t -> has.test(t.title) || has.test(t.body)
                        || t.replies.stream().anyMatch(r -> has.test(r.content)), p, 1, me);
            }
            case "subscribe_topic", "unsubscribe_topic": {
                Topic topic = topic(str(p, 0));
                require(topic != null, "The topic does not exist.");
                if (method.equals("subscribe_topic")) {
                    me.subscribedTopics.add(topic.id);
                } else {
                    me.subscribedTopics.remove(topic.id);
                }
                return ok();
            }
            case "new_topic": {
                Forum forum = forum(str(p, 0));
                require(forum != null, "The forum does not exist.");
                require(!forum.category && forum.url == null && !forum.locked,
                        "New topics cannot be posted in this forum.");
                require(!str(p, 1).isBlank(), "The subject is empty.");
                Topic t = new Topic();
                t.id = nextId(topics.stream().map(x -> x.id));
                t.forumId = forum.id; t.title = str(p, 1).trim(); t.authorId = me.id; t.created = new Date();
                t.body = str(p, 2);
                topics.add(t);
                me.readTopics.add(t.id);
                return ok("topic_id", t.id);
            }
            case "get_conversations": {
                List<Conversation> mine = conversations.stream().filter(c -> c.participantIds.contains(me.id))
                        .sorted(Comparator.comparing(Conversation::lastTime,
                                Comparator.nullsLast(Comparator.reverseOrder()))).toList();
                return ok("total_conversation_num", mine.size(),
                        "list", slice(mine, p, 0).stream().map(this::conversationStruct).toList());
            }
            case "new_conversation": {
                User to = user(str(p, 0));
                require(to != null, "The recipient does not exist.");
                require(!str(p, 1).isBlank(), "The subject is empty.");
                Conversation c = new Conversation();
                c.id = nextId(conversations.stream().map(x -> x.id));
                c.subject = str(p, 1).trim();
                c.participantIds.addAll(to == me ? List.of(me.id) : List.of(me.id, to.id));
                c.messages.add(new Post(me.id, new Date(), str(p, 2)));
                conversations.add(c);
                return ok("conv_id", c.id);
            }
            default:
                throw new XmlRpcException("Unknown method: " + method);
        }
    }

    private Map<String, Object> forumStruct(Forum f, User me) {
        return struct("forum_id", f.id, "parent_id", f.parentId, "forum_name", f.name,
                "description", f.description, "sub_only", f.category, "is_closed", f.locked, "url", f.url,
                "new_post", me != null && hasUnread(f, me),
                "is_subscribed", me != null && me.subscribedForums.contains(f.id));
    }

    /** Whether a topic in the forum or in its sub-forums (at any depth) is unread by the user. */
    private boolean hasUnread(Forum f, User me) {
        return topics.stream().anyMatch(t -> t.forumId.equals(f.id) && !me.readTopics.contains(t.id))
                || forums.stream().anyMatch(sub -> f.id.equals(sub.parentId) && hasUnread(sub, me));
    }

    private Map<String, Object> topicStruct(Topic t, User me) {
        User a = Objects.requireNonNullElseGet(userById(t.authorId), User::new);
        String body = t.body == null ? "" : t.body;
        return struct("forum_id", t.forumId, "topic_id", t.id, "topic_title", t.title,
                "topic_author_id", t.authorId, "topic_author_name", a.displayName,
                "topic_author_nick_name", a.nickName, "topic_author_user_name", a.name, "icon_url", avatar(a),
                "reply_number", t.replies.size(), "view_number", t.views, "like_number", t.likes,
                "post_time", t.created, "last_reply_time", t.lastReplyTime(),
                "short_content", body.length() > 100 ? body.substring(0, 100) : body,
                "is_sticky", t.sticky, "is_announcement", t.announcement, "is_closed", t.closed,
                "is_deleted", t.deleted, "new_post", me != null && !me.readTopics.contains(t.id),
                "is_subscribed", me != null && me.subscribedTopics.contains(t.id));
    }

    private Map<String, Object> conversationStruct(Conversation c) {
        Map<String, Object> participants = new LinkedHashMap<>();
        for (String id : c.participantIds) {
            User u = userById(id);
            if (u != null) {
                participants.put(u.id, struct("username", u.name.getBytes(StandardCharsets.UTF_8),
                        "icon_url", avatar(u)));
            }
        }
        return struct("conv_id", c.id, "conv_subject", c.subject, "last_user_id", c.messages.isEmpty() ? null
                : c.lastMessage().authorId, "last_conv_time", c.lastTime(), "participants", participants);
    }

    private List<Topic> latestFirst(Predicate<Topic> filter) {
        return topics.stream().filter(filter).sorted(Comparator.comparing(Topic::lastActivity,
                Comparator.nullsLast(Comparator.reverseOrder()))).toList();
    }

    /** {result, total_topic_num, topics}: matching topics, latest activity first, from p[at] to p[at + 1]. */
    private Map<String, Object> page(Predicate<Topic> filter, List<Object> p, int at, User me) {
        List<Topic> all = latestFirst(filter);
        return ok("total_topic_num", all.size(),
                "topics", slice(all, p, at).stream().map(t -> topicStruct(t, me)).toList());
    }

    /** Items p[at]..p[at + 1] (inclusive), clipped to the list. */
    private static <T> List<T> slice(List<T> list, List<Object> p, int at) {
        int start = Math.max(0, num(p, at)), end = Math.min(list.size() - 1, num(p, at + 1));
        return start > end ? List.of() : list.subList(start, end + 1);
    }

    private static String nextId(Stream<String> ids) {
        return String.valueOf(ids.filter(id -> id.matches("\\d+")).mapToLong(Long::parseLong).max().orElse(0) + 1);
    }

    /** Parameter i as a string (base64 read as UTF-8); "" when missing. */
    private static String str(List<Object> p, int i) {
        Object o = i < p.size() ? p.get(i) : null;
        return o == null ? "" : o instanceof byte[] b ? new String(b, StandardCharsets.UTF_8) : o.toString();
    }

    private static int num(List<Object> p, int i) {
        String s = str(p, i).trim();
        return i < p.size() && p.get(i) instanceof Number n ? n.intValue()
                : s.matches("-?\\d{1,9}") ? Integer.parseInt(s) : 0;
    }

    /** {result: true} and the given keys and values, leaving out the null values. */
    private static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> s = struct("result", true);
        s.putAll(struct(keysAndValues));
        return s;
    }

    private static Map<String, Object> struct(Object... keysAndValues) {
        Map<String, Object> s = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                s.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return s;
    }
}
