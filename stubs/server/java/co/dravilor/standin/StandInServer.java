/*
 * STAND-IN for the app's server (not the real one), for development and tests only.
 * It answers the app's HTTP API (accounts, users and contacts, posts, comments and ratings,
 * participants and topics, hubs, notices, uploads and the transcoder, media), plus /login,
 * /register and /addressbook/. All data lives in memory (Store) and every answer is computed
 * from it; uploaded files live under target/standin-media (or -Dstandin.media=DIR) and are
 * served under /media/.
 * Run: java -cp <test-classes>:<android-all jar> co.dravilor.standin.StandInServer [port]
 */
package co.dravilor.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import co.dravilor.standin.Store.Hub;
import co.dravilor.standin.Store.Job;
import co.dravilor.standin.Store.Notice;
import co.dravilor.standin.Store.Post;
import co.dravilor.standin.Store.Rating;
import co.dravilor.standin.Store.Repost;
import co.dravilor.standin.Store.User;

public class StandInServer {

    private static StandInServer running;

    private final HttpServer http;
    private final Store store = new Store();
    private final File media;
    private final String host; // "localhost:8080": media paths are scheme-less
    private final List<Route> routes = new ArrayList<Route>();

    /** Starts the server on the port, or returns the one already running (whatever its port). */
    public static synchronized StandInServer start(int port) throws IOException {
        if (running == null) {
            StandInServer s = new StandInServer(port);
            s.http.start();
            running = s;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on http://" + s.host + "/ (media in " + s.media + ")");
        Thread.currentThread().join();
    }

    public void stop() {
        synchronized (StandInServer.class) {
            http.stop(0);
            if (running == this) running = null;
        }
    }

    /** The in-memory data, for tests (addUser, addPost, userId, confirmLink, sha1). */
    public Store store() {
        return store;
    }

    /** Clears all data and uploaded files, then reloads the help account and posts. */
    public void reset() throws IOException {
        synchronized (store) {
            store.clear();
            Util.deleteTree(media);
            byte[] cover = Util.png(64, 64, 0x607d8b), video = Util.mp4(90, 200, 100), preview = Util.png(64, 64, 0x3f51b5);
            Util.write(new File(media, "default_avatar.png"), Util.png(64, 64, 0x9e9e9e));
            Util.write(new File(media, "default_group_cover.png"), cover);
            Util.write(new File(media, "hub_cover.png"), cover); // a sample picture for tests
            Util.write(new File(media, "help/video.mp4"), video);
            Util.write(new File(media, "help/g360/video.mp4"), video);
            Util.write(new File(media, "help/g360/img-00001.png"), preview);
            store.helpVideo = host + "/media/help/g360/video.mp4";
            store.helpPreview = host + "/media/help/g360/img-00001.png";
            File help = findHelpData();
            if (help == null) {
                System.err.println("stand-in: stubs/server/help-data.json not found, no help content");
            } else {
                try {
                    store.loadHelp(help);
                } catch (Exception e) {
                    throw new IOException("bad " + help + ": " + e, e);
                }
            }
        }
    }

    private StandInServer(int port) throws IOException {
        host = "localhost:" + port;
        String dir = System.getProperty("standin.media");
        media = dir != null ? new File(dir) : new File("target").isDirectory() ? new File("target/standin-media")
                : new File(System.getProperty("java.io.tmpdir"), "standin-media-" + port);
        reset();
        table();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::dispatch);
    }

