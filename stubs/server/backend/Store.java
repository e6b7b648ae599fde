/*
 * Keeps all data in plain maps and lists with no locking of its own; ids count up from 1 per kind,
 * and times are whole seconds since the epoch. loadSeed turns seed.json into users: those flagged
 * online count as seen now, and the entry at index i otherwise counts as seen 1+i days ago. Likes
 * and comments name their target by owner id (pairId) and item id (relId), so removeUser and
 * removePhoto also drop those that point at what is removed. Newest-first lists come from
 * inserting each match at the front while walking in insertion order.
 */
package backend;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The stand-in's data, kept in memory: accounts, sessions, photos, likes, views, messages, forum posts and reports. */
final class Store {

    static final int ONLINE_SECONDS = 600;

    static final class User {
        int id;
        String email;
        String password;
        String name = "";
        String gender = "";
        int age;
        int heAge;
        int sheAge;
        String location = "";
        String geocoords = "";
        String about = "";
        String lookingFor = "";
        String phone = "";
        String matchWith = "";
        String matchGenders = "";
        String matchAbout = "";
        String matchMode = "";
        int matchMinAge;
        int matchMaxAge;
        int photoId;              // profile photo, 0 = none
        long created;
        long updated;
        long lastSeen;
        long welcomeCompleted;
        long photoUploaded;
        int forumSeenPost;        // last forum post id when the user last read the forum
        boolean member;
        final Set<String> tokens = new LinkedHashSet<>();
    }

    static final class Photo {
        int id;
        int userId;
        String type;              // album, attachment, status or profile
        byte[] jpeg;
        long added;
    }

    /** A follow, star or like by userId on a user, photo or forum topic. */
    static final class Like {
        int userId;
        String type;
        String relType;
        int pairId;
        int relId;
        long stamp;
    }

    static final class View {
        int viewer;
        int viewed;
        long stamp;
    }

    static final class Message {
        int id;
        int from;
        int to;
        String text;
        int photoId;              // attachment, 0 = none
        long stamp;
        boolean read;
    }

    /** A forum topic (parentId 0) or a reply. */
    static final class Post {
        int id;
        int userId;
        int parentId;
        String title;
        String content;
        long added;
    }

    /** A comment on a photo, keyed like a photo like (owner and photo id, 0 = profile photo). */
    static final class Comment {
        int userId;
        String relType;
        int pairId;
        int relId;
        String text;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<Integer, Photo> photos = new LinkedHashMap<>();
    final List<Like> likes = new ArrayList<>();
    final List<View> views = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, Integer> conversations = new HashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final Map<String, List<JSONObject>> records = new HashMap<>();

    private int nextUserId = 1;
    private int nextPhotoId = 1;
    private int nextMessageId = 1;
    private int nextPostId = 1;
    private int nextConversationId = 1;
    private int nextSession = 1;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- seed ----

