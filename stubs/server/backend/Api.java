package backend;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Store.Comment;
import backend.Store.Like;
import backend.Store.Message;
import backend.Store.Photo;
import backend.Store.Post;
import backend.Store.User;

/**
 * The app's backend endpoints (/api/<endpoint>): each takes the request's JSON object and the
 * signed-in user and answers the JSON object its callers read (notes/api.md §2).
 */
final class Api {

    private static final Set<String> GENDERS = Set.of("male", "female", "couple");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Store db;
    private final Places places;
    private final String base;
    private final JSONObject pages;

    Api(Store db, Places places, String base) {
        this.db = db;
        this.places = places;
        this.base = base;
        try {
            this.pages = new JSONObject(Store.resource("pages.json"));
        } catch (JSONException e) {
            throw new IllegalStateException("bad pages.json", e);
        }
    }

    JSONObject handle(String method, String endpoint, JSONObject p, String authKey) throws JSONException {
        User me = db.userByKey(authKey);
        if (me != null) {
            me.lastSeen = Store.now();
        }
        String call = method + " " + endpoint;

        // Calls the app makes before sign-in (the user, if known, still counts).
        switch (call) {
            case "POST register": return register(p);
            case "POST login": return login(p);
            case "POST password-recover": return passwordRecover(p);
            case "GET profiles": return profiles(me, p);
            case "GET page": return page(p);
            case "POST device-token": return addDeviceToken(me, p);
            // sent beside the logout POST, which may be served first
            case "DELETE device-token": return removeDeviceToken(me, p);
            default: break;
        }
        if (me == null) {
            return error("Please sign in first");
        }
        switch (call) {
            case "POST logout": return logout(authKey);
            case "POST password-change": return passwordChange(me, p);
            case "POST email-change": return emailChange(me, p);
            case "GET user": return new JSONObject().put("user", userJson(me));
            case "POST user": return savePhone(me, p);
            case "DELETE user": return deleteUser(me);
            case "POST welcome":
            case "POST profile": return saveProfile(me, p);
            case "GET photos": return photos(me, p);
            case "POST photos": return addPhotos(me, p);
            case "DELETE photos": return deletePhoto(me, p);
            case "POST like": return like(me, p);
            case "GET like": return likers(p);
            case "GET comments": return comments(p);
            case "POST comments": return addComment(me, p);
            case "POST flag": return record("flag", me, p);
            case "GET contacts": return contacts(me, p);
            case "GET messages": return messages(me, p);
            case "POST messages": return addMessage(me, p);
            case "GET forum": return forum(me, p);
            case "POST forum": return addForumPost(me, p);
            case "POST apiV2/reportComment": return record("reportComment", me, p);
            case "POST membership": return membership(me, p);
            default: return error("Unknown call " + call);
        }
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("errors", new JSONArray().put(message));
    }

    // ---- accounts: register, login, logout, password and email changes, user GET/POST/DELETE ----

    private JSONObject register(JSONObject p) throws JSONException {
        String email = p.optString("email").trim();
        String password = p.optString("password");
        if (!email.contains("@")) {
            return error("Please enter a valid email address");
        }
        if (password.isEmpty()) {
            return error("Please enter a password");
        }
        if (db.userByEmail(email) != null) {
            return error("This email address is already registered");
        }
        User u = db.addUser(email, password, email.substring(0, email.indexOf('@')), "", 0);
        return signedIn(u);
    }

    private JSONObject login(JSONObject p) throws JSONException {
        User u = db.userByEmail(p.optString("email").trim());
        if (u == null || !u.password.equals(p.optString("password"))) {
            return error("Wrong email or password");
        }
        u.lastSeen = Store.now();
        return signedIn(u);
    }

    private JSONObject signedIn(User u) throws JSONException {
        JSONObject user = userJson(u).put("authkey", db.newAuthKey(u));
        return new JSONObject().put("session", db.newSessionId()).put("user", user);
    }

    private JSONObject logout(String authKey) {
        db.sessions.remove(authKey);
        return new JSONObject();
    }

    private JSONObject passwordRecover(JSONObject p) throws JSONException {
        db.record("password-recover", p, 0);
        if (db.userByEmail(p.optString("email").trim()) == null) {
            return error("No account uses this email address");
        }
        return new JSONObject();
    }

    private JSONObject passwordChange(User me, JSONObject p) throws JSONException {
        String password = p.optString("password");
        if (password.isEmpty()) {
            return error("Please enter a new password");
        }
        if (p.has("confirm") && !password.equals(p.optString("confirm"))) {
            return error("The passwords do not match");
        }
        me.password = password;
        return new JSONObject();
    }

    private JSONObject emailChange(User me, JSONObject p) throws JSONException {
        String email = p.optString("email").trim();
        if (!email.contains("@")) {
            return error("Please enter a valid email address");
        }
        User other = db.userByEmail(email);
        if (other != null && other != me) {
            return error("This email address is already registered");
        }
        me.email = email;
        return new JSONObject();
    }

    private JSONObject savePhone(User me, JSONObject p) {
        me.phone = p.optString("phone").trim();
        return new JSONObject();
    }

    private JSONObject deleteUser(User me) {
        db.removeUser(me);
        return new JSONObject();
    }