    private static File findHelpData() {
        String p = System.getProperty("standin.help");
        if (p != null) return new File(p);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server/help-data.json");
            if (f.isFile()) return f;
        }
        return null;
    }

    // ---- routing ---------------------------------------------------------------------------

    interface Handler { Object run(Req r) throws Exception; }

    static final class Route {
        final String method;
        final Pattern pattern;
        final boolean locked;
        final Handler handler;

        Route(String method, String pattern, boolean locked, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile("/" + pattern.replace("*", "([^/]*)") + "/?");
            this.locked = locked;
            this.handler = handler;
        }
    }

    /** A matched request. arg(i) is the i-th '*' or group of the pattern, percent-decoded. */
    static final class Req {
        final HttpExchange ex;
        final Matcher m;
        final byte[] body;

        Req(HttpExchange ex, Matcher m, byte[] body) {
            this.ex = ex;
            this.m = m;
            this.body = body;
        }

        String arg(int i) { return Util.decode(m.group(i + 1), false); }

        /** A keyword or topic segment: '+' means a space there (URLEncoder). */
        String text(int i) { return Util.decode(m.group(i + 1), true); }

        int num(int i, int dflt) { return Util.toInt(m.group(i + 1), dflt); }

        JSONObject json() {
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new Fail(400, "body is not a JSON object");
            }
        }
    }

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void get(String p, Handler h) { routes.add(new Route("GET", p, true, h)); }

    private void post(String p, Handler h) { routes.add(new Route("POST", p, true, h)); }

    private void table() {
        final String acc = "api5/*/*/", page = "/p/*/i/*", kw = "(?:/k/*)?";
        // accounts
        post("login", this::login);
        post("register", this::register);
        post("register/confirm", this::confirm);
        get("account/confirm/*/*", this::confirmLink);                                    // the mailed link
        post("social/connect", this::social);
        get("mailer/*/*/confirm", this::mailer);
        get("status/*/*/status", this::status);
        get("profile/*/*", this::profile);
        post("profile-update", this::profileUpdate);
        post("addressbook/*/*", this::addressBook);
        get("prefs/*/*/preferences", this::prefs);
        get("prefs-set/*/*/preferences/set/*/*", this::prefSet);
        // users
        get("api2/(u|p)/+([iev])/*", this::userAnonymous);
        get("api2/*/*/contact/follow/*", this::follow);
        get("api2/*/*/contact/+([iev])/*", this::contact);
        get("api2/*/*/u/i/*", this::userShort);
        get("api4/*/*/(block|unblock)/*", this::block);
        get(acc + "contacts" + page + kw, this::contacts);
        get("api3/*/*/contacts/u/(?:/?([iev])/*)?/(following|followers)" + page, this::follows);
        // hubs
        get(acc + "stream/hubs" + page, this::hubs);
        get(acc + "stream/hubs/*/contacts" + page, this::hubMembers);
        get(acc + "stream/hubs/*/contacts/(add|remove)/*", this::hubMember);
        post(acc + "stream/hubs/create", this::hubCreate);
        post(acc + "stream/hubs/*/edit", this::hubEdit);
        get(acc + "stream/hubs/*", this::hub);
        get(acc + "delete/hub/*", this::hubDelete);
        get(acc + "leave/hub/*", this::hubLeave);
        // posts
        get(acc + "stream/(main|popular|messages|messages/inbox|messages/sent|hubs/*)/by/*" + page + kw, this::stream);
        get(acc + "post/v/*", r -> postOut(r, store.postByVanity(r.arg(2))));
        get(acc + "post/*", r -> postOut(r, store.posts.get(r.arg(2))));
        get("api2/*/*/post/*", r -> postOut(r, store.posts.get(r.arg(2))));
        get("api2/*/*/post/*/view", this::view);
        get(acc + "repost/*", this::repost);
        get("api4/*/*/leave/post/*", this::leavePost);
        routes.add(new Route("DELETE", "post-delete/*/*/*", true, this::deletePost));
        post(acc + "posts/*/edit", this::editPost);
        post(acc + "posts/submit", this::submit);
        get("api2/*/*/stream/*/comments" + page + "/o/(a|d)", this::comments);
        get("rate/(up|down)/*/*/*", this::rate);
        get("unrate/*/*/*", this::unrate);
        get("api5/posts/*/ratings" + page, this::ratings);
        get("api5/posts/*/reposts" + page, this::reposts);
        get(acc + "post/*/contacts" + page, this::participants);
        get("api2/*/*/posts/*/users/(add|remove)/*", this::participant);
        get("api5/posts/*/topics" + page, this::topics);
        get("api5/topics" + page + kw, this::topicSearch);
        get(acc + "posts/*/topics/(add|remove)/*", this::topic);
        // notices
        get(acc + "activity(/unread)?" + page, this::notices);
        get("api2/*/*/post/*/status/unread", this::noticeStatus);
        routes.add(new Route("DELETE", "notices/user/*/*", true, this::noticesRead));
        // files
        routes.add(new Route("POST", "upload/image", false, this::uploadImage));
        routes.add(new Route("POST", "transcoder/upload/by/*", false, this::uploadVideo));
        post("transcoder/submit", this::transcode);
        post("transcoder/read", this::transcodeRead);
        routes.add(new Route("GET", "media/(.+)", false, this::media));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            synchronized (store) {
                store.requests.add(method + " " + path);
                if (store.cutOff != null && (method + " " + path).contains(store.cutOff)) return; // closed unanswered
            }
            for (Route rt : routes) {
                Matcher m = rt.pattern.matcher(path);
                if (!(rt.method.equals(method) || method.equals("HEAD") && rt.method.equals("GET")) || !m.matches()) continue;
                Req r = new Req(ex, m, body);
                Object out;
                if (rt.locked) {
                    synchronized (store) {
                        out = rt.handler.run(r);
                    }
                } else {
                    out = rt.handler.run(r);
                }
                if (out instanceof String) send(ex, 200, "text/html; charset=utf-8", (String) out);
                else if (out != null) send(ex, 200, "application/json; charset=utf-8", out.toString());
                return;
            }
            send(ex, 404, "application/json; charset=utf-8", err("no such route"));
        } catch (Fail f) {
            send(ex, f.code, "application/json; charset=utf-8", err(f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", err("server error"));
        } finally {
            ex.close();
        }
    }

    private static String err(String message) {
        return new JSONObject(Collections.singletonMap("error", message)).toString();
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        return o.toByteArray();
    }

    // ---- shared helpers --------------------------------------------------------------------

    private User auth(String acc, String pass) {
        User u = store.byEmail(acc);
        if (u == null || !u.pass.equals(pass)) throw new Fail(403, "wrong account or password");
        return u;
    }

    /** The {acc}/{pass} at the start of the path. */
    private User me(Req r) { return auth(r.arg(0), r.arg(1)); }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static Object[] concat(Object[] a, Object[] b) {
        Object[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static JSONObject list(String key, List<?> items) { return obj(key, new JSONArray(items)); }

    private static JSONObject one(String key, Object item) { return list(key, Collections.singletonList(item)); }

    private static final JSONObject SUCCESS = obj("result", "success");

    private static <T> List<T> page(List<T> all, Req r, int pageArg) {
        int p = Math.max(1, r.num(pageArg, 1)), n = r.num(pageArg + 1, 10);
        if (n <= 0) n = 10;
        long from = (long) (p - 1) * n;
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList((int) from, (int) Math.min(all.size(), from + n)));
    }

    /** The post if the viewer may see it, else null. */
    private Post find(String id, User v) {
        Post p = id == null ? null : store.posts.get(id);
        return p == null || !store.visible(p, v) ? null : p;
    }

    private Post post(String id, User v) {
        Post p = find(id, v);
        if (p == null) throw new Fail(404, "no such post");
        return p;
    }

    private Hub hubOf(String id) {
        Hub h = store.hubs.get(id);
        if (h == null) throw new Fail(404, "no such hub");
        return h;
    }

    private static void need(boolean ok, String message) {
        if (!ok) throw new Fail(403, message);
    }

    /** A media path as the app stores it: without "http://" or "https://". */
    private static String path(String s) {
        s = Store.nz(s);
        return s == null ? null : s.replaceFirst("^https?://", "");
    }

    private String avatar(User u) { return u == null || u.avatar == null ? host + "/media/default_avatar.png" : u.avatar; }

    private static String name(User u) {
        if (u.name != null) return u.name;
        String n = ((u.firstname == null ? "" : u.firstname) + " " + (u.lastname == null ? "" : u.lastname)).trim();
        return n.isEmpty() ? null : n;
    }

    // ---- object builders -------------------------------------------------------

    /** Us: the short user (more: extra keys and values). */
    private JSONObject us(User u, Object... more) {
        Object[] base = {"id", u.id, "name", name(u), "firstname", u.firstname, "lastname", u.lastname, "email", u.email,
            "avatar", avatar(u), "vanity", u.vanity};
        return obj(concat(base, more));
    }

    /** C: a list item, following relative to the viewer. */
    private JSONObject c(User u, User v) {
        return us(u, "following", v != null && store.follows(v.id, u.id) ? "1" : "0");
    }

    /** Uf: the full user, with live counts. */
    private JSONObject uf(User u, User v) {
        return us(u, "following", v != null && store.follows(v.id, u.id) ? "1" : "0", "count_posts", store.countPosts(u.id),
                "count_following", store.following(u.id).size(), "count_followers", store.followers(u.id).size(),
                "blocked", v != null && store.blocked(v.id, u.id) ? 1 : 0, "about", u.about);
    }

    /** M: a hub member or post participant, by e-mail (need not be registered: then named by the e-mail). */
    private JSONObject m(String email, boolean owner) {
        User u = store.byEmail(email);
        return obj("id", u == null ? null : u.id, "email", u == null ? email : u.email, "name", u == null ? email : name(u),
                "firstname", u == null ? null : u.firstname, "lastname", u == null ? null : u.lastname,
                "avatar", avatar(u), "vanity", u == null ? null : u.vanity, "owner", owner ? "1" : "0");
    }

    /** H: the hub. A missing cover is sent as the default cover, the app's "none". */
    private JSONObject h(Hub h) {
        User o = store.user(h.owner);
        String cover = h.cover == null ? host + "/media/default_group_cover.png" : h.cover;
        return obj("id", h.id, "name", h.name, "cover", cover, "vanity", h.vanity, "added", Util.date(h.ts), "addedtimestamp", h.ts,
                "modified", Util.date(h.modified), "modifiedtimestamp", h.modified, "servertimestamp", Store.now(),
                "owner", o.id, "owner_name", name(o), "owner_firstname", o.firstname, "owner_lastname", o.lastname,
                "owner_email", o.email, "owner_avatar", avatar(o), "owner_vanity", o.vanity);
    }

    /** P: the post as the viewer sees it; rp marks a repost entry of a stream. */
    private JSONObject p(Post p, User v, Repost rp) throws Exception {
        int ups = 0, downs = 0, reposts = 0, commented = 0;
        for (Rating r : p.ratings.values()) if (r.type.equals("up")) ups++; else downs++;
        Rating mine = v == null ? null : p.ratings.get(v.id);
        boolean reposted = false;
        for (Repost r : store.reposts) {
            if (r.post.equals(p.id)) {
                reposts++;
                reposted |= v != null && r.user.equals(v.id);
            }
        }
        List<Post> kids = store.children(p.id);
        for (Post k : kids) if (v != null && k.user.equals(v.id)) commented++;
        JSONObject o = obj("id", p.id, "parent", p.parent, "preview", p.preview, "url", p.url, "duration", p.duration,
                "added", p.added, "user", p.user, "addedtimestamp", p.ts, "servertimestamp", Store.now(), "modifiedtimestamp", p.modified,
                "ups", ups, "upped", mine != null && mine.type.equals("up") ? 1 : 0,
                "downs", downs, "downed", mine != null && mine.type.equals("down") ? 1 : 0,
                "reposts", reposts, "reposted", reposted ? 1 : 0, "comments", kids.size(), "commented", commented,
                "views", p.views, "target", p.target, "vanity", p.vanity,
                "index", p.parent == null ? null : String.valueOf(store.children(p.parent).indexOf(p) + 1),
                "synopsis", p.synopsis, "transcript", p.transcript, "hub", store.hubs.containsKey(p.hub) ? p.hub : null,
                "repost", rp == null ? null : rp.id, "reauthor", rp == null ? null : rp.user,
                "readded", rp == null ? null : Util.date(rp.ts), "readdedtimestamp", rp == null ? null : rp.ts,
                "img1", null, "img2", null, "img3", null, "img4", null, "img5", null,
                "g360", p.g360, "g480", p.g480, "g720", p.g720, "g1080", p.g1080, "hls", p.hls);
        if (p.rotation != null) o.put("rotation", p.rotation.intValue());
        return o;
    }

    private List<Object> users(List<String> ids, User v) {
        List<Object> l = new ArrayList<Object>();
        for (String id : ids) {
            User u = store.user(id);
            if (u != null) l.add(c(u, v));
        }
        return l;
    }

    // ---- accounts (login, register, address book, preferences) ------------------------------

    private Object login(Req r) {
        JSONObject b = r.json();
        User u = store.byEmail(b.optString("email"));
        if (u == null || !u.pass.equals(b.optString("password"))) return obj("error", "Wrong e-mail or password.");
        return one("user", obj("id", u.id, "password", u.pass, "status", u.status));
    }

    private Object register(Req r) {
        JSONObject b = r.json();
        String email = b.optString("email").trim(), pass = b.optString("password");
        if (Store.nz(b.optString("firstname")) == null || Store.nz(b.optString("lastname")) == null || Store.nz(email) == null
                || Store.nz(pass) == null) {
            return obj("error", "Please fill in all the fields.");
        }
        if (!email.matches("[^@\\s/]+@[^@\\s/]+")) return obj("error", "This e-mail address is not valid.");
        if (store.byEmail(email) != null) return obj("error", "This e-mail address is already registered.");
        User u = store.newUser(email, pass, b.optString("firstname").trim(), b.optString("lastname").trim());
        u.name = Store.nz(b.optString("name"));
        u.status = "unconfirmed";
        mail(u);
        return one("user", obj("id", u.id));
    }

    /** "Mails" the confirmation link: prints it, and keeps it for tests (Store.confirmLink). */
    private void mail(User u) {
        if (u.token == null) u.token = Store.random(20);
        String link = "http://" + host + "/account/confirm/" + u.email + "/" + u.token;
        store.links.put(u.email.toLowerCase(), link);
        System.out.println("stand-in mail to " + u.email + ": confirm with " + link);
    }

    private User confirmUser(String email, String token) {
        User u = store.byEmail(email);
        if (u == null || u.token == null || !u.token.equals(token)) return null;
        u.status = "confirmed";
        return u;
    }

    private Object confirm(Req r) {
        JSONObject b = r.json();
        User u = confirmUser(b.optString("email"), b.optString("token"));
        return u == null ? obj("error", "The confirmation link is not valid.") : one("user", obj("id", u.id));
    }

    private Object confirmLink(Req r) {
        User u = confirmUser(r.arg(0), r.arg(1));
        return "<html><body><p>" + (u == null ? "This confirmation link is not valid." : "Your e-mail address is confirmed.")
                + "</p></body></html>";
    }

    private Object social(Req r) {
        JSONObject b = r.json();
        String email = b.optString("email").trim();
        String sid = b.has("g_id") ? "g:" + b.optString("g_id") : b.has("fb_id") ? "fb:" + b.optString("fb_id") : null;
        User u = sid == null ? null : store.bySocial(sid);
        if (u == null) u = store.byEmail(email);
        if (u == null) {
            if (Store.nz(email) == null) return obj("error", "An e-mail address is needed.");
            u = store.newUser(email, Store.sha1(Store.random(24)), b.optString("firstname"), b.optString("lastname"));
            u.name = Store.nz(b.optString("name"));
            u.avatar = path(b.optString("avatar"));
        }
        if (sid != null) u.social.add(sid);
        return one("user", obj("id", u.id, "password", u.pass));
    }

    private Object mailer(Req r) {
        mail(me(r));
        return one("response", obj("status", "SENT"));
    }

    private Object status(Req r) { return one("user", obj("status", me(r).status)); }

    private Object profile(Req r) {
        User u = me(r);
        return one("user", obj("id", u.id, "email", u.email, "firstname", u.firstname, "lastname", u.lastname,
                "avatar", avatar(u), "about", u.about, "location", u.location));
    }

    private Object profileUpdate(Req r) throws Exception {
        JSONObject b = r.json();
        User u = auth(b.optString("email"), b.optString("password"));
        String newEmail = Store.nz(b.optString("new_email")), newPass = Store.nz(b.optString("new_password"));
        if (newEmail != null && !newEmail.equalsIgnoreCase(u.email) && store.byEmail(newEmail) != null) {
            return obj("error", "This e-mail address is already registered.");
        }
        if (b.has("firstname")) u.firstname = Store.nz(b.optString("firstname"));
        if (b.has("lastname")) u.lastname = Store.nz(b.optString("lastname"));
        if (b.has("about")) u.about = Store.nz(b.optString("about"));
        if (b.has("avatar")) {
            u.avatar = path(b.optString("avatar"));
            if ((host + "/media/default_avatar.png").equals(u.avatar)) u.avatar = null;
        }
        JSONObject out = obj("success", 1);
        if (newEmail != null) {
            store.renameEmail(u.email, newEmail);
            u.email = newEmail;
            out.put("new_email", newEmail);
        }
        if (newPass != null) {
            u.pass = Store.sha1(newPass);
            out.put("hash_password", u.pass).put("token", Store.random(32));
        }
        return one("user", out);
    }

    private Object addressBook(Req r) {
        User u = me(r);
        JSONArray contacts = r.json().optJSONArray("contacts");
        u.contacts = contacts == null ? new JSONArray() : contacts;
        return obj("success", 1);
    }

    private Object prefs(Req r) {
        List<Object> l = new ArrayList<Object>();
        for (Map.Entry<String, String> e : me(r).prefs.entrySet()) l.add(obj("tag", e.getKey(), "value", e.getValue()));
        return list("pref", l);
    }

    private Object prefSet(Req r) {
        me(r).prefs.put(r.arg(2), r.arg(3));
        return SUCCESS;
    }

    // ---- users ------------------------------------------------------------------------

    private Object userAnonymous(Req r) throws Exception {
        User u = store.lookup(r.arg(1), r.arg(2));
        if (u == null) throw new Fail(404, "no such user");
        return obj("user", uf(u, null));
    }

    private Object contact(Req r) throws Exception {
        User v = me(r), u = store.lookup(r.arg(2), r.arg(3));
        if (u == null) throw new Fail(404, "no such user");
        return obj("contact", uf(u, v));
    }

    private Object userShort(Req r) {
        me(r);
        User u = store.user(r.arg(2));
        if (u == null) throw new Fail(404, "no such user");
        return obj("user", us(u));
    }

    private Object follow(Req r) throws Exception {
        User v = me(r), u = store.user(r.arg(2));
        if (u == null) throw new Fail(404, "no such user");
        if (!u.id.equals(v.id)) {
            String key = v.id + "\n" + u.id;
            if (!store.follows.remove(key)) {
                store.follows.add(key);
                store.notice(u.id, "conn_new", v.id, null, v.id);
            }
        }
        return one("contact", c(u, v));
    }

    private Object block(Req r) {
        User v = me(r), u = store.user(r.arg(3));
        if (u == null) throw new Fail(404, "no such user");
        String key = v.id + "\n" + u.id;
        if (r.arg(2).equals("block") && !u.id.equals(v.id)) store.blocks.add(key);
        else store.blocks.remove(key);
        return obj("contact", obj("blocked", store.blocked(v.id, u.id) ? 1 : 0));
    }

    private Object contacts(Req r) {
        User v = me(r);
        String kw = r.text(4) == null ? null : r.text(4).trim().toLowerCase();
        List<User> found = new ArrayList<User>();
        for (User u : store.users.values()) {
            if (store.blocked(v.id, u.id)) continue;
            String all = (name(u) + " " + u.email + " " + u.vanity).toLowerCase();
            if (kw == null || kw.isEmpty() || all.contains(kw)) found.add(u);
        }
        found.sort(Comparator.comparing(u -> String.valueOf(name(u) == null ? u.email : name(u)).toLowerCase()));
        List<Object> l = new ArrayList<Object>();
        for (User u : page(found, r, 2)) l.add(c(u, v));
        return list("contact", l);
    }

    private Object follows(Req r) {
        User v;
        try {
            v = me(r); // PCL also asks without an account (null/null/...)
        } catch (Fail f) {
            v = null;
        }
        User u = store.lookup(r.arg(2), r.arg(3));
        if (u == null) return list("contact", new ArrayList<Object>());
        List<String> ids = r.arg(4).equals("following") ? store.following(u.id) : store.followers(u.id);
        Collections.reverse(ids);
        return list("contact", users(page(ids, r, 5), v));
    }

    // ---- posts (incl. submitting a new one) -----------------------------------------------------

    private boolean matches(Post p, String kw) {
        if (kw == null) return true;
        User a = store.user(p.user);
        StringBuilder sb = new StringBuilder().append(p.synopsis).append(' ').append(p.transcript).append(' ').append(p.vanity);
        for (String t : p.topics) sb.append(' ').append(t);
        if (a != null) sb.append(' ').append(name(a)).append(' ').append(a.vanity);
        return sb.toString().toLowerCase().contains(kw.toLowerCase());
    }

    private Object stream(Req r) throws Exception {
        User v = me(r);
        String s = r.arg(2), hubId = r.arg(3), by = r.arg(4), kw = r.text(7);
        if (kw != null && (kw.trim().isEmpty() || kw.equals("x"))) kw = null;
        User byU = by.isEmpty() || by.equals("x") ? null : store.user(by);
        if (byU == null && !(by.isEmpty() || by.equals("x"))) return list("post", new ArrayList<Object>());
        boolean main = s.equals("main"), popular = s.equals("popular"), messages = s.startsWith("messages");
        Map<String, Object[]> entries = new LinkedHashMap<String, Object[]>(); // post id -> {post, repost, seq}
        for (Post p : store.posts.values()) {
            if (p.parent != null || !store.visible(p, v) || store.blocked(v.id, p.user) || !matches(p, kw)) continue;
            boolean mine = p.user.equals(v.id), ok;
            if (hubId != null) {
                ok = hubId.equals(p.hub) && (byU == null || p.user.equals(byU.id));
            } else if (messages) {
                ok = Store.direct(p) && p.hub == null && !(s.endsWith("inbox") && mine) && !(s.endsWith("sent") && !mine)
                        && (byU == null || p.user.equals(byU.id) || Store.in(p.participants, byU.email));
            } else if (popular) {
                ok = !Store.direct(p) && p.hub == null && (byU == null || p.user.equals(byU.id));
            } else {
                ok = (p.hub != null || !Store.direct(p))
                        && (byU != null ? p.user.equals(byU.id) : mine || store.follows(v.id, p.user) || p.hub != null);
            }
            if (ok) entries.put(p.id, new Object[] {p, null, p.seq});
        }
        for (Repost rp : main ? store.reposts : new ArrayList<Repost>()) {
            Post p = store.posts.get(rp.post);
            boolean ok = p != null && store.visible(p, v) && !Store.direct(p) && matches(p, kw) && !store.blocked(v.id, rp.user)
                    && (byU != null ? rp.user.equals(byU.id) : rp.user.equals(v.id) || store.follows(v.id, rp.user));
            Object[] e = entries.get(rp.post);
            if (ok && (e == null || (Long) e[2] < rp.seq)) entries.put(rp.post, new Object[] {p, rp, rp.seq});
        }
        List<Object[]> all = new ArrayList<Object[]>(entries.values());
        all.sort((a, b) -> Long.compare((Long) b[2], (Long) a[2]));
        List<Object> l = new ArrayList<Object>();
        for (Object[] e : page(all, r, 5)) l.add(p((Post) e[0], v, (Repost) e[1]));
        return list("post", l);
    }

    private Object postOut(Req r, Post p) throws Exception {
        User v = me(r);
        if (p == null || !store.visible(p, v)) throw new Fail(404, "no such post");
        return one("post", p(p, v, null));
    }

    private Object view(Req r) throws Exception {
        User v = me(r);
        Post p = post(r.arg(2), v), root = store.root(p);
        p.views++;
        if (!p.user.equals(v.id) && p.viewers.add(v.id)) {
            if (root.hub != null) store.notice(p.user, "group_post_view", p.id, p.parent, v.id);
            else if (Store.direct(root)) store.notice(p.user, "message_view", p.id, p.parent, v.id);
        }
        return one("post", p(p, v, null));
    }

    private Object repost(Req r) throws Exception {
        User v = me(r);
        Post p = post(r.arg(2), v);
        for (Repost rp : store.reposts) {
            if (rp.post.equals(p.id) && rp.user.equals(v.id)) {
                store.reposts.remove(rp);
                return one("post", p(p, v, null));
            }
        }
        need("public".equals(p.target), "only public posts can be reposted");
        Repost rp = new Repost();
        rp.id = "r" + store.tick();
        rp.post = p.id;
        rp.user = v.id;
        rp.ts = Store.now();
        rp.seq = store.tick();
        store.reposts.add(rp);
        store.notice(p.user, "repost", p.id, p.parent, v.id);
        return one("post", p(p, v, null));
    }

    private Object leavePost(Req r) {
        User v = me(r);
        Post p = store.root(post(r.arg(2), v));
        Store.remove(p.participants, v.email);
        return SUCCESS;
    }

    private Object deletePost(Req r) {
        User v = auth(r.arg(1), r.arg(2));
        Post p = post(r.arg(0), v);
        need(p.user.equals(v.id), "only the author can delete a post");
        Set<String> gone = new LinkedHashSet<String>(Collections.singleton(p.id));
        for (Post k : store.children(p.id)) gone.add(k.id);
        store.posts.keySet().removeAll(gone);
        store.reposts.removeIf(rp -> gone.contains(rp.post));
        return SUCCESS;
    }

    private Object editPost(Req r) throws Exception {
        User v = me(r);
        Post p = post(r.arg(2), v);
        need(p.user.equals(v.id), "only the author can edit a post");
        JSONObject b = r.json();
        if (b.has("synopsis")) p.synopsis = Store.nz(b.optString("synopsis"));
        if (b.has("transcript")) p.transcript = Store.nz(b.optString("transcript"));
        p.modified = Store.now();
        return one("post", p(p, v, null));
    }

    private Object submit(Req r) throws Exception {
        User v = me(r);
        JSONObject b = r.json();
        String parent = Store.nz(b.optString("parent"));
        if ("0".equals(parent)) parent = null;
        if (parent != null) post(parent, v);
        String hub = Store.nz(b.optString("hub"));
        if (hub != null && parent == null) need(store.member(hubOf(hub), v), "not a member of this hub");
        Post p = store.newPost(v.id, parent, b.optString("target"));
        if (Store.nz(b.optString("added")) != null) p.added = b.optString("added");
        p.preview = path(b.optString("preview"));
        p.url = path(b.optString("url"));
        p.duration = Store.nz(b.optString("duration")) == null ? "0:00" : b.optString("duration");
        p.g360 = path(b.optString("g360"));
        p.synopsis = Store.nz(b.optString("synopsis"));
        p.transcript = Store.nz(b.optString("transcript"));
        p.hub = p.parent == null ? hub : null;
        if (b.has("rotation")) p.rotation = b.optInt("rotation");
        JSONArray profile = b.optJSONArray("profile"), topics = b.optJSONArray("topics");
        for (int i = 0; profile != null && i < profile.length(); i++) {
            String e = Store.nz(profile.optString(i));
            if (e != null && !e.equalsIgnoreCase(v.email) && !Store.in(store.root(p).participants, e)) store.root(p).participants.add(e);
        }
        for (int i = 0; topics != null && i < topics.length(); i++) {
            String t = Store.nz(topics.optString(i).trim());
            if (t != null && !p.topics.contains(t)) p.topics.add(t);
        }
        store.noticesForPost(p);
        return one("post", p(p, v, null));
    }

    // ---- comments, ratings, reposts -----------------------------------------------------

    private Object comments(Req r) throws Exception {
        User v = me(r);
        Post root = store.root(find(r.arg(2), v));
        List<Post> kids = root == null ? new ArrayList<Post>() : store.children(root.id);
        if (r.arg(5).equals("d")) Collections.reverse(kids);
        List<Object> l = new ArrayList<Object>();
        for (Post k : page(kids, r, 3)) l.add(p(k, v, null));
        return list("post", l);
    }

    private Object rate(Req r) throws Exception {
        User v = auth(r.arg(2), r.arg(3));
        Post p = post(r.arg(1), v);
        Rating old = p.ratings.get(v.id);
        Rating x = new Rating();
        x.user = v.id;
        x.type = r.arg(0);
        x.ts = Store.now();
        x.seq = store.tick();
        p.ratings.put(v.id, x);
        if (x.type.equals("up") && (old == null || !old.type.equals("up"))) store.notice(p.user, "like", p.id, p.parent, v.id);
        return one("post", p(p, v, null));
    }

    private Object unrate(Req r) throws Exception {
        User v = auth(r.arg(1), r.arg(2));
        Post p = post(r.arg(0), v);
        p.ratings.remove(v.id);
        return one("post", p(p, v, null));
    }

    /** A ratings or reposts row: the user's keys plus the row's own. */
    private JSONObject row(User u, Object... kv) {
        return obj(concat(new Object[] {"user", u.id, "email", u.email, "name", name(u), "firstname", u.firstname,
            "lastname", u.lastname, "avatar", avatar(u), "vanity", u.vanity, "servertimestamp", Store.now()}, kv));
    }

    private Object ratings(Req r) throws Exception {
        Post p = store.posts.get(r.arg(0)); // no credentials here: any existing post
        List<Rating> all = p == null ? new ArrayList<Rating>() : new ArrayList<Rating>(p.ratings.values());
        all.sort((a, b) -> Long.compare(b.seq, a.seq));
        List<Object> l = new ArrayList<Object>();
        for (Rating x : page(all, r, 1)) {
            User u = store.user(x.user);
            if (u != null) l.add(row(u, "post", r.arg(0), "type", x.type, "datetimestamp", x.ts));
        }
        return list("rating", l);
    }

    private Object reposts(Req r) throws Exception {
        List<Repost> all = new ArrayList<Repost>();
        for (Repost rp : store.reposts) if (rp.post.equals(r.arg(0))) all.add(0, rp);
        List<Object> l = new ArrayList<Object>();
        for (Repost rp : page(all, r, 1)) {
            User u = store.user(rp.user);
            if (u != null) l.add(row(u, "id", rp.id, "datetimestamp", rp.ts));
        }
        return list("repost", l);
    }

    // ---- participants and topics ---------------------------------------------------------

    private Object participants(Req r) {
        User v = me(r);
        Post p = store.root(find(r.arg(2), v));
        List<Object> all = new ArrayList<Object>();
        if (p != null) {
            all.add(m(store.user(p.user).email, true));
            for (String e : p.participants) all.add(m(e, false));
        }
        return list("contact", page(all, r, 3));
    }

    private Object participant(Req r) {
        User v = me(r);
        Post p = store.root(post(r.arg(2), v));
        String email = Store.nz(r.arg(4));
        need(p.user.equals(v.id), "only the author can change the participants");
        if (email == null || email.equalsIgnoreCase(v.email)) throw new Fail(400, "no valid e-mail address");
        if (r.arg(3).equals("add")) {
            if (!Store.in(p.participants, email)) {
                p.participants.add(email);
                store.noticeEmail(email, "message_new", p.id, null, v.id);
            }
        } else if (!Store.remove(p.participants, email)) {
            throw new Fail(404, "not a participant");
        }
        return SUCCESS;
    }

    private Object topics(Req r) {
        Post p = store.posts.get(r.arg(0));
        List<Object> l = new ArrayList<Object>();
        for (String t : page(p == null ? new ArrayList<String>() : p.topics, r, 1)) l.add(obj("topic", t));
        return list("topic", l);
    }

    private Object topicSearch(Req r) {
        String kw = r.text(2) == null ? "" : r.text(2).trim().toLowerCase();
        Set<String> all = new LinkedHashSet<String>();
        for (Post p : store.posts.values()) for (String t : p.topics) if (t.toLowerCase().contains(kw)) all.add(t);
        List<Object> l = new ArrayList<Object>();
        for (String t : page(new ArrayList<String>(all), r, 0)) l.add(obj("topic", t));
        return list("topic", l);
    }

    private Object topic(Req r) {
        User v = me(r);
        Post p = post(r.arg(2), v);
        String t = Store.nz(r.text(4) == null ? null : r.text(4).trim());
        need(p.user.equals(v.id), "only the author can change the topics");
        if (t == null) throw new Fail(400, "no topic");
        if (r.arg(3).equals("add")) {
            if (!p.topics.contains(t)) p.topics.add(t);
        } else if (!p.topics.remove(t)) {
            throw new Fail(404, "no such topic");
        }
        return SUCCESS;
    }

    // ---- hubs ---------------------------------------------------------------------------

    private Object hubs(Req r) {
        User v = me(r);
        List<Hub> mine = new ArrayList<Hub>();
        for (Hub h : store.hubs.values()) if (store.member(h, v)) mine.add(0, h);
        List<Object> l = new ArrayList<Object>();
        for (Hub h : page(mine, r, 2)) l.add(h(h));
        return list("hub", l);
    }

    private Object hub(Req r) {
        me(r);
        return one("hub", h(hubOf(r.arg(2))));
    }

    private Object hubMembers(Req r) {
        me(r);
        Hub h = store.hubs.get(r.arg(2));
        List<Object> all = new ArrayList<Object>();
        if (h != null) {
            all.add(m(store.user(h.owner).email, true));
            for (String e : h.members) all.add(m(e, false));
        }
        return list("contact", page(all, r, 3));
    }

    private Object hubMember(Req r) {
        User v = me(r);
        Hub h = hubOf(r.arg(2));
        String email = Store.nz(r.arg(4));
        need(h.owner.equals(v.id), "only the owner can change the members");
        if (email == null || email.equalsIgnoreCase(v.email)) throw new Fail(400, "no valid e-mail address");
        if (r.arg(3).equals("add")) {
            if (!Store.in(h.members, email)) {
                h.members.add(email);
                store.noticeEmail(email, "group", h.id, null, v.id);
            }
        } else if (!Store.remove(h.members, email)) {
            throw new Fail(404, "not a member");
        }
        return SUCCESS;
    }

    private Object hubCreate(Req r) {
        User v = me(r);
        JSONObject b = r.json();
        String name = Store.nz(b.optString("name"));
        if (name == null) throw new Fail(400, "a hub needs a name");
        Hub h = store.newHub(v.id, name);
        h.cover = path(b.optString("cover"));
        JSONArray members = b.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            String e = Store.nz(members.optString(i));
            if (e != null && !e.equalsIgnoreCase(v.email) && !Store.in(h.members, e)) {
                h.members.add(e);
                store.noticeEmail(e, "group", h.id, null, v.id);
            }
        }
        return one("hub", h(h));
    }

    private Object hubEdit(Req r) {
        User v = me(r);
        Hub h = hubOf(r.arg(2));
        need(h.owner.equals(v.id), "only the owner can edit a hub");
        JSONObject b = r.json();
        if (Store.nz(b.optString("name")) != null) h.name = b.optString("name");
        if (b.has("cover")) h.cover = path(b.optString("cover"));
        h.modified = Store.now();
        return one("hub", h(h));
    }

    private Object hubDelete(Req r) {
        User v = me(r);
        Hub h = hubOf(r.arg(2));
        need(h.owner.equals(v.id), "only the owner can delete a hub");
        store.hubs.remove(h.id);
        return SUCCESS;
    }

    private Object hubLeave(Req r) {
        User v = me(r);
        Hub h = hubOf(r.arg(2));
        need(!h.owner.equals(v.id), "the owner cannot leave the hub");
        Store.remove(h.members, v.email);
        return SUCCESS;
    }

    // ---- notices --------------------------------------------------------------------------

    private Object notices(Req r) {
        User v = me(r);
        boolean unread = r.m.group(3) != null;
        List<JSONObject> all = new ArrayList<JSONObject>();
        for (int i = store.notices.size() - 1; i >= 0; i--) {
            Notice n = store.notices.get(i);
            if (!n.to.equals(v.id) || (unread && !n.unread)) continue;
            String preview = null, url = null;
            if (n.type.equals("group")) {
                Hub h = store.hubs.get(n.id);
                if (h == null) continue;
                preview = url = h(h).optString("cover");
            } else if (!n.type.startsWith("conn_")) {
                Post p = store.posts.get(n.id);
                if (p == null || !store.visible(p, v)) continue;
                preview = p.preview;
                url = p.url;
            }
            all.add(obj("id", n.id, "type", n.type, "rel_id", n.relId, "user", n.actor, "unread", n.unread ? "1" : "0",
                    "date", Util.date(n.ts), "datetimestamp", n.ts, "servertimestamp", Store.now(), "preview", preview, "url", url));
        }
        return list("notice", page(all, r, 3));
    }

    private Object noticeStatus(Req r) {
        User v = me(r);
        boolean unread = false;
        for (Notice n : store.notices) unread |= n.to.equals(v.id) && n.id.equals(r.arg(2)) && n.unread;
        return obj("result", obj("status", unread ? "1" : "0"));
    }

    private Object noticesRead(Req r) {
        User v = auth(r.arg(0), r.arg(1));
        for (Notice n : store.notices) if (n.to.equals(v.id)) n.unread = false;
        return SUCCESS;
    }

    // ---- uploads, transcoder, media ------------------------------------------------------

    private Object[] upload(Req r) {
        Object[] part = Util.multipart(r.body);
        if (part == null || ((byte[]) part[1]).length == 0) throw new Fail(400, "no file in the upload");
        return part;
    }

    private Object uploadImage(Req r) throws Exception {
        Object[] part = upload(r);
        String rel = "i/" + Store.random(10) + "/" + Util.safeName((String) part[0]);
        Util.write(new File(media, rel), (byte[]) part[1]);
        return one("file", obj("url", "http://" + host + "/media/" + rel));
    }

    private Object uploadVideo(Req r) throws Exception {
        synchronized (store) {
            if (store.byEmail(r.arg(0)) == null) throw new Fail(403, "unknown account");
        }
        Object[] part = upload(r);
        String name = (String) part[0];
        String ext = name.lastIndexOf('.') < 0 ? "mp4" : Util.safeName(name.substring(name.lastIndexOf('.') + 1));
        String rel = "v/" + Store.random(10) + "/video." + ext;
        Util.write(new File(media, rel), (byte[]) part[1]);
        return obj("result", obj("url", "http://" + host + "/media/" + rel));
    }

    /** The file of a media path or URL of this server, or null. */
    private File mediaFile(String url) throws IOException {
        String p = path(url);
        if (p == null || !p.startsWith(host + "/media/")) return null;
        File f = new File(media, Util.decode(p.substring(host.length() + 7), false)).getCanonicalFile();
        return f.toPath().startsWith(media.getCanonicalFile().toPath()) && f.isFile() ? f : null;
    }

    /** Completes a job at once without re-encoding: g360 copies the upload and adds a placeholder picture. */
    private Object transcode(Req r) throws Exception {
        JSONObject b = r.json();
        Job j = new Job();
        j.id = "j" + store.nextId(null);
        File video = mediaFile(b.optString("video"));
        j.status = video == null ? "Error" : "Complete";
        if (video != null) {
            File dir = video.getParentFile();
            String preset = b.optString("preset");
            if (preset.equals("g360")) {
                new File(dir, "g360").mkdirs();
                Files.copy(video.toPath(), new File(dir, "g360/video.mp4").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                Util.write(new File(dir, "g360/img-00001.png"), Util.png(64, 64, 0x3f51b5));
            } else if (preset.equals("img")) {
                Util.write(new File(dir, "img/img-00001.png"), Util.png(64, 64, 0x3f51b5));
            }
            j.duration = Util.mp4Seconds(video);
        }
        store.jobs.put(j.id, j);
        return obj("result", obj("jobId", j.id));
    }

    private Object transcodeRead(Req r) {
        Job j = store.jobs.get(r.json().optString("job"));
        return obj("result", obj("Status", j == null ? "Error" : j.status, "duration", j == null ? 0 : j.duration));
    }

    private Object media(Req r) throws IOException {
        File f = mediaFile(host + "/media/" + r.m.group(1));
        if (f == null) throw new Fail(404, "no such file");
        Util.sendFile(r.ex, f);
        return null;
    }
}