    void loadSeed() {
        try {
            JSONArray seed = new JSONArray(resource("seed.json"));
            for (int i = 0; i < seed.length(); i++) {
                JSONObject s = seed.getJSONObject(i);
                User u = addUser(s.getString("email"), s.getString("password"), s.getString("name"),
                        s.getString("gender"), s.getInt("age"));
                u.heAge = s.optInt("he_age");
                u.sheAge = s.optInt("she_age");
                u.location = s.optString("location");
                u.geocoords = s.optString("geocoords");
                u.about = s.optString("about");
                u.lookingFor = s.optString("looking_for");
                u.matchWith = s.optString("match_with");
                u.matchGenders = u.gender + "-" + u.matchWith;
                u.welcomeCompleted = u.created;
                u.lastSeen = s.optBoolean("online") ? now() : now() - 86400 * (1 + i);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed.json", e);
        }
    }

    static String resource(String name) {
        try (InputStream in = Store.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("missing resource backend/" + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- accounts and sessions ----

    User addUser(String email, String password, String name, String gender, int age) {
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.password = password;
        u.name = name;
        u.gender = gender;
        u.age = age;
        u.created = now();
        u.updated = u.created;
        u.lastSeen = u.created;
        users.put(u.id, u);
        return u;
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    User userByKey(String key) {
        Integer id = key == null ? null : sessions.get(key);
        return id == null ? null : users.get(id);
    }

    String newAuthKey(User u) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, u.id);
        return key;
    }

    int newSessionId() {
        return nextSession++;
    }

    /** Removes a user with everything they made and everything aimed at them. */
    void removeUser(User u) {
        int id = u.id;
        users.remove(id);
        sessions.values().removeIf(v -> v == id);
        photos.values().removeIf(p -> p.userId == id);
        likes.removeIf(l -> l.userId == id || ("user".equals(l.relType) && l.relId == id)
                || ("photo".equals(l.relType) && l.pairId == id));
        views.removeIf(v -> v.viewer == id || v.viewed == id);
        messages.removeIf(m -> m.from == id || m.to == id);
        posts.values().removeIf(p -> p.userId == id);
        posts.values().removeIf(p -> p.parentId != 0 && !posts.containsKey(p.parentId));
        likes.removeIf(l -> "forum".equals(l.relType) && !posts.containsKey(l.relId));
        comments.removeIf(c -> c.userId == id || c.pairId == id);
    }

    User userByToken(String token) {
        for (User u : users.values()) {
            if (u.tokens.contains(token)) {
                return u;
            }
        }
        return null;
    }

    // ---- photos ----

    Photo addPhoto(int userId, String type, byte[] jpeg) {
        Photo p = new Photo();
        p.id = nextPhotoId++;
        p.userId = userId;
        p.type = type;
        p.jpeg = jpeg;
        p.added = now();
        photos.put(p.id, p);
        return p;
    }

    /** The user's photos of the given types, newest first. */
    List<Photo> photosOf(int userId, Set<String> types) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos.values()) {
            if (p.userId == userId && types.contains(p.type)) {
                list.add(0, p);
            }
        }
        return list;
    }

    boolean hasPhotos(User u) {
        return u.photoId != 0 || !photosOf(u.id, Set.of("album")).isEmpty();
    }

    void removePhoto(Photo p) {
        photos.remove(p.id);
        likes.removeIf(l -> "photo".equals(l.relType) && l.pairId == p.userId && l.relId == p.id);
        comments.removeIf(c -> c.pairId == p.userId && c.relId == p.id);
    }

    // ---- likes (follow, star, like) ----

    Like findLike(int userId, String type, String relType, int pairId, int relId) {
        for (Like l : likes) {
            if (l.userId == userId && l.type.equals(type) && l.relType.equals(relType)
                    && l.pairId == pairId && l.relId == relId) {
                return l;
            }
        }
        return null;
    }

    /** Adds the like, or removes it when it exists; returns its stamp when added, 0 when removed. */
    long toggleLike(int userId, String type, String relType, int pairId, int relId) {
        Like old = findLike(userId, type, relType, pairId, relId);
        if (old != null) {
            likes.remove(old);
            return 0;
        }
        Like l = new Like();
        l.userId = userId;
        l.type = type;
        l.relType = relType;
        l.pairId = pairId;
        l.relId = relId;
        l.stamp = now();
        likes.add(l);
        return l.stamp;
    }

    /** Stamp of userId's like of this kind on a user (follow/star), 0 if none. */
    long userLike(int userId, String type, int target) {
        Like l = findLike(userId, type, "user", target, target);
        return l == null ? 0 : l.stamp;
    }

    /** Likes of the given kind, newest first, that match the filter (any field null/-1 = any). */
    List<Like> likesWhere(Integer userId, String type, String relType, Integer pairId, Integer relId) {
        List<Like> list = new ArrayList<>();
        for (Like l : likes) {
            if ((userId == null || l.userId == userId) && (type == null || l.type.equals(type))
                    && (relType == null || l.relType.equals(relType))
                    && (pairId == null || l.pairId == pairId) && (relId == null || l.relId == relId)) {
                list.add(0, l);
            }
        }
        return list;
    }

    // ---- profile views ----

    void recordView(int viewer, int viewed) {
        views.removeIf(v -> v.viewer == viewer && v.viewed == viewed);
        View v = new View();
        v.viewer = viewer;
        v.viewed = viewed;
        v.stamp = now();
        views.add(v);
    }

    // ---- messages ----

    Message addMessage(int from, int to, String text, int photoId) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.from = from;
        m.to = to;
        m.text = text;
        m.photoId = photoId;
        m.stamp = now();
        messages.add(m);
        conversationId(from, to);
        return m;
    }

    /** The stable id of the conversation between two users, made on first use. */
    int conversationId(int a, int b) {
        String key = Math.min(a, b) + "-" + Math.max(a, b);
        return conversations.computeIfAbsent(key, k -> nextConversationId++);
    }

    /** Messages between two users, oldest first. */
    List<Message> conversation(int a, int b) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if ((m.from == a && m.to == b) || (m.from == b && m.to == a)) {
                list.add(m);
            }
        }
        return list;
    }

    /** Ids of the users that userId exchanged messages with, most recent conversation first. */
    List<Integer> chatPartners(int userId) {
        List<Integer> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            int other = m.from == userId ? m.to : m.to == userId ? m.from : 0;
            if (other != 0 && !list.contains(other)) {
                list.add(other);
            }
        }
        return list;
    }

    int unreadFrom(int from, int to) {
        int n = 0;
        for (Message m : messages) {
            if (m.from == from && m.to == to && !m.read) {
                n++;
            }
        }
        return n;
    }

    // ---- forum ----

    Post addPost(int userId, int parentId, String title, String content) {
        Post p = new Post();
        p.id = nextPostId++;
        p.userId = userId;
        p.parentId = parentId;
        p.title = title;
        p.content = content;
        p.added = now();
        posts.put(p.id, p);
        return p;
    }

    /** Replies of a topic, oldest first. */
    List<Post> replies(int topicId) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (p.parentId == topicId) {
                list.add(p);
            }
        }
        return list;
    }

    /** The newest post of a topic's thread (the topic itself when it has no reply). */
    Post lastPost(Post topic) {
        Post last = topic;
        for (Post r : replies(topic.id)) {
            last = r;
        }
        return last;
    }

    int lastPostId() {
        return nextPostId - 1;
    }

    // ---- reports and other records ----

    /** Keeps a copy of the request's params, with the acting user's id under actor_id when known. */
    JSONObject record(String kind, JSONObject params, int actorId) throws JSONException {
        JSONObject r = new JSONObject(params.toString());
        if (actorId > 0) {
            r.put("actor_id", actorId);
        }
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(r);
        return r;
    }

    /** Ids of the users that userId flagged (reported or blocked), newest first. */
    Set<Integer> flaggedBy(int userId) {
        Set<Integer> ids = new LinkedHashSet<>();
        List<JSONObject> flags = records("flag");
        for (int i = flags.size() - 1; i >= 0; i--) {
            if (flags.get(i).optInt("actor_id") == userId && flags.get(i).optInt("pair_id") > 0) {
                ids.add(flags.get(i).optInt("pair_id"));
            }
        }
        return ids;
    }

    List<JSONObject> records(String kind) {
        return records.getOrDefault(kind, List.of());
    }
}
