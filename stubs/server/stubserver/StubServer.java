// Replacement for the app's server (can't be had here): the server calls the app makes (api.ApiRequest) and the AWS calls on one port, state in memory, loaded from a JSON data file.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StubServer {

    /** One account with its relations (usernames). Flags: banned, invisible, disable_invitations, no_bad_rep_requests. */
    public static class User {
        public int id, likes, dislikes;
        public long lastSeen;
        public String username, password, name, status, gender, birthdate, country, city, picture, video, timeZone, email;
        public Set<String> topics, flags, contacts, friends, blocked;
        public JSONObject prefs;

        User(JSONObject j) {
            id = j.optInt("id");
            likes = j.optInt("likes");
            dislikes = j.optInt("dislikes");
            lastSeen = System.currentTimeMillis() - j.optLong("seenMinutesAgo") * 60000;
            username = j.optString("username");
            password = j.optString("password");
            name = j.optString("name");
            status = j.optString("status");
            gender = j.optString("gender");
            birthdate = j.optString("birthdate");
            country = j.optString("country", "Unknown");
            city = j.optString("city", "Unknown");
            picture = j.optString("picture");
            video = j.optString("video");
            timeZone = j.optString("timeZone", "UTC");
            email = j.optString("email");
            topics = set(j.optJSONArray("topics"));
            flags = set(j.optJSONArray("flags"));
            contacts = set(j.optJSONArray("contacts"));
            friends = set(j.optJSONArray("friends"));
            blocked = set(j.optJSONArray("blocked"));
            prefs = j.has("prefs") ? j.optJSONObject("prefs") : new JSONObject();
        }

        public int reputation() {
            return likes - dislikes;
        }

        public Set<String> list(String list) {
            return "friend".equals(list) ? friends : contacts;
        }
    }

    /** The chat of two users: unread counts by username, last update, messages as sent. */
    public static class Chat {
        public int id;
        public long updated;
        public final Map<String, Integer> unread = new HashMap<>();
        public final List<JSONObject> messages = new ArrayList<>();
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    /** {from, to}, oldest first. */
    public final List<JSONObject> invitations = new ArrayList<>();
    /** {from, to (whose profile), content, time}, oldest first. */
    public final List<JSONObject> comments = new ArrayList<>();
    public final Map<String, Chat> chats = new LinkedHashMap<>();
    public final List<String> adminMessages = new ArrayList<>();
    private HttpServer server;

    public StubServer(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        for (JSONObject u : objects(data.optJSONArray("users"))) {
            users.put(u.getString("username"), new User(u));
        }
        invitations.addAll(objects(data.optJSONArray("invitations")));
        comments.addAll(objects(data.optJSONArray("comments")));
        for (JSONObject m : objects(data.optJSONArray("messages"))) {
            sendMessage(users.get(m.getString("from")), users.get(m.getString("to")), m);
        }
    }

    public static StubServer start(int port, String json) throws IOException, JSONException {
        StubServer s = new StubServer(json);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        String file = args.length > 1 ? args[1] : "stubs/server/data.json";
        start(port, new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        System.out.println("Server listening on http://127.0.0.1:" + port + "/ with " + file);
    }

    // Query methods for tests

    public synchronized User user(String username) {
        return users.get(username);
    }

    public synchronized boolean hasInvitation(String from, String to) {
        return find(invitations, from, to) != null;
    }

    /** The comment of from on to's profile, or null. */
    public synchronized String comment(String from, String to) {
        JSONObject c = find(comments, from, to);
        return c == null ? null : c.optString("content");
    }

    public synchronized Chat chat(String a, String b) {
        String key = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
        Chat c = chats.get(key);
        if (c == null) {
            c = new Chat();
            c.id = chats.size() + 1;
            chats.put(key, c);
        }
        return c;
    }

    // HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject p = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            // Any request with this header is answered as AWS, with no signature or credential
            // check, while AWS rejects unsigned Rekognition calls.
            String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            if (target != null) {
                reply(ex, 200, "application/x-amz-json-1.1", aws(target, p).toString());
                return;
            }
            Object r = call(ex.getRequestURI().getPath().replaceAll("^/+|/+$", ""), p);
            if (r == null) {
                reply(ex, 404, "text/plain", "unknown call");
            } else {
                reply(ex, 200, r instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8", r.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object call(String url, JSONObject p) throws JSONException {
        User me = users.get(str(p, "username"));
        long now = System.currentTimeMillis();
        switch (url) {
            case "check_login": {
                boolean ok = me != null && me.password.equals(str(p, "passw"));
                return result(!ok ? "error" : me.flags.contains("banned") ? "banned" : "ok");
            }
            case "signup": {
                if (me != null) return result("taken");
                int id = 0;
                for (User u : users.values()) id = Math.max(id, u.id);
                users.put(str(p, "username"), new User(new JSONObject().put("id", id + 1)
                        .put("username", str(p, "username")).put("password", str(p, "passw"))));
                return result("ok");
            }
            case "save_profile":
                me.name = unb64(str(p, "name"));
                me.status = unb64(str(p, "status"));
                me.gender = str(p, "gender");
                me.birthdate = str(p, "birthdate");
                me.country = unb64(str(p, "country"));
                me.city = unb64(str(p, "city"));
                return result("ok");
            case "get_info_account": {
                if (!str(p, "idTimeZone").isEmpty()) me.timeZone = str(p, "idTimeZone");
                JSONObject d = new JSONObject().put("devices__likes", me.likes).put("devices__dislikes", me.dislikes)
                        .put("birthdate_str", me.birthdate.isEmpty() ? "null" : me.birthdate)
                        .put("name", b64(me.name)).put("status", b64(me.status)).put("topics", topics(me))
                        .put("country", b64(me.country)).put("city", b64(me.city)).put("gender", me.gender)
                        .put("user__email", me.email).put("profile_video", me.video).put("profile_picture", me.picture)
                        .put("totalComments", "" + commentsOn(me.username).size())
                        .put("matching_interests", bool(me.prefs, "isMatchingInterests"))
                        .put("matching_city", bool(me.prefs, "isMatchingCity"))
                        .put("city_filter", str(me.prefs, "filterCity")).put("id_timeZone", b64(me.timeZone));
                return new JSONObject().put("data", d);
            }
            case "getMembers": {
                if (me.flags.contains("banned")) return "error_banned_user";
                if (bool(p, "isInvisible")) me.flags.add("invisible");
                else me.flags.remove("invisible");
                List<String> topics = new ArrayList<>();
                for (String t : strings(p, "topics")) topics.add(unb64(t).toLowerCase().replaceFirst("^#", ""));
                String city = str(p, "filterCity");
                List<User> found = new ArrayList<>();
                for (User u : candidates(me, p)) {
                    if (bool(p, "isMatchingInterests") && Collections.disjoint(lower(u.topics), topics)) continue;
                    if (bool(p, "isMatchingCity") && !city.isEmpty() && !city.equalsIgnoreCase(u.city)) continue;
                    found.add(u);
                }
                boolean byRep = "by_reputation".equals(str(p, "orderBy"));
                found.sort(Comparator.comparingLong((User u) -> byRep ? u.reputation() : u.lastSeen).reversed());
                return people(found, me, p, false);
            }
            case "filter_users": {
                String q = str(p, "query").toLowerCase();
                List<User> found = new ArrayList<>();
                for (User u : candidates(me, p)) {
                    boolean topic = false;
                    for (String t : u.topics) topic |= t.toLowerCase().contains(q);
                    if (topic || u.username.toLowerCase().contains(q)) found.add(u);
                }
                found.sort(Comparator.comparingLong((User u) -> u.lastSeen).reversed());
                return people(found, me, p, false);
            }
            case "getBlockedPeople":
            case "filter_blocked_users": {
                List<User> found = new ArrayList<>();
                for (String n : me.blocked) {
                    User u = users.get(n);
                    if (u != null && matches(str(p, "query"), u)) found.add(u);
                }
                return people(found, me, p, true);
            }
            case "sendRequest": {
                User to = users.get(str(p, "to_username"));
                // The receiver's "disable invitations" refuses requests silently (the admin account is let through, as in the app)
                if ((!to.flags.contains("disable_invitations") || str(p, "from_username").equals("admin"))
                        && !hasInvitation(str(p, "from_username"), to.username)) {
                    invitations.add(new JSONObject().put("from", str(p, "from_username")).put("to", to.username));
                }
                return result("ok");
            }
            case "unblockPerson":
                users.get(str(p, "from_username")).blocked.remove(str(p, "to_username"));
                return result("ok");
            case "clear_blocked_people":
                me.blocked.clear();
                return result("ok");
            case "updateLastSeen":
                me.lastSeen = now;
                return result("ok");
            case "get_info_profile": {
                User from = users.get(str(p, "from_username")), to = users.get(str(p, "to_username"));
                String comment = comment(from.username, to.username);
                return new JSONObject().put("idFriend", to.id).put("username", to.username).put("name", b64(to.name))
                        .put("status", b64(to.status)).put("gender", to.gender).put("birthdate", to.birthdate)
                        .put("country", b64(to.country)).put("city", b64(to.city)).put("idTimeZone", b64(to.timeZone))
                        .put("picture", to.picture).put("video", to.video).put("topics", topics(to))
                        .put("numLikes", to.likes).put("numDislikes", to.dislikes)
                        .put("totalComments", "" + commentsOn(to.username).size())
                        .put("isAFriend", from.contacts.contains(to.username) || from.friends.contains(to.username))
                        .put("comment", comment == null ? "" : b64(comment));
            }
            case "get_comments": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject c : commentsOn(str(p, "friendUsername"))) {
                    User f = users.get(c.getString("from"));
                    rows.add(0, new JSONObject().put("fromP__user__username", f.username).put("fromP__name", b64(f.name))
                            .put("fromP__profile_picture", f.picture).put("content", b64(c.getString("content")))
                            .put("time_str", c.getString("time")));
                }
                return page(rows, p, null);
            }
            case "save_comment":
            case "remove_comment":
                comments.remove(find(comments, me.username, str(p, "friendUsername")));
                if (url.equals("save_comment")) {
                    comments.add(new JSONObject().put("from", me.username).put("to", str(p, "friendUsername"))
                            .put("content", str(p, "comment")).put("time", new SimpleDateFormat("yyyy/MM/dd").format(new Date())));
                }
                return result("ok");
            case "savePref":
                me.prefs = p;
                me.topics = new LinkedHashSet<>();
                for (String t : strings(p, "topics")) me.topics.add(unb64(t));
                return result("ok");
            case "send_msg":
                for (User f : users.values()) {
                    if (f.id == num(p, "idFriend", -1)) sendMessage(me, f, p);
                }
                return result("ok");
            case "update_read_messages":
                for (Chat c : chats.values()) {
                    if (c.id == num(p, "idChat", -1)) c.unread.put(me.username, 0);
                }
                return result("ok");
            case "update_vote": {
                User to = users.get(str(p, "to_username"));
                if (bool(p, "is_positive_vote")) to.likes++;
                else to.dislikes++;
                return result("ok");
            }
            case "notifyToAdmin":
                adminMessages.add(unb64(str(p, "msg")));
                return result("ok");
            case "delete_account":
                users.remove(me.username);
                for (User u : users.values()) {
                    u.contacts.remove(me.username);
                    u.friends.remove(me.username);
                    u.blocked.remove(me.username);
                }
                invitations.removeIf(i -> i.optString("from").equals(me.username) || i.optString("to").equals(me.username));
                comments.removeIf(c -> c.optString("from").equals(me.username) || c.optString("to").equals(me.username));
                return result("ok");
            case "get_contacts": {
                List<User> found = new ArrayList<>();
                for (String n : me.list(str(p, "list"))) {
                    User u = users.get(n);
                    if (u != null && matches(str(p, "query"), u)) found.add(u);
                }
                Comparator<User> byUpdate = Comparator.comparingLong(u -> -chat(me.username, u.username).updated);
                if ("by_unread_msgs".equals(str(p, "orderBy"))) {
                    byUpdate = Comparator.comparingInt((User u) -> -chat(me.username, u.username).unread.getOrDefault(me.username, 0)).thenComparing(byUpdate);
                }
                found.sort(byUpdate);
                List<JSONObject> rows = new ArrayList<>();
                for (User u : found) {
                    Chat c = chat(me.username, u.username);
                    rows.add(new JSONObject().put("idChat", c.id).put("user__username", u.username).put("name", b64(u.name))
                            .put("profile_picture_thumb", u.picture).put("unread", c.unread.getOrDefault(me.username, 0)));
                }
                return page(rows, p, "totalContacts");
            }
            case "block_people":
            case "move_people":
                for (String n : strings(p, "usernames")) {
                    me.contacts.remove(n);
                    me.friends.remove(n);
                    if (url.equals("block_people")) me.blocked.add(n);
                    else me.list(str(p, "list")).add(n);
                }
                return result("ok");
            case "remove_all_contacts":
                me.list(str(p, "list")).clear();
                return result("ok");
            case "get_invitations": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject i : invitations) {
                    User f = users.get(i.getString("from"));
                    if (!i.getString("to").equals(me.username) || f == null || !matches(str(p, "query"), f)) continue;
                    rows.add(new JSONObject().put("from_username", f.username).put("name", b64(f.name)).put("profile_picture_thumb", f.picture));
                }
                if (!"oldest".equals(str(p, "orderBy"))) Collections.reverse(rows);
                return page(rows, p, "totalInvitations");
            }
            case "accept_invitation": {
                User from = users.get(str(p, "from_username"));
                invitations.remove(find(invitations, from.username, me.username));
                if (!me.friends.contains(from.username)) me.contacts.add(from.username);
                if (!from.friends.contains(me.username)) from.contacts.add(me.username);
                chat(me.username, from.username).updated = now;
                return result("ok");
            }
            case "decline_all_invitations":
                invitations.removeIf(i -> i.optString("to").equals(me.username));
                return result("ok");
        }
        return null;
    }

    // AWS JSON 1.1: Cognito identity and credentials, Rekognition moderation by skin-coloured pixels

    private JSONObject aws(String target, JSONObject b) throws IOException, JSONException {
        switch (target.substring(target.indexOf('.') + 1)) {
            case "GetId":
                return new JSONObject().put("IdentityId", b.optString("IdentityPoolId", "us-east-1").split(":")[0] + ":" + UUID.randomUUID());
            case "GetCredentialsForIdentity":
                // Random keys that nothing here verifies, unlike those Cognito issues.
                return new JSONObject().put("IdentityId", b.optString("IdentityId")).put("Credentials", new JSONObject()
                        .put("AccessKeyId", "ASIA" + hex().substring(0, 16).toUpperCase()).put("SecretKey", hex() + hex())
                        .put("SessionToken", hex() + hex() + hex()).put("Expiration", System.currentTimeMillis() / 1000 + 3600));
            case "DetectModerationLabels": {
                byte[] bytes = Base64.getMimeDecoder().decode(b.getJSONObject("Image").getString("Bytes"));
                // ImageIO.read gives null for a format it can't read, so the loop below throws and
                // handle() answers 500 in plain text, where Rekognition reports
                // InvalidImageFormatException.
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
                long skin = 0;
                for (int y = 0; y < img.getHeight(); y++) {
                    for (int x = 0; x < img.getWidth(); x++) {
                        int c = img.getRGB(x, y), r = c >> 16 & 255, g = c >> 8 & 255, bl = c & 255;
                        if (r > 95 && g > 40 && bl > 20 && r - g > 15 && r > bl) skin++;
                    }
                }
                // Confidence is the skin share in percent: 2,500 skin pixels in a 100 by 100 image
                // give 25.0, so a MinConfidence of 50 yields no label.
                double confidence = 100.0 * skin / ((long) img.getWidth() * img.getHeight());
                JSONArray labels = new JSONArray();
                // At most one fixed label, where Rekognition may return several with parent
                // categories; an image without skin pixels never gets one.
                if (skin > 0 && confidence >= b.optDouble("MinConfidence", 0)) {
                    labels.put(new JSONObject().put("Name", "Explicit Nudity").put("Confidence", confidence).put("ParentName", ""));
                }
                return new JSONObject().put("ModerationLabels", labels);
            }
        }
        // An unknown operation ends as a 500 in plain text through handle(), where AWS answers 400
        // with an UnknownOperationException.
        throw new IllegalArgumentException("unknown X-Amz-Target " + target);
    }

    // Helpers

    private void sendMessage(User from, User to, JSONObject msg) {
        Chat c = chat(from.username, to.username);
        c.messages.add(msg);
        c.unread.merge(to.username, 1, Integer::sum);
        c.updated = System.currentTimeMillis();
    }

    /** People the requester may see: not self, invisible, banned or blocked either way; gender, age and country filters. */
    private List<User> candidates(User me, JSONObject p) {
        String gender = str(p, "gender"), country = str(p, "filterCountry");
        int min = num(p, "minAge", 0), max = num(p, "maxAge", 200);
        List<User> out = new ArrayList<>();
        for (User u : users.values()) {
            int age = age(u.birthdate);
            if (u == me || u.flags.contains("invisible") || u.flags.contains("banned")
                    || me.blocked.contains(u.username) || u.blocked.contains(me.username)
                    || ((gender.equals("male") || gender.equals("female")) && !gender.equals(u.gender))
                    || age < min || age > max
                    || (!country.isEmpty() && !country.equals("all") && !country.equalsIgnoreCase(u.country))) continue;
            out.add(u);
        }
        return out;
    }

    private JSONObject people(List<User> found, User me, JSONObject p, boolean blocked) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (User u : found) {
            JSONObject row = new JSONObject().put("name", b64(u.name)).put("country", b64(u.country)).put("city", b64(u.city))
                    .put("user__username", u.username).put("profile_picture_thumb", u.picture)
                    .put("has_invited", hasInvitation(me.username, u.username)).put("reputation", u.reputation())
                    .put("preferences__disable_invitations", u.flags.contains("disable_invitations"))
                    .put("preferences__no_bad_rep_requests", u.flags.contains("no_bad_rep_requests"));
            rows.add(blocked ? row.put("isBlocked", true) : row);
        }
        return page(rows, p, "totalPeople");
    }

    /** One page of 10 rows; "page" counts from 1. */
    private static JSONObject page(List<JSONObject> rows, JSONObject p, String totalKey) throws JSONException {
        int page = Math.max(1, num(p, "page", 1));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * 10; i < Math.min(rows.size(), page * 10); i++) data.put(rows.get(i));
        JSONObject r = new JSONObject().put("totalPages", (rows.size() + 9) / 10).put("data", data);
        return totalKey == null ? r : r.put(totalKey, rows.size());
    }

    private List<JSONObject> commentsOn(String username) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : comments) {
            if (c.optString("to").equals(username)) out.add(c);
        }
        return out;
    }

    private static JSONObject find(List<JSONObject> list, String from, String to) {
        for (JSONObject o : list) {
            if (o.optString("from").equals(from) && o.optString("to").equals(to)) return o;
        }
        return null;
    }

    private static boolean matches(String query, User u) {
        String q = query.toLowerCase();
        return u.username.toLowerCase().contains(q) || u.name.toLowerCase().contains(q);
    }

    private static String topics(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (String t : u.topics) a.put(new JSONObject().put("name", b64(t)));
        return a.toString();
    }

    private static int age(String birthdate) {
        try {
            return Period.between(LocalDate.parse(birthdate, DateTimeFormatter.ofPattern("yyyy/MM/dd")), LocalDate.now()).getYears();
        } catch (Exception e) {
            return 0;
        }
    }

    private static JSONObject result(String value) throws JSONException {
        return new JSONObject().put("result", value);
    }

    private static String str(JSONObject p, String key) {
        return p.isNull(key) ? "" : p.optString(key);
    }

    /** Numbers may arrive as numbers or strings. */
    private static int num(JSONObject p, String key, int def) {
        try {
            return (int) Double.parseDouble(str(p, key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean bool(JSONObject p, String key) {
        String v = str(p, key);
        return v.equals("true") || v.equals("1");
    }

    /** A list arrives as a JSON array (or a string holding one). */
    private static List<String> strings(JSONObject p, String key) throws JSONException {
        JSONArray a = p.optJSONArray(key);
        if (a == null) a = str(p, key).startsWith("[") ? new JSONArray(str(p, key)) : new JSONArray();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static Set<String> set(JSONArray a) {
        Set<String> out = new LinkedHashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static Set<String> lower(Set<String> s) {
        Set<String> out = new LinkedHashSet<>();
        for (String t : s) out.add(t.toLowerCase().replaceFirst("^#", ""));   // the app's tags start with "#"
        return out;
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The app's Base64.DEFAULT adds line breaks, so the MIME decoder is used. */
    private static String unb64(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