    /** The `user` object of user GET, login and register (model User, notes/api.md §2.M1). */
    JSONObject userJson(User u) throws JSONException {
        JSONArray contact = new JSONArray();
        int unreadContacts = 0;
        for (int other : db.chatPartners(u.id)) {
            contact.put(String.valueOf(other));
            if (db.unreadFrom(other, u.id) > 0) {
                unreadContacts++;
            }
        }
        return new JSONObject()
                .put("id", u.id)
                .put("email", u.email)
                .put("phone", u.phone)
                .put("email_confirmed", 0)
                .put("phone_confirmed", 0)
                .put("is_new", u.welcomeCompleted == 0)
                .put("membership", membershipJson(u))
                .put("contacts", unread(unreadContacts))
                .put("forums", unread(unreadForums(u)))
                .put("notifications", unread(unreadNotifications(u)))
                .put("contact", contact)
                .put("profile", ownProfileJson(u));
    }

    private static JSONObject unread(int n) throws JSONException {
        return new JSONObject().put("status", new JSONObject().put("unread", n));
    }

    private static JSONObject membershipJson(User u) throws JSONException {
        return u.member
                ? new JSONObject().put("active", new JSONObject().put("status", "active"))
                : new JSONObject().put("active", 0);
    }

    /** Topics the user wrote, follows or replied to, with a reply by someone else since the user last read the forum. */
    private int unreadForums(User u) {
        int n = 0;
        for (Post t : db.posts.values()) {
            if (t.parentId != 0) {
                continue;
            }
            boolean mine = t.userId == u.id || db.findLike(u.id, "follow", "forum", t.id, t.id) != null;
            boolean news = false;
            for (Post r : db.replies(t.id)) {
                mine |= r.userId == u.id;
                news |= r.userId != u.id && r.id > u.forumSeenPost;
            }
            if (mine && news) {
                n++;
            }
        }
        return n;
    }

    /** Follows and stars of the user, and likes and comments on their photos, by others (nothing marks them read). */
    private int unreadNotifications(User u) {
        int n = 0;
        for (Like l : db.likes) {
            boolean onMe = "user".equals(l.relType) ? l.relId == u.id : "photo".equals(l.relType) && l.pairId == u.id;
            if (onMe && l.userId != u.id) {
                n++;
            }
        }
        for (Comment c : db.comments) {
            if (c.pairId == u.id && c.userId != u.id) {
                n++;
            }
        }
        return n;
    }

    /** The signed-in user's own `profile` object (User.profile). */
    private JSONObject ownProfileJson(User u) throws JSONException {
        JSONObject o = new JSONObject()
                .put("id", u.id)
                .put("name", u.name)
                .put("title", title(u))
                .put("gender", u.gender)
                .put("age", u.age)
                .put("birthday", birthday(u.age))
                .put("looked_for", u.lookingFor)
                .put("location", u.location)
                .put("latlng", u.geocoords.replace('x', ','))
                .put("geocoords", u.geocoords)
                .put("about", u.about)
                .put("preference_id", 0)
                .put("match_mode", u.matchMode)
                .put("match_with", u.matchWith)
                .put("match_genders", u.matchGenders)
                .put("match_about", u.matchAbout)
                .put("match_min_age", u.matchMinAge)
                .put("match_max_age", u.matchMaxAge)
                .put("is_silhouette", u.photoId == 0)
                .put("image_src", imageSrc(u))
                .put("thumb_src", thumbSrc(u))
                .put("small_src", u.photoId == 0 ? "" : imageUrl(u.photoId) + "?s=small")
                .put("fulld_src", imageSrc(u))
                .put("nfsw", 0)
                .put("welcome_completed", u.welcomeCompleted)
                .put("photo_uploaded", u.photoUploaded)
                .put("updated", u.updated);
        if ("couple".equals(u.gender)) {
            JSONObject he = new JSONObject().put("age", u.heAge).put("birthday", birthday(u.heAge));
            JSONObject she = new JSONObject().put("age", u.sheAge).put("birthday", birthday(u.sheAge));
            o.put("types", new JSONObject().put("he", he).put("she", she));
        }
        return o;
    }

    private static String title(User u) {
        return u.age > 0 ? u.name + ", " + u.age : u.name;
    }

    private static String birthday(int age) {
        return age > 0 ? (Year.now().getValue() - age) + "-01-01" : "";
    }

    // ---- welcome and profile POST: the wizard's and the profile editors' changes ----

    private JSONObject saveProfile(User me, JSONObject p) throws JSONException {
        JSONObject photo = p.optJSONObject("photo");
        byte[] jpeg = null;
        if (photo != null) {
            jpeg = decodeImage(photo.optString("image"));
            if (jpeg == null) {
                return error("The photo could not be read");
            }
        }
        JSONObject profile = p.optJSONObject("profile");
        if (profile != null) {
            applyProfile(me, profile);
        }
        if (jpeg != null) {
            if (me.photoId != 0) {
                db.photos.remove(me.photoId);
            }
            me.photoId = db.addPhoto(me.id, "profile", jpeg).id;
            me.photoUploaded = Store.now();
        }
        if (p.has("welcome_completed")) {
            me.welcomeCompleted = p.optLong("welcome_completed");
        }
        me.updated = Store.now();
        return new JSONObject().put("user", userJson(me));
    }

