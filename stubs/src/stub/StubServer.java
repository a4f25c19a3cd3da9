/*
 * STAND-IN for the team's own backend (the /api/*.php endpoints the app calls), which is not part
 * of this repository. It listens on 127.0.0.1 only and answers the contract the app expects from a
 * plain JSON data file (users, sessions, pages, conversations, messages, quick replies, courier
 * orders, the latest app version), which it reads and writes, so replies, status changes, read
 * marks and orders are there on the next request. Facebook is stood in for by a feed file: sync
 * imports the feed entries not yet imported. Images are the placeholder PNGs in stubs/data/img.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stub.StubServer -Dexec.classpathScope=test
 *        [-Dstub.port=8080]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    private static final int THREAD_PAGE = 10;
    private static final Pattern BD_PHONE = Pattern.compile("01[3-9]\\d{8}");

    private final File dataFile;
    private final File feedFile;
    private final File imgDir;
    private final JSONObject data;
    private HttpServer http;
    private String base;

    public StubServer(File dataFile, File feedFile) throws Exception {
        this.dataFile = dataFile;
        this.feedFile = feedFile;
        this.imgDir = new File(feedFile.getParentFile(), "img");
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    /** Starts on the given port (0 picks a free one); the base URL is then {@link #baseUrl()}. */
    public static StubServer start(int port, File dataFile, File feedFile) throws Exception {
        StubServer s = new StubServer(dataFile, feedFile);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.start();
        s.base = "http://127.0.0.1:" + s.http.getAddress().getPort();
        return s;
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("stub.port", 8080);
        File data = new File("target/stub-data.json");
        if (!data.exists()) {
            data.getParentFile().mkdirs();
            Files.copy(new File("stubs/data/seed.json").toPath(), data.toPath());
        }
        StubServer s = start(port, data, new File("stubs/data/fb-feed.json"));
        System.out.println("Stand-in server on " + s.baseUrl() + " (data: " + data + ")");
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                File f = new File(imgDir, path.substring(5));
                if (!f.getName().endsWith(".png") || !f.isFile()) {
                    send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                } else {
                    send(ex, 200, Files.readAllBytes(f.toPath()), "image/png");
                }
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String bodyText = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = bodyText.trim().isEmpty() ? new JSONObject() : new JSONObject(bodyText);
            JSONObject out;
            int code = 200;
            synchronized (data) {
                String token = bearerToken(ex.getRequestHeaders().getFirst("Authorization"));
                JSONObject user = byId("users", data.getJSONObject("sessions").optInt(token, 0));
                boolean isLogin = path.equals("/api/mobile_auth.php") && q.get("action") == null;
                if (!isLogin && user == null) {
                    out = error("Unauthorized");
                    code = 401;
                } else {
                    out = route(path, q, body, user, token, ex.getRequestMethod());
                    code = out.optInt("_status", 200);
                    out.remove("_status");
                    save();
                }
            }
            send(ex, code, out.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Exception e) {
            try {
                send(ex, 500, error(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(HttpExchange ex, int code, byte[] bytes, String type) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private void save() throws Exception {
        File tmp = new File(dataFile.getPath() + ".tmp");
        Files.write(tmp.toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static JSONObject error(String msg) throws Exception {
        return new JSONObject().put("ok", false).put("error", msg);
    }

    private static JSONObject error(int status, String msg) throws Exception {
        return error(msg).put("_status", status);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private JSONObject route(String path, Map<String, String> q, JSONObject body, JSONObject user, String token, String method) throws Exception {
        String action = q.getOrDefault("action", body.optString("action", ""));
        switch (path) {
            case "/api/mobile_auth.php":
                if (action.isEmpty()) return login(body);
                if (action.equals("logout")) {
                    data.getJSONObject("sessions").remove(token);
                    return ok();
                }
                if (action.equals("register_fcm")) {
                    user.put("fcm_token", body.optString("fcm_token", "")).put("device_name", body.optString("device_name", ""));
                    return ok().put("fcm_configured", fcmConfigured(user));
                }
                break;
            case "/api/inbox.php":
                switch (action) {
                    case "list": return list(q);
                    case "thread": return thread(q);
                    case "load_older_messages": return loadOlder(q);
                    case "sync": return importFeed(false, q.get("page_id") == null ? 0 : Integer.parseInt(q.get("page_id")), 0);
                    case "sync_older": return syncOlder(q);
                    case "toggle_status": return method.equals("POST") ? toggleStatus(body) : error(405, "POST required");
                    default: break;
                }
                break;
            case "/api/reply.php":
                return reply(body, user);
            case "/api/quick_replies.php": {
                JSONArray arr = new JSONArray();
                JSONArray all = data.getJSONArray("quick_replies");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject r = new JSONObject(all.getJSONObject(i).toString());
                    r.put("image_url", abs(r.optString("image_url", "")));
                    arr.put(r);
                }
                return ok().put("quick_replies", arr);
            }
            case "/api/app_version.php": {
                JSONObject v = data.getJSONObject("app_version");
                return ok().put("version_code", v.getInt("version_code")).put("version_name", v.getString("version_name"))
                        .put("apk_url", abs(v.getString("apk_url")));
            }
            case "/api/courier.php":
                if (action.equals("fraud_check")) return fraudCheck(body);
                if (action.equals("create_order")) return createOrder(body);
                break;
            default:
                break;
        }
        return error(404, "Unknown endpoint");
    }

    // ---- sessions ----

    private JSONObject login(JSONObject body) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("email").equalsIgnoreCase(body.optString("email")) && u.getString("password").equals(body.optString("password"))) {
                String token = UUID.randomUUID().toString();
                data.getJSONObject("sessions").put(token, u.getInt("id"));
                if (!body.optString("fcm_token", "").isEmpty()) u.put("fcm_token", body.getString("fcm_token"));
                return ok().put("token", token)
                        .put("user", new JSONObject().put("name", u.getString("name")).put("role", u.getString("role")))
                        .put("fcm_configured", fcmConfigured(u));
            }
        }
        return error(401, "Invalid email or password");
    }

    /** Push works only where the data file says a push sender is set up and the user has a token. */
    private boolean fcmConfigured(JSONObject user) {
        return data.optBoolean("push_enabled", false) && !user.optString("fcm_token", "").isEmpty();
    }

    private static String bearerToken(String auth) {
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    }

    // ---- inbox ----

    private JSONObject list(Map<String, String> q) throws Exception {
        JSONObject res = ok();
        if ("1".equals(q.get("sync_fb"))) res.put("synced_messages", importFeed(false, 0, 0).getInt("synced_messages"));
        int pageId = Integer.parseInt(q.getOrDefault("page_id", "0"));
        String status = q.getOrDefault("status", "all");
        String search = q.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));

        List<JSONObject> rows = new ArrayList<>();
        Map<Integer, Integer> unreadByPage = new HashMap<>();
        int totalUnread = 0;
        JSONArray convs = data.getJSONArray("conversations");
        for (int i = 0; i < convs.length(); i++) {
            JSONObject c = convs.getJSONObject(i);
            JSONObject row = convRow(c);
            int unread = row.getInt("unread_count");
            totalUnread += unread;
            unreadByPage.merge(c.getInt("page_id"), unread, Integer::sum);
            if (pageId > 0 && c.getInt("page_id") != pageId) continue;
            if (!status.equals("all") && !status.equals(c.optString("status", "open"))) continue;
            if (!search.isEmpty() && !matches(c, search)) continue;
            rows.add(row);
        }
        rows.sort((a, b) -> b.optString("last_message_at").compareTo(a.optString("last_message_at")));
        JSONArray out = new JSONArray();
        for (int i = offset; i < Math.min(rows.size(), offset + limit); i++) out.put(rows.get(i));

        JSONArray pages = new JSONArray();
        JSONArray errors = new JSONArray();
        boolean live = false;
        JSONArray allPages = data.getJSONArray("pages");
        for (int i = 0; i < allPages.length(); i++) {
            JSONObject p = allPages.getJSONObject(i);
            live |= p.optBoolean("connected", false);
            if (!p.optString("sync_error", "").isEmpty()) errors.put(p.getString("page_name") + ": " + p.getString("sync_error"));
            pages.put(new JSONObject().put("id", p.getInt("id")).put("page_name", p.getString("page_name"))
                    .put("badge_color", p.getString("badge_color")).put("unread_total", unreadByPage.getOrDefault(p.getInt("id"), 0)));
        }
        return res.put("conversations", out).put("has_more", offset + limit < rows.size()).put("total_unread", totalUnread)
                .put("pages", pages).put("sync_errors", errors).put("has_live_pages", live);
    }

    private boolean matches(JSONObject conv, String search) throws Exception {
        if (conv.optString("sender_name").toLowerCase(Locale.ROOT).contains(search)) return true;
        for (JSONObject m : messagesOf(conv.getInt("id"))) {
            if (m.optString("message_text").toLowerCase(Locale.ROOT).contains(search)) return true;
        }
        return false;
    }

    private JSONObject convRow(JSONObject c) throws Exception {
        List<JSONObject> msgs = messagesOf(c.getInt("id"));
        JSONObject page = page(c.getInt("page_id"));
        int unread = 0;
        for (JSONObject m : msgs) {
            if (m.optString("direction").equals("incoming") && !m.optBoolean("is_read", false)) unread++;
        }
        JSONObject last = msgs.isEmpty() ? new JSONObject() : msgs.get(msgs.size() - 1);
        String preview = last.optString("message_text", "");
        if (preview.isEmpty() && !last.optString("attachment_url", "").isEmpty()) preview = "[Photo]";
        if (last.optString("direction").equals("outgoing")) preview = "You: " + preview;
        return new JSONObject().put("id", c.getInt("id")).put("sender_name", c.getString("sender_name"))
                .put("sender_avatar", abs(c.optString("sender_avatar", ""))).put("last_message_at", last.optString("sent_at", ""))
                .put("last_message_preview", preview).put("page_name", page.getString("page_name"))
                .put("badge_color", page.getString("badge_color")).put("status", c.optString("status", "open"))
                .put("unread_count", unread);
    }

    private JSONObject thread(Map<String, String> q) throws Exception {
        int convId = Integer.parseInt(q.getOrDefault("conversation_id", "0"));
        JSONObject conv = conversation(convId);
        if (conv == null) return error(404, "Conversation not found");
        JSONObject res = ok();
        if ("1".equals(q.get("sync_fb"))) res.put("synced_messages", importFeed(false, 0, convId).getInt("synced_messages"));
        List<JSONObject> msgs = messagesOf(convId);
        if ("1".equals(q.get("mark_read"))) {
            for (JSONObject m : msgs) if (m.optString("direction").equals("incoming")) m.put("is_read", true);
        }
        int from = Math.max(0, msgs.size() - THREAD_PAGE);
        return res.put("conversation", new JSONObject().put("id", convId).put("status", conv.optString("status", "open"))
                        .put("sender_avatar", abs(conv.optString("sender_avatar", ""))))
                .put("has_older_messages", from > 0).put("messages", out(msgs.subList(from, msgs.size())));
    }

    private JSONObject loadOlder(Map<String, String> q) throws Exception {
        int convId = Integer.parseInt(q.getOrDefault("conversation_id", "0"));
        int beforeId = Integer.parseInt(q.getOrDefault("before_id", "0"));
        String beforeAt = q.getOrDefault("before_sent_at", "");
        List<JSONObject> older = new ArrayList<>();
        for (JSONObject m : messagesOf(convId)) {
            int cmp = m.getString("sent_at").compareTo(beforeAt);
            if (cmp < 0 || (cmp == 0 && m.getInt("id") < beforeId)) older.add(m);
        }
        int from = Math.max(0, older.size() - THREAD_PAGE);
        return ok().put("has_more", from > 0).put("messages", out(older.subList(from, older.size())));
    }

    private JSONObject toggleStatus(JSONObject body) throws Exception {
        JSONObject conv = conversation(body.optInt("conversation_id"));
        if (conv == null) return error(404, "Conversation not found");
        conv.put("status", conv.optString("status", "open").equals("open") ? "resolved" : "open");
        return ok().put("status", conv.getString("status"));
    }

    private JSONObject reply(JSONObject body, JSONObject user) throws Exception {
        int convId = body.optInt("conversation_id");
        if (conversation(convId) == null) return error(404, "Conversation not found");
        String text = body.optString("message_text", "").trim();
        String att = body.optString("attachment_url", "").trim();
        if (text.isEmpty() && att.isEmpty()) return error(400, "Message text or attachment is required");
        JSONObject m = newMessage(convId, "outgoing", text, now());
        m.put("attachment_url", att).put("attachment_type", att.isEmpty() ? "" : "image").put("delivery_status", "simulated")
                .put("replied_by_name", user.getString("name")).put("replied_by_role", user.getString("role"));
        return ok().put("message", out(List.of(m)).getJSONObject(0));
    }

    // ---- the Facebook feed stand-in ----

    /** Imports the feed entries not yet imported, new ones or (older=true) history, for one page or conversation. */
    private JSONObject importFeed(boolean older, int pageId, int convId) throws Exception {
        JSONArray feed = new JSONArray(new String(Files.readAllBytes(feedFile.toPath()), StandardCharsets.UTF_8));
        JSONArray imported = data.getJSONArray("imported_feed_ids");
        int count = 0;
        for (int i = 0; i < feed.length(); i++) {
            JSONObject e = feed.getJSONObject(i);
            JSONObject conv = conversation(e.getInt("conversation_id"));
            if (imported.toString().contains(JSONObject.quote(e.getString("feed_id"))) || e.optBoolean("older", false) != older || conv == null) continue;
            if ((pageId > 0 && conv.getInt("page_id") != pageId) || (convId > 0 && conv.getInt("id") != convId)) continue;
            JSONObject m = newMessage(conv.getInt("id"), "incoming", e.getString("message_text"), older ? e.getString("sent_at") : now());
            m.put("is_read", older);
            imported.put(e.getString("feed_id"));
            count++;
        }
        return ok().put("synced_messages", count).put("sync_errors", new JSONArray());
    }

    private JSONObject syncOlder(Map<String, String> q) throws Exception {
        int pageId = Integer.parseInt(q.getOrDefault("page_id", "0"));
        int checked = 0;
        JSONArray convs = data.getJSONArray("conversations");
        for (int i = 0; i < convs.length(); i++) {
            if (pageId == 0 || convs.getJSONObject(i).getInt("page_id") == pageId) checked++;
        }
        return importFeed(true, pageId, 0).put("conversations_checked", checked);
    }

    // ---- courier ----

    private JSONObject fraudCheck(JSONObject body) throws Exception {
        String phone = body.optString("phone", "").trim();
        if (!BD_PHONE.matcher(phone).matches()) return error(400, "Invalid phone number");
        int total = 0, delivered = 0, cancelled = 0;
        JSONArray orders = data.getJSONArray("courier_orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (!o.getString("phone").equals(phone)) continue;
            total++;
            if (o.getString("status").equals("delivered")) delivered++;
            if (o.getString("status").equals("cancelled")) cancelled++;
        }
        return ok().put("phone", phone).put("total", total).put("delivered", delivered).put("cancelled", cancelled)
                .put("success_ratio", total == 0 ? 0 : delivered * 100 / total);
    }

    private JSONObject createOrder(JSONObject body) throws Exception {
        String phone = body.optString("phone", "").trim();
        if (!BD_PHONE.matcher(phone).matches()) return error(400, "Invalid phone number");
        if (body.optString("name").trim().isEmpty() || body.optString("address").trim().isEmpty()) {
            return error(400, "Name and address are required");
        }
        JSONArray orders = data.getJSONArray("courier_orders");
        String id = "DT" + new SimpleDateFormat("yyMMdd", Locale.ROOT).format(new Date()) + String.format(Locale.ROOT, "%04d", orders.length() + 1);
        orders.put(new JSONObject().put("consignment_id", id).put("conversation_id", body.optInt("conversation_id"))
                .put("name", body.getString("name")).put("phone", phone).put("address", body.getString("address"))
                .put("amount", body.optString("amount", "0")).put("status", "pending"));
        return ok().put("consignment_id", id);
    }

    // ---- data helpers ----

    private List<JSONObject> messagesOf(int convId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = data.getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("conversation_id") == convId) out.add(all.getJSONObject(i));
        }
        out.sort((a, b) -> {
            int c = a.optString("sent_at").compareTo(b.optString("sent_at"));
            return c != 0 ? c : Integer.compare(a.optInt("id"), b.optInt("id"));
        });
        return out;
    }

    private JSONObject newMessage(int convId, String direction, String text, String sentAt) throws Exception {
        JSONArray all = data.getJSONArray("messages");
        int id = 0;
        for (int i = 0; i < all.length(); i++) id = Math.max(id, all.getJSONObject(i).getInt("id"));
        JSONObject m = new JSONObject().put("id", id + 1).put("conversation_id", convId).put("direction", direction)
                .put("message_text", text).put("sent_at", sentAt).put("is_read", !direction.equals("incoming"));
        all.put(m);
        return m;
    }

    private JSONArray out(List<JSONObject> msgs) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject m : msgs) {
            JSONObject o = new JSONObject(m.toString());
            o.remove("is_read");
            o.remove("conversation_id");
            o.put("attachment_url", abs(o.optString("attachment_url", "")));
            arr.put(o);
        }
        return arr;
    }

    private JSONObject conversation(int id) throws Exception {
        return byId("conversations", id);
    }

    /** The row of the named array in the data file with this id, or null. */
    private JSONObject byId(String array, int id) throws Exception {
        JSONArray rows = data.getJSONArray(array);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt("id") == id) return rows.getJSONObject(i);
        }
        return null;
    }

    private JSONObject page(int id) throws Exception {
        JSONObject p = byId("pages", id);
        return p != null ? p : new JSONObject();
    }

    /** Image paths in the data file are relative to this server; the app needs absolute URLs. */
    private String abs(String url) {
        return url.startsWith("/") ? base + url : url;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
