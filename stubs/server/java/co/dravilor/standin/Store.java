/*
 * STAND-IN for the app's server (not the real one): the in-memory data of StandInServer (users,
 * follows and blocks, posts, ratings, reposts, hubs, notices, transcoder jobs). Everything is
 * lost on reset() or restart.
 */
package co.dravilor.standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

    public static class User {
        String id, email, pass, firstname, lastname, name, vanity, avatar, about, location, token;
        String status = "confirmed";
        long ts;
        final Set<String> social = new LinkedHashSet<String>();
        final Map<String, String> prefs = new LinkedHashMap<String, String>();
        JSONArray contacts = new JSONArray();
    }

    public static class Post {
        String id, parent, user, preview, url, duration, added, target, vanity, synopsis, transcript, hub;
        String g360, g480, g720, g1080, hls;
        Integer rotation;
        long seq, ts, modified;
        int views;
        final Set<String> participants = new LinkedHashSet<String>(), viewers = new LinkedHashSet<String>();
        final List<String> topics = new ArrayList<String>();
        final Map<String, Rating> ratings = new LinkedHashMap<String, Rating>();
    }

    static class Rating { String user, type; long ts, seq; }
    static class Repost { String id, post, user; long ts, seq; }
    static class Hub { String id, name, cover, vanity, owner; long ts, modified, seq; final Set<String> members = new LinkedHashSet<String>(); }
    static class Notice { String id, type, relId, actor, to; boolean unread = true; long ts, seq; }
    static class Job { String id, status; int duration; }

    static final String[] PREFS = {"newmsg", "reply", "newpost", "comment", "sidecomment", "connreq", "newconn", "newgroup"};
    static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Post> posts = new LinkedHashMap<String, Post>();
    final Map<String, Hub> hubs = new LinkedHashMap<String, Hub>();
    final List<Repost> reposts = new ArrayList<Repost>();
    final List<Notice> notices = new ArrayList<Notice>();
    final Set<String> follows = new LinkedHashSet<String>(), blocks = new LinkedHashSet<String>();
    final Map<String, Job> jobs = new HashMap<String, Job>();
    final Map<String, String> links = new HashMap<String, String>();
    final List<String> requests = new ArrayList<String>(); // "METHOD path" of every request, for tests
    String cutOff; // requests whose "METHOD path" contains this get no answer (a failed network), for tests
    String helpVideo, helpPreview; // media paths (scheme-less) used by help posts and addPost
    private long seq;

    // ---- small API for tests -------------------------------------------------------------

    /** Adds a confirmed user; pass is a plain password or its SHA1 hex. Returns the id. */
    public synchronized String addUser(String email, String plainOrHash, String firstname, String lastname) {
        return newUser(email, plainOrHash, firstname, lastname).id;
    }

    /** Adds a post (parentId null for a root post) with the sample video. Returns the id. */
    public synchronized String addPost(String userId, String parentId, String target, String synopsis) {
        Post p = newPost(userId, parentId, target);
        p.synopsis = nz(synopsis);
        p.url = p.g360 = helpVideo;
        p.duration = "0:01";
        p.preview = helpPreview;
        return p.id;
    }

    /** Stores this user's like of the post. */
    public synchronized void addRating(String postId, String userId) {
        Rating r = new Rating();
        r.user = userId;
        r.type = "up";
        r.ts = now();
        r.seq = tick();
        posts.get(postId).ratings.put(userId, r);
    }

    /** Stores this user's repost of the post. */
    public synchronized void addRepost(String postId, String userId) {
        Repost r = new Repost();
        r.id = "r" + tick();
        r.post = postId;
        r.user = userId;
        r.ts = now();
        r.seq = tick();
        reposts.add(r);
    }

    /** Adds a participant (any e-mail) to the post. */
    public synchronized void addParticipant(String postId, String email) {
        posts.get(postId).participants.add(email);
    }

    /** The post as stored: {"vanity","views","participants":[e-mail…],"topics":[…]}, or null when there is none. */
    public synchronized JSONObject post(String id) {
        Post p = posts.get(id);
        try {
            return p == null ? null : new JSONObject().put("vanity", p.vanity).put("views", p.views)
                    .put("participants", new JSONArray(p.participants)).put("topics", new JSONArray(p.topics));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many requests so far ("METHOD raw-path") contain this text. */
    public synchronized int requests(String part) {
        int n = 0;
        for (String r : requests) if (r.contains(part)) n++;
        return n;
    }

    /** Until called with null, requests whose "METHOD raw-path" contains this text get no answer, as when the network fails. */
    public synchronized void cutOff(String part) {
        cutOff = part;
    }

    /** The id of the user with this e-mail, or null. */
    public synchronized String userId(String email) {
        User u = byEmail(email);
        return u == null ? null : u.id;
    }

    /** The last confirmation link "mailed" to this e-mail, or null. */
    public synchronized String confirmLink(String email) {
        return links.get(email == null ? null : email.toLowerCase());
    }

    /** The address book last uploaded for this e-mail's user (empty if none). */
    public synchronized JSONArray contacts(String email) {
        User u = byEmail(email);
        return u == null ? new JSONArray() : u.contacts;
    }

    /** Adds a hub owned by the user with this e-mail, with these member e-mails. Returns the id. */
    public synchronized String addHub(String ownerEmail, String name, String... members) {
        Hub h = newHub(byEmail(ownerEmail).id, name);
        for (String e : members) h.members.add(e);
        return h.id;
    }

    /** Adds a root post by this user into the hub (the sample video). Returns the id. */
    public synchronized String addHubPost(String userId, String hubId) {
        String id = addPost(userId, null, "public", null);
        posts.get(id).hub = hubId;
        return id;
    }

    /** The id of the hub with this name, or null. */
    public synchronized String hubId(String name) {
        for (Hub h : hubs.values()) if (h.name.equals(name)) return h.id;
        return null;
    }

    /** The hub as stored: {"name","cover","owner","members":[e-mail…]} (cover as sent, or null), or null. */
    public synchronized JSONObject hub(String id) {
        Hub h = hubs.get(id);
        if (h == null) return null;
        try {
            return new JSONObject().put("name", h.name).put("cover", h.cover == null ? JSONObject.NULL : h.cover)
                    .put("owner", users.get(h.owner).email).put("members", new JSONArray(h.members));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA1 hex, as the app's SHA1.hash: the {pass} of a plain password. */
    public static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- state -----------------------------------------------------------------------------

    synchronized void clear() {
        users.clear(); posts.clear(); hubs.clear(); reposts.clear(); notices.clear();
        follows.clear(); blocks.clear(); jobs.clear(); links.clear(); requests.clear();
        cutOff = null;
        seq = 0;
    }

    /** Loads {"users":[{id,email,password,firstname,lastname,vanity,about}],"posts":[{id,user,synopsis,vanity,target}]}. */
    synchronized void loadHelp(File f) throws Exception {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        JSONArray us = d.optJSONArray("users"), ps = d.optJSONArray("posts");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = newUser(o.getString("email"), o.getString("password"), o.optString("firstname"), o.optString("lastname"));
            users.remove(u.id);
            u.id = o.getString("id");
            u.vanity = o.optString("vanity", u.vanity);
            u.about = nz(o.optString("about"));
            users.put(u.id, u);
        }
        for (int i = 0; ps != null && i < ps.length(); i++) {
            JSONObject o = ps.getJSONObject(i);
            Post p = posts.get(addPost(o.getString("user"), null, o.optString("target", "public"), o.optString("synopsis")));
            posts.remove(p.id);
            p.id = o.getString("id");
            p.vanity = o.optString("vanity", p.vanity);
            p.duration = o.optString("duration", "0:01");
            posts.put(p.id, p);
        }
    }

    String nextId(Map<String, ?> taken) {
        String id;
        do { id = String.valueOf(++seq); } while (taken != null && taken.containsKey(id));
        return id;
    }

    long tick() { return ++seq; }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String nz(String s) { return s == null || s.isEmpty() || s.equals("null") ? null : s; }

    static String random(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) sb.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(32)));
        return sb.toString();
    }

    User newUser(String email, String plainOrHash, String firstname, String lastname) {
        User u = new User();
        u.id = nextId(users);
        u.email = email;
        u.pass = plainOrHash != null && plainOrHash.matches("[0-9a-f]{40}") ? plainOrHash : sha1(String.valueOf(plainOrHash));
        u.firstname = nz(firstname);
        u.lastname = nz(lastname);
        u.ts = now();
        String base = (String.valueOf(u.firstname == null ? "" : u.firstname) + (u.lastname == null ? "" : u.lastname))
                .toLowerCase().replaceAll("[^a-z0-9]", "");
        if (base.length() < 2) base = email.replaceAll("@.*", "").toLowerCase().replaceAll("[^a-z0-9]", "");
        if (base.length() < 2) base = "user" + u.id;
        u.vanity = base;
        for (int i = 2; byVanity(u.vanity) != null; i++) u.vanity = base + i;
        for (String k : PREFS) u.prefs.put("settings_notifications_" + k, "true");
        users.put(u.id, u);
        return u;
    }

    Hub newHub(String ownerId, String name) {
        Hub h = new Hub();
        h.id = "h" + nextId(null);
        h.name = name;
        h.owner = ownerId;
        h.ts = h.modified = now();
        h.seq = tick();
        h.vanity = name.toLowerCase().replaceAll("[^a-z0-9]+", "-") + "-" + h.id;
        hubs.put(h.id, h);
        return h;
    }

    Post newPost(String userId, String parentId, String target) {
        Post p = new Post();
        p.id = nextId(posts);
        p.user = userId;
        Post parent = parentId == null ? null : root(posts.get(parentId));
        p.parent = parent == null ? null : parent.id;
        p.target = nz(target) == null ? "public" : target;
        p.seq = tick();
        p.ts = p.modified = now();
        p.added = Util.date(p.ts);
        p.duration = "0:00";
        do { p.vanity = random(8); } while (postByVanity(p.vanity) != null);
        posts.put(p.id, p);
        return p;
    }

    // ---- look-ups --------------------------------------------------------------------------

    User user(String id) { return id == null ? null : users.get(id); }

    User byEmail(String email) {
        if (nz(email) == null) return null;
        for (User u : users.values()) if (email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    User byVanity(String v) {
        for (User u : users.values()) if (u.vanity != null && u.vanity.equals(v)) return u;
        return null;
    }

    User bySocial(String sid) {
        for (User u : users.values()) if (u.social.contains(sid)) return u;
        return null;
    }

    /** Looks a user up by key i (id), e (e-mail) or v (vanity). */
    User lookup(String key, String value) {
        return "i".equals(key) ? user(value) : "e".equals(key) ? byEmail(value) : "v".equals(key) ? byVanity(value) : null;
    }

    Post postByVanity(String v) {
        for (Post p : posts.values()) if (v.equals(p.vanity)) return p;
        return null;
    }

    Post root(Post p) { return p == null || p.parent == null ? p : posts.get(p.parent); }

    List<Post> children(String rootId) {
        List<Post> l = new ArrayList<Post>();
        for (Post p : posts.values()) if (rootId.equals(p.parent)) l.add(p);
        l.sort(Comparator.comparingLong(p -> p.seq));
        return l;
    }

    static boolean in(Set<String> emails, String email) {
        if (email != null) for (String e : emails) if (email.equalsIgnoreCase(e)) return true;
        return false;
    }

    static boolean remove(Set<String> emails, String email) {
        for (String e : emails) if (e.equalsIgnoreCase(email)) return emails.remove(e);
        return false;
    }

    boolean follows(String a, String b) { return follows.contains(a + "\n" + b); }

    boolean blocked(String a, String b) { return blocks.contains(a + "\n" + b); }

    List<String> followers(String id) {
        List<String> l = new ArrayList<String>();
        for (String f : follows) if (f.endsWith("\n" + id)) l.add(f.substring(0, f.indexOf('\n')));
        return l;
    }

    List<String> following(String id) {
        List<String> l = new ArrayList<String>();
        for (String f : follows) if (f.startsWith(id + "\n")) l.add(f.substring(f.indexOf('\n') + 1));
        return l;
    }

    boolean member(Hub h, User u) { return h != null && u != null && (h.owner.equals(u.id) || in(h.members, u.email)); }

    /** Who may see a post: the author, hub members, everyone (public), followers (private), participants. */
    boolean visible(Post p, User v) {
        Post r = root(p);
        if (r == null) return false;
        if (v != null && r.user.equals(v.id)) return true;
        if (r.hub != null) return member(hubs.get(r.hub), v);
        if ("public".equals(r.target)) return true;
        if (v == null) return false;
        return in(r.participants, v.email) || ("private".equals(r.target) && follows(v.id, r.user));
    }

    static boolean direct(Post p) { return !"public".equals(p.target) && !"private".equals(p.target); }

    int countPosts(String userId) {
        int n = 0;
        for (Post p : posts.values()) if (p.parent == null && userId.equals(p.user) && !direct(p)) n++;
        return n;
    }

    // ---- notices ---------------------------------------------------------------------------

    void notice(String to, String type, String id, String relId, String actor) {
        if (to == null || to.equals(actor) || !users.containsKey(to)) return;
        for (Notice o : notices) {
            if (o.to.equals(to) && o.type.equals(type) && o.id.equals(id) && o.actor.equals(actor)) { // a repeat: refresh it
                notices.remove(o);
                break;
            }
        }
        Notice n = new Notice();
        n.to = to; n.type = type; n.id = id; n.relId = relId; n.actor = actor;
        n.ts = now(); n.seq = tick();
        notices.add(n);
    }

    void noticeEmail(String email, String type, String id, String relId, String actor) {
        User u = byEmail(email);
        if (u != null) notice(u.id, type, id, relId, actor);
    }

    /** The notices a new post or comment triggers. */
    void noticesForPost(Post p) {
        Post r = root(p);
        if (p.parent == null) {
            Hub h = p.hub == null ? null : hubs.get(p.hub);
            if (h != null) {
                notice(h.owner, "group_post", p.id, null, p.user);
                for (String e : h.members) noticeEmail(e, "group_post", p.id, null, p.user);
            } else if (direct(p)) {
                for (String e : p.participants) noticeEmail(e, "message_new", p.id, null, p.user);
            } else {
                for (String f : followers(p.user)) notice(f, "post_new", p.id, null, p.user);
            }
        } else if (direct(r) && r.hub == null) {
            notice(r.user, "message_reply", p.id, r.id, p.user);
            for (String e : r.participants) noticeEmail(e, "message_reply", p.id, r.id, p.user);
        } else {
            notice(r.user, "post_reply", p.id, r.id, p.user);
            Set<String> done = new LinkedHashSet<String>();
            for (Post c : children(r.id)) {
                if (!c.user.equals(r.user) && done.add(c.user)) notice(c.user, "post_comment", p.id, r.id, p.user);
            }
        }
    }

    /** An e-mail change follows the user into participant and member lists. */
    void renameEmail(String from, String to) {
        for (Post p : posts.values()) if (remove(p.participants, from)) p.participants.add(to);
        for (Hub h : hubs.values()) if (remove(h.members, from)) h.members.add(to);
    }
}