    private void applyProfile(User u, JSONObject prof) {
        if (prof.has("name")) {
            u.name = prof.optString("name").trim();
        }
        if (prof.has("about")) {
            u.about = prof.optString("about").trim();
        }
        if (prof.has("location")) {
            u.location = prof.optString("location").trim();
            Places.Place place = places.byLocationText(u.location);
            u.geocoords = place == null ? "" : place.lat + "x" + place.lng;
        }
        if (prof.has("gender")) {
            u.gender = prof.optString("gender").toLowerCase(Locale.ROOT);
        }
        if (prof.has("match_genders")) {
            u.matchGenders = prof.optString("match_genders");
            int dash = u.matchGenders.indexOf('-');
            if (dash >= 0 && !prof.has("match_with")) {
                u.matchWith = u.matchGenders.substring(dash + 1).toLowerCase(Locale.ROOT);
            }
        }
        if (prof.has("match_with")) {
            u.matchWith = prof.optString("match_with").toLowerCase(Locale.ROOT);
        }
        if (prof.has("match_about")) {
            u.matchAbout = prof.optString("match_about").trim();
        }
        if (prof.has("match_mode")) {
            u.matchMode = prof.optString("match_mode");
        }
        u.matchMinAge = prof.optInt("match_min_age", u.matchMinAge);
        u.matchMaxAge = prof.optInt("match_max_age", u.matchMaxAge);
        int age = ageFromBirthday(prof.opt("birthday"));
        if (age > 0) {
            u.age = age;
        }
        JSONObject types = prof.optJSONObject("types");
        if (types != null) {
            JSONObject he = types.optJSONObject("he");
            JSONObject she = types.optJSONObject("she");
            int heAge = he == null ? 0 : ageFromBirthday(he.opt("birthday"));
            int sheAge = she == null ? 0 : ageFromBirthday(she.opt("birthday"));
            if (heAge > 0) {
                u.heAge = heAge;
                u.age = heAge;
            }
            if (sheAge > 0) {
                u.sheAge = sheAge;
            }
        }
    }

    /** Age from a birthday sent as {year:int} or as a "yyyy..." string; 0 when absent. */
    private static int ageFromBirthday(Object birthday) {
        int year = 0;
        if (birthday instanceof JSONObject) {
            year = ((JSONObject) birthday).optInt("year");
        } else if (birthday instanceof String && ((String) birthday).matches("\\d{4}.*")) {
            year = Integer.parseInt(((String) birthday).substring(0, 4));
        }
        return year > 0 ? Year.now().getValue() - year : 0;
    }

    // ---- profiles GET: login showcase, search by filters and category, one profile's details ----

    private JSONObject profiles(User me, JSONObject p) throws JSONException {
        JSONObject f = orEmpty(p.optJSONObject("filters"));
        if ("details".equals(p.optString("context")) || f.optInt("user_id") > 0) {
            return profileDetails(me, f);
        }
        String category = f.optString("category");
        List<User> list;
        switch (category) {
            case "":
            case "online":
            case "photos":
                list = search(me, f, category);
                break;
            case "favorites":
            case "favorited":
            case "followed":
            case "followers":
            case "views":
            case "viewed":
            case "blocked":
                if (me == null) {
                    return error("Please sign in first");
                }
                list = related(me, category);
                break;
            default:
                return error("Unknown category " + category);
        }
        JSONArray items = new JSONArray();
        for (User u : page(list, p, 24)) {
            items.put(profileJson(u, me));
        }
        return new JSONObject().put("profiles", new JSONObject().put("items", items));
    }

    /** All other users that match the filters; nearest first when a geoposition is given, else last seen first. */
    private List<User> search(User me, JSONObject f, String category) {
        String matchWith = f.optString("match_with").toLowerCase(Locale.ROOT);
        boolean withPhotos = "photos".equals(category) || "true".equals(f.optString("has_photos"));
        Set<Integer> flagged = me == null ? Set.of() : db.flaggedBy(me.id);
        List<User> list = new ArrayList<>();
        for (User u : db.users.values()) {
            if ((me != null && u.id == me.id) || flagged.contains(u.id)
                    || (GENDERS.contains(matchWith) && !matchWith.equals(u.gender))
                    || (withPhotos && !db.hasPhotos(u))
                    || ("online".equals(category) && !isOnline(u))) {
                continue;
            }
            list.add(u);
        }
        double[] from = coords(f.optString("geoposition"));
        if (from != null) {
            list.sort(Comparator.comparingDouble(u -> distance(from, u)));
        } else {
            list.sort(Comparator.comparingLong((User u) -> -u.lastSeen).thenComparingInt(u -> u.id));
        }
        return list;
    }

    /** The users in one of my relations, most recent first. */
    private List<User> related(User me, String category) {
        List<Integer> ids = new ArrayList<>();
        switch (category) {
            case "favorites":
                db.likesWhere(me.id, "star", "user", null, null).forEach(l -> ids.add(l.relId));
                break;
            case "favorited":
                db.likesWhere(null, "star", "user", me.id, me.id).forEach(l -> ids.add(l.userId));
                break;
            case "followed":
                db.likesWhere(me.id, "follow", "user", null, null).forEach(l -> ids.add(l.relId));
                break;
            case "followers":
                db.likesWhere(null, "follow", "user", me.id, me.id).forEach(l -> ids.add(l.userId));
                break;
            case "views":
                db.views.forEach(v -> { if (v.viewed == me.id) ids.add(0, v.viewer); });
                break;
            case "viewed":
                db.views.forEach(v -> { if (v.viewer == me.id) ids.add(0, v.viewed); });
                break;
            default:
                ids.addAll(db.flaggedBy(me.id));
        }
        Set<Integer> hidden = "blocked".equals(category) ? Set.of() : db.flaggedBy(me.id);
        List<User> list = new ArrayList<>();
        for (int id : ids) {
            User u = db.users.get(id);
            if (u != null && u.id != me.id && !hidden.contains(id) && !list.contains(u)) {
                list.add(u);
            }
        }
        return list;
    }

    /** One profile with its related groups; records the view. */
    private JSONObject profileDetails(User me, JSONObject f) throws JSONException {
        User u = db.users.get(f.optInt("user_id"));
        if (u == null) {
            return error("This profile does not exist");
        }
        if (me != null && me.id != u.id) {
            db.recordView(me.id, u.id);
        }
        JSONObject item = profileJson(u, me).put("related", relatedJson(u));
        return new JSONObject().put("profiles", new JSONObject().put("items", new JSONArray().put(item)));
    }

    /** A profile as lists and details show it (model Profile, notes/api.md §2.M2), seen by asker (may be null). */
    private JSONObject profileJson(User u, User asker) throws JSONException {
        JSONArray photosLikes = new JSONArray();
        if (u.photoId != 0) {
            photosLikes.put(new JSONObject().put("photo_id", 0).put("likes", photoLikes(u.id, 0)));
        }
        List<Photo> album = db.photosOf(u.id, Set.of("album"));
        for (Photo ph : album) {
            photosLikes.put(new JSONObject().put("photo_id", ph.id).put("likes", photoLikes(u.id, ph.id)));
        }
        boolean chatted = asker != null && !db.conversation(asker.id, u.id).isEmpty();
        return new JSONObject()
                .put("user_id", u.id)
                .put("id", u.id)
                .put("name", u.name)
                .put("title", title(u))
                .put("gender", u.gender)
                .put("age", u.age)
                .put("locked", false)
                .put("is_silhouette", u.photoId == 0)
                .put("image_src", imageSrc(u))
                .put("thumb_src", thumbSrc(u))
                .put("nfsw", 0)
                .put("about", u.about)
                .put("short_bio", u.about.length() > 100 ? u.about.substring(0, 100) : u.about)
                .put("looked_for", u.lookingFor)
                .put("location", u.location)
                .put("followed", asker == null ? 0 : db.userLike(asker.id, "follow", u.id))
                .put("starred", asker == null ? 0 : db.userLike(asker.id, "star", u.id))
                .put("chatted", chatted ? 1 : 0)
                .put("member", u.member ? 1 : 0)
                .put("online", isOnline(u) ? 1 : 0)
                .put("seen", seen(u))
                .put("photos_count", album.size() + (u.photoId != 0 ? 1 : 0))
                .put("photos_likes", photosLikes);
    }

    /** Whom the user starred, who starred the user, who lives nearest, which photos the user liked. */
    private JSONObject relatedJson(User u) throws JSONException {
        JSONArray favorites = new JSONArray();
        for (Like l : db.likesWhere(u.id, "star", "user", null, null)) {
            addMini(favorites, db.users.get(l.relId));
        }
        JSONArray favoritedBy = new JSONArray();
        for (Like l : db.likesWhere(null, "star", "user", u.id, u.id)) {
            addMini(favoritedBy, db.users.get(l.userId));
        }
        JSONArray nearby = new JSONArray();
        double[] here = coords(u.geocoords);
        if (here != null) {
            List<User> others = new ArrayList<>();
            for (User o : db.users.values()) {
                if (o != u && coords(o.geocoords) != null) {
                    others.add(o);
                }
            }
            others.sort(Comparator.comparingDouble(o -> distance(here, o)));
            for (User o : others.subList(0, Math.min(10, others.size()))) {
                addMini(nearby, o);
            }
        }
        JSONArray liked = new JSONArray();
        for (Like l : db.likesWhere(u.id, "like", "photo", null, null)) {
            User owner = db.users.get(l.pairId);
            int photoId = l.relId == 0 && owner != null ? owner.photoId : l.relId;
            if (owner != null && db.photos.containsKey(photoId)) {
                liked.put(new JSONObject().put("id", l.relId).put("thumb_src", thumbUrl(photoId))
                        .put("nfsw", 0).put("profile", new JSONObject().put("user_id", owner.id)));
            }
        }
        return new JSONObject()
                .put("profiles", new JSONObject().put("items", favorites))
                .put("connectees", new JSONObject().put("items", favoritedBy))
                .put("nearby", new JSONObject().put("items", nearby))
                .put("photos", new JSONObject().put("items", liked));
    }

    private void addMini(JSONArray items, User u) throws JSONException {
        if (u != null) {
            items.put(new JSONObject().put("user_id", u.id).put("thumb_src", thumbSrc(u)).put("nfsw", 0));
        }
    }

    private static boolean isOnline(User u) {
        return Store.now() - u.lastSeen < Store.ONLINE_SECONDS;
    }

    private static String seen(User u) {
        long ago = Store.now() - u.lastSeen;
        if (ago < Store.ONLINE_SECONDS) {
            return "Online now";
        } else if (ago < 3600) {
            return "Last seen " + ago / 60 + " minutes ago";
        } else if (ago < 86400) {
            return "Last seen " + ago / 3600 + " hours ago";
        }
        return "Last seen " + ago / 86400 + " days ago";
    }

    /** "<lat>x<lng>" as two numbers, or null. */
    private static double[] coords(String geo) {
        String[] parts = geo == null ? new String[0] : geo.split("x");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double distance(double[] from, User u) {
        double[] to = coords(u.geocoords);
        return to == null ? Double.MAX_VALUE : Places.distanceKm(from[0], from[1], to[0], to[1]);
    }

    // ---- photos: album list, upload, delete; served at /img/<id> ----

    private JSONObject photos(User me, JSONObject p) throws JSONException {
        JSONObject f = orEmpty(p.optJSONObject("filters"));
        int ownerId = f.optInt("user_id");
        User owner = db.users.get(ownerId > 0 ? ownerId : me.id);
        if (owner == null) {
            return error("This profile does not exist");
        }
        Set<String> types = new HashSet<>();
        JSONArray typeList = f.optJSONArray("type");
        if (typeList != null) {
            for (int i = 0; i < typeList.length(); i++) {
                types.add(typeList.optString(i));
            }
        } else {
            types.add(f.optString("type", "album"));
        }
        JSONArray items = new JSONArray();
        if (p.has("gallery")) {
            if (owner.photoId != 0) {
                items.put(profilePhotoJson(owner, me));
            }
            for (Photo ph : db.photosOf(owner.id, types)) {
                items.put(photoJson(ph, me));
            }
            return new JSONObject().put("photos", new JSONObject().put("items", items));
        }
        return new JSONObject().put("photos", albumJson(owner, me, types));
    }

    JSONArray albumJson(User owner, User asker, Set<String> types) throws JSONException {
        JSONArray items = new JSONArray();
        for (Photo ph : db.photosOf(owner.id, types)) {
            items.put(photoJson(ph, asker));
        }
        return items;
    }

    private JSONObject photoJson(Photo ph, User asker) throws JSONException {
        Like mine = asker == null ? null : db.findLike(asker.id, "like", "photo", ph.userId, ph.id);
        return new JSONObject()
                .put("id", ph.id)
                .put("user_id", ph.userId)
                .put("type", ph.type)
                .put("image_src", imageUrl(ph.id))
                .put("thumb_src", thumbUrl(ph.id))
                .put("updated", ph.added)
                .put("nfsw", 0)
                .put("likes", photoLikes(ph.userId, ph.id))
                .put("comms", photoComments(ph.userId, ph.id))
                .put("liked", mine == null ? 0 : mine.stamp);
    }

    /** The profile picture as the detail gallery's entry with id 0. */
    private JSONObject profilePhotoJson(User owner, User asker) throws JSONException {
        Like mine = asker == null ? null : db.findLike(asker.id, "like", "photo", owner.id, 0);
        return new JSONObject()
                .put("id", 0)
                .put("user_id", owner.id)
                .put("type", "profile")
                .put("image_src", imageSrc(owner))
                .put("thumb_src", thumbSrc(owner))
                .put("updated", owner.photoUploaded)
                .put("nfsw", 0)
                .put("likes", photoLikes(owner.id, 0))
                .put("comms", photoComments(owner.id, 0))
                .put("liked", mine == null ? 0 : mine.stamp)
                .put("profile", new JSONObject().put("user_id", owner.id).put("nfsw", 0));
    }

    private int photoLikes(int ownerId, int photoId) {
        return db.likesWhere(null, "like", "photo", ownerId, photoId).size();
    }

    private int photoComments(int ownerId, int photoId) {
        int n = 0;
        for (Comment c : db.comments) {
            if (c.pairId == ownerId && c.relId == photoId) {
                n++;
            }
        }
        return n;
    }

    /** Stores the uploaded photos; answers the whole album (newest first) for album uploads, else the new photos. */
    private JSONObject addPhotos(User me, JSONObject p) throws JSONException {
        JSONArray images = p.optJSONArray("photos");
        String type = p.optString("type").isEmpty() ? "album" : p.optString("type");
        if (images == null || images.length() == 0) {
            return error("No photo was sent");
        }
        List<Photo> added = new ArrayList<>();
        for (int i = 0; i < images.length(); i++) {
            byte[] jpeg = decodeImage(images.optString(i));
            if (jpeg == null) {
                return error("The photo could not be read");
            }
            added.add(0, db.addPhoto(me.id, type, jpeg));
        }
        if ("album".equals(type)) {
            return new JSONObject().put("photos", albumJson(me, me, Set.of("album")));
        }
        JSONArray items = new JSONArray();
        for (Photo ph : added) {
            items.put(photoJson(ph, me));
        }
        return new JSONObject().put("photos", items);
    }

    private JSONObject deletePhoto(User me, JSONObject p) throws JSONException {
        Photo ph = db.photos.get(p.optInt("id"));
        if (ph == null || ph.userId != me.id || "profile".equals(ph.type)) {
            return error("This photo does not exist");
        }
        db.removePhoto(ph);
        return new JSONObject();
    }

    /** ImageUtil.convert's encoding: Base64 of the JPEG bytes. */
    private static byte[] decodeImage(String image) {
        try {
            byte[] bytes = Base64.getDecoder().decode(image.trim());
            return bytes.length == 0 ? null : bytes;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    String imageUrl(int photoId) {
        return base + "/img/" + photoId;
    }

    String thumbUrl(int photoId) {
        return imageUrl(photoId) + "?s=thumb";
    }

    private String imageSrc(User u) {
        return u.photoId == 0 ? "" : imageUrl(u.photoId);
    }

    private String thumbSrc(User u) {
        return u.photoId == 0 ? "" : thumbUrl(u.photoId);
    }

    // ---- like POST (toggle follow/star/like), like GET (likers of a photo), comments, flag and other reports ----

    private JSONObject like(User me, JSONObject p) throws JSONException {
        String type = p.optString("type");
        String relType = p.optString("rel_type");
        int pairId = p.optInt("pair_id");
        int relId = p.optInt("rel_id");
        if (!Set.of("follow", "star", "like").contains(type)) {
            return error("Unknown like type " + type);
        }
        boolean exists;
        switch (relType) {
            case "user":
                exists = db.users.containsKey(relId) && relId != me.id;
                break;
            case "photo":
                User owner = db.users.get(pairId);
                Photo ph = db.photos.get(relId);
                exists = owner != null && (relId == 0 ? owner.photoId != 0 : ph != null && ph.userId == pairId);
                break;
            case "forum":
                exists = db.posts.containsKey(relId) && db.posts.get(relId).parentId == 0;
                break;
            default:
                exists = false;
        }
        if (!exists) {
            return error("Nothing to " + type + " here");
        }
        long inserted = db.toggleLike(me.id, type, relType, pairId, relId);
        return new JSONObject().put("like", new JSONObject().put("type", type).put("inserted", inserted));
    }

    private JSONObject likers(JSONObject p) throws JSONException {
        JSONObject f = orEmpty(p.optJSONObject("filters"));
        List<Like> list = db.likesWhere(null, f.optString("type", "like"), f.optString("rel_type", "photo"),
                f.optInt("pair_id"), f.optInt("rel_id"));
        JSONArray items = new JSONArray();
        for (Like l : page(list, p, 100)) {
            User u = db.users.get(l.userId);
            JSONObject user = new JSONObject().put("name", u.name).put("thumb_src", thumbSrc(u))
                    .put("short_bio", u.about.length() > 100 ? u.about.substring(0, 100) : u.about);
            items.put(new JSONObject().put("user_id", u.id).put("user", user));
        }
        return new JSONObject().put("likes", new JSONObject().put("items", items));
    }

    /** A photo's comments, oldest first; a filters.type other than "comment" matches none. */
    private JSONObject comments(JSONObject p) throws JSONException {
        JSONObject f = orEmpty(p.optJSONObject("filters"));
        List<Comment> list = new ArrayList<>();
        for (Comment c : db.comments) {
            if (c.relType.equals(f.optString("rel_type", "photo")) && c.pairId == f.optInt("pair_id")
                    && c.relId == f.optInt("rel_id") && f.optString("type", "comment").equals("comment")) {
                list.add(c);
            }
        }
        JSONArray items = new JSONArray();
        for (Comment c : page(list, p, 100)) {
            items.put(commentJson(c));
        }
        return new JSONObject().put("comments", new JSONObject().put("items", items));
    }

    /** comments POST (only the wall screen sends it): the source of what comments GET lists. */
    private JSONObject addComment(User me, JSONObject p) throws JSONException {
        String text = p.optString("text").trim();
        if (text.isEmpty()) {
            return error("Please write a comment");
        }
        Comment c = new Comment();
        c.userId = me.id;
        c.relType = p.optString("rel_type", "photo");
        c.pairId = p.optInt("pair_id");
        c.relId = p.optInt("rel_id");
        c.text = text;
        db.comments.add(c);
        return new JSONObject().put("comment", commentJson(c));
    }

    private JSONObject commentJson(Comment c) throws JSONException {
        User u = db.users.get(c.userId);
        JSONObject user = new JSONObject().put("name", u.name).put("thumb_src", thumbSrc(u));
        return new JSONObject().put("user_id", u.id).put("text", c.text).put("user", user);
    }

    /** flag POST and apiV2/reportComment POST: kept for the tests to read. */
    private JSONObject record(String kind, User me, JSONObject p) throws JSONException {
        db.record(kind, p, me.id);
        return new JSONObject();
    }

    // ---- contacts GET: conversations, or starred/followed users, with the last message and unread count ----

    private JSONObject contacts(User me, JSONObject p) throws JSONException {
        String category = orEmpty(p.optJSONObject("filters")).optString("category");
        List<Integer> ids = new ArrayList<>();
        switch (category) {
            case "":
            case "unread":
                ids.addAll(db.chatPartners(me.id));
                break;
            case "favorites":
                db.likesWhere(me.id, "star", "user", null, null).forEach(l -> ids.add(l.relId));
                break;
            case "followed":
                db.likesWhere(me.id, "follow", "user", null, null).forEach(l -> ids.add(l.relId));
                break;
            default:
                return error("Unknown category " + category);
        }
        Set<Integer> flagged = db.flaggedBy(me.id);
        JSONArray items = new JSONArray();
        List<JSONObject> rows = new ArrayList<>();
        for (int id : ids) {
            User pair = db.users.get(id);
            int unread = db.unreadFrom(id, me.id);
            if (pair == null || flagged.contains(id) || ("unread".equals(category) && unread == 0)) {
                continue;
            }
            rows.add(contactJson(me, pair, unread));
        }
        for (JSONObject row : page(rows, p, 1000)) {
            items.put(row);
        }
        return new JSONObject().put("contacts", new JSONObject().put("items", items));
    }

    private JSONObject contactJson(User me, User pair, int unread) throws JSONException {
        JSONObject pairJson = new JSONObject()
                .put("id", pair.id)
                .put("user_id", pair.id)
                .put("age", pair.age)
                .put("name", pair.name)
                .put("thumb_src", thumbUrl(pair.photoId))
                .put("seen", seen(pair))
                .put("online", isOnline(pair) ? 1 : 0)
                .put("nfsw", 0);
        JSONObject item = new JSONObject()
                .put("id", db.conversationId(me.id, pair.id))
                .put("locked", false)
                .put("pair", pairJson)
                .put("unread", unread)
                .put("firebase_tokens", new JSONArray(pair.tokens));
        List<Message> conv = db.conversation(me.id, pair.id);
        if (conv.isEmpty()) {
            long starred = Math.max(db.userLike(me.id, "star", pair.id), db.userLike(me.id, "follow", pair.id));
            item.put("updated", starred);
        } else {
            Message last = conv.get(conv.size() - 1);
            item.put("updated", last.stamp);
            item.put("message", new JSONObject()
                    .put("text", last.text)
                    .put("type", "sms")
                    .put("dir", last.from == me.id ? "sent" : "received")
                    .put("stamp", last.stamp));
        }
        return item;
    }

    // ---- messages: a conversation newest first (polling: the ids > last_id, oldest first), sending one ----

    private JSONObject messages(User me, JSONObject p) throws JSONException {
        JSONObject f = orEmpty(p.optJSONObject("filters"));
        User peer = db.users.get(f.optInt("with_id"));
        if (peer == null) {
            return error("This profile does not exist");
        }
        long lastId = f.optLong("last_id");
        List<Message> conv = db.conversation(me.id, peer.id);
        int limit = p.optInt("limit", 1000) > 0 ? p.optInt("limit", 1000) : 1000;
        List<Message> chosen = new ArrayList<>();
        if (lastId > 0) {
            // Polling: the oldest `limit` messages after last_id, oldest first, so that none is skipped.
            for (Message m : conv) {
                if (m.id > lastId && chosen.size() < limit) {
                    chosen.add(m);
                }
            }
        } else {
            List<Message> newestFirst = new ArrayList<>(conv);
            Collections.reverse(newestFirst);
            chosen.addAll(page(newestFirst, p, 1000));
        }
        JSONArray items = new JSONArray();
        for (Message m : chosen) {
            items.put(messageJson(m, me));
        }
        for (Message m : chosen) {
            if (m.to == me.id) {
                m.read = true;
            }
        }
        return new JSONObject().put("messages", new JSONObject().put("items", items));
    }

    private JSONObject addMessage(User me, JSONObject p) throws JSONException {
        User peer = db.users.get(p.optInt("to_id"));
        if (peer == null || peer == me) {
            return error("This profile does not exist");
        }
        String text = p.optString("text");
        String attachment = p.optString("attachment");
        int photoId = 0;
        if (attachment.startsWith("photo:")) {
            Photo ph = db.photos.get(Integer.parseInt(attachment.substring(6)));
            if (ph == null || ph.userId != me.id) {
                return error("This photo does not exist");
            }
            photoId = ph.id;
        }
        if (text.trim().isEmpty() && photoId == 0) {
            return error("Please write a message");
        }
        Message m = db.addMessage(me.id, peer.id, text, photoId);
        return new JSONObject().put("message", messageJson(m, me));
    }

    private JSONObject messageJson(Message m, User me) throws JSONException {
        JSONObject o = new JSONObject()
                .put("id", m.id)
                .put("text", m.text)
                .put("type", "sms")
                .put("dir", m.from == me.id ? "sent" : "received")
                .put("is_new", m.to == me.id && !m.read)
                .put("is_read", m.read)
                .put("stamp", m.stamp);
        if (m.photoId != 0) {
            o.put("attachment", new JSONObject().put("id", m.photoId).put("type", "photo")
                    .put("thumb_src", thumbUrl(m.photoId)));
        }
        return o;
    }

    // ---- forum: topic lists by category, one topic with its replies, new topics and replies ----

    private JSONObject forum(User me, JSONObject p) throws JSONException {
        JSONObject f = orEmpty(p.optJSONObject("filters"));
        me.forumSeenPost = db.lastPostId();
        int topicId = f.optInt("topic_id");
        JSONArray items = new JSONArray();
        if (topicId > 0) {
            Post topic = db.posts.get(topicId);
            if (topic == null || topic.parentId != 0) {
                return error("This topic does not exist");
            }
            List<Post> thread = new ArrayList<>();
            thread.add(topic);
            thread.addAll(db.replies(topicId));
            for (Post post : page(thread, p, 24)) {
                items.put(postJson(post));
            }
            return new JSONObject().put("forums", new JSONObject().put("items", items));
        }
        String category = f.optString("category").isEmpty() ? "latest" : f.optString("category");
        if (!Set.of("latest", "updated", "debated", "followed", "contributed", "connected").contains(category)) {
            return error("Unknown category " + category);
        }
        Set<Integer> connected = new HashSet<>();
        db.likesWhere(me.id, null, "user", null, null).forEach(l -> connected.add(l.relId));
        List<Post> topics = new ArrayList<>();
        for (Post t : db.posts.values()) {
            if (t.parentId != 0) {
                continue;
            }
            if (("followed".equals(category) && db.findLike(me.id, "follow", "forum", t.id, t.id) == null)
                    || ("contributed".equals(category) && t.userId != me.id
                            && db.replies(t.id).stream().noneMatch(r -> r.userId == me.id))
                    || ("connected".equals(category) && !connected.contains(t.userId))) {
                continue;
            }
            topics.add(t);
        }
        // Ids grow with time, so the newest post is the one with the highest id.
        Comparator<Post> newest = Comparator.comparingInt((Post t) -> -t.id);
        Comparator<Post> lastActive = Comparator.comparingInt((Post t) -> -db.lastPost(t).id);
        switch (category) {
            case "latest":
            case "connected":
                topics.sort(newest);
                break;
            case "debated":
                topics.sort(Comparator.comparingInt((Post t) -> -db.replies(t.id).size()).thenComparing(lastActive));
                break;
            default:
                topics.sort(lastActive);
        }
        for (Post t : page(topics, p, 24)) {
            Like follow = db.findLike(me.id, "follow", "forum", t.id, t.id);
            items.put(postJson(t)
                    .put("updated", date(db.lastPost(t).added))
                    .put("replies", db.replies(t.id).size())
                    .put("likes", db.likesWhere(null, "follow", "forum", t.id, t.id).size())
                    .put("liked", follow == null ? 0 : follow.stamp)
                    .put("followed", follow != null));
        }
        return new JSONObject().put("forums", new JSONObject().put("items", items));
    }

    private JSONObject addForumPost(User me, JSONObject p) throws JSONException {
        String content = p.optString("content").trim();
        Post post;
        switch (p.optString("type")) {
            case "topic":
                String title = p.optString("title").trim();
                if (title.isEmpty()) {
                    return error("Please enter a title");
                }
                post = db.addPost(me.id, 0, title, content);
                break;
            case "reply":
                Post topic = db.posts.get(p.optInt("parent_id"));
                if (topic == null || topic.parentId != 0) {
                    return error("This topic does not exist");
                }
                if (content.isEmpty()) {
                    return error("Please write a reply");
                }
                post = db.addPost(me.id, topic.id, "", content);
                break;
            default:
                return error("Unknown post type " + p.optString("type"));
        }
        return new JSONObject().put("forum", postJson(post));
    }

    /** A topic or reply (model Comment, notes/api.md §2.M6); forum lists add the Forum keys. */
    private JSONObject postJson(Post post) throws JSONException {
        User u = db.users.get(post.userId);
        JSONObject user = new JSONObject()
                .put("user_id", u.id)
                .put("name", u.name)
                .put("small_src", u.photoId == 0 ? "" : imageUrl(u.photoId) + "?s=small")
                .put("thumb_src", thumbSrc(u))
                .put("nfsw", 0);
        return new JSONObject()
                .put("id", post.id)
                .put("type", post.parentId == 0 ? "topic" : "reply")
                .put("title", post.title)
                .put("content", post.content)
                .put("added", date(post.added))
                .put("user", user);
    }

    private static String date(long epochSeconds) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneId.systemDefault()).format(DATE);
    }

    // ---- page GET (terms, privacy), device-token POST/DELETE, membership POST ----

    private JSONObject page(JSONObject p) throws JSONException {
        String html = pages.optString(p.optString("code"), "");
        if (html.isEmpty()) {
            return error("This page does not exist");
        }
        return new JSONObject().put("html", html);
    }

    /** Keeps the token for the signed-in user (a token belongs to one user); a token sent before sign-in is only recorded. */
    private JSONObject addDeviceToken(User me, JSONObject p) throws JSONException {
        String token = p.optString("firebase").trim();
        db.record("device-token", p, me == null ? 0 : me.id).put("method", "POST");
        if (token.isEmpty()) {
            return error("No device token");
        }
        if (me != null) {
            db.users.values().forEach(u -> u.tokens.remove(token));
            me.tokens.add(token);
        }
        return new JSONObject();
    }

    private JSONObject removeDeviceToken(User me, JSONObject p) throws JSONException {
        String token = p.optString("firebase").trim();
        db.record("device-token", p, me == null ? 0 : me.id).put("method", "DELETE");
        db.users.values().forEach(u -> u.tokens.remove(token));
        return new JSONObject();
    }

    /** Records what the app reports; a store purchase cannot be checked here, so it never makes a member. */
    private JSONObject membership(User me, JSONObject p) throws JSONException {
        db.record("membership", p, me.id);
        return new JSONObject().put("membership", membershipJson(me));
    }

    // ---- helpers ----

    private static JSONObject orEmpty(JSONObject o) {
        return o == null ? new JSONObject() : o;
    }

    /** The request's page (1-based) of `limit` items. */
    private static <T> List<T> page(List<T> list, JSONObject p, int defaultLimit) {
        int limit = p.optInt("limit", defaultLimit) > 0 ? p.optInt("limit", defaultLimit) : defaultLimit;
        int from = Math.min(list.size(), (Math.max(1, p.optInt("page", 1)) - 1) * limit);
        return list.subList(from, Math.min(list.size(), from + limit));
    }
}
