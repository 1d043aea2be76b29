// Stand-in for the app's backend (the server behind CommonUtil's base address): serves the
// "?urlparam=" requests the app sends, with users, sessions, favourites and purchases held in
// memory and a small catalogue read from stubs/backend/catalogue.json; also placeholder PNGs at
// the image URLs it hands out and a small apk for the companion-app download.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class BackendServer implements HttpHandler {

    /** Marks a handler method with the urlparam it serves; member handlers answer -1014 to anonymous sessions. */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Api {
        String value();

        boolean member() default false;
    }

    // ---- catalogue (catalogue.json) ----

    static class Catalogue {
        LinkedHashMap<String, String> sections;
        int free_course;
        Config config;
        Ad ad;
        List<User> users;
        List<Course> courses;
        List<Notice> notices;
        Vips vip;
    }

    static class Vips {
        String pic;
        List<Vip> list;
    }

    static class Vip {
        String ID, title, price;
        int days;
    }

    static class Config {
        int open_exercise;
    }

    static class Ad {
        String picture;
    }

    static class User {
        String userid, phone, password, nick, level_desc;
        double money, card, uplevel_need;
        int level;
        long vipUntil;
    }

    static class Course {
        String tvid, name, teacher, introduction, for_crowd;
        double price;
        int discount, total_episode, watchers;
        long expires_in;
        boolean is_test;
        List<Integer> sections;
        List<Episode> episodes;
        long expiresAt;
    }

    static class Episode {
        String id, name;
        int duration, if_free, need_login;
        boolean is_new;
        List<Exercise> exercises;
        List<Barrage> barrages;
    }

    static class Req {
        Map<String, String> params;
        String session;
        User user;

        String get(String key) {
            return params.get(key);
        }
    }

    static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String location;
        byte[] body = new byte[0];
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Catalogue cat;
    private final Map<String, Method> routes = new HashMap<String, Method>();
    private final Map<String, User> sessions = new HashMap<String, User>();
    private final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> purchases = new HashMap<String, Set<String>>();
    private final Map<String, LinkedHashMap<String, String>> watched = new HashMap<String, LinkedHashMap<String, String>>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> verifyCodes = new HashMap<String, String>();
    private final Map<String, User> weixinScans = new HashMap<String, User>();
    private final Map<String, User> loginFree = new HashMap<String, User>();
    /** Orders per phone, as the client's myorder list reads them (order_id, order_statuscode...). */
    private final Map<String, List<Map<String, Object>>> orders = new HashMap<String, List<Map<String, Object>>>();
    private final java.util.Random random = new java.util.Random();
    private HttpServer server;
    private ExecutorService executor;
    private byte[] apk;

    private BackendServer(Catalogue cat) {
        this.cat = cat;
        long now = System.currentTimeMillis();
        for (Course c : cat.courses) {
            c.expiresAt = c.expires_in > 0 ? now + c.expires_in * 1000 : 0;
        }
        for (Method m : getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(Api.class)) {
                routes.put(m.getAnnotation(Api.class).value(), m);
            }
        }
    }

    private final Set<String> down = Collections.synchronizedSet(new HashSet<String>());

    public static BackendServer start(int port) throws IOException {
        String path = System.getProperty("backend.catalogue", "stubs/backend/catalogue.json");
        Reader in = new InputStreamReader(Files.newInputStream(Paths.get(path)), StandardCharsets.UTF_8);
        BackendServer b;
        try {
            b = new BackendServer(GSON.fromJson(in, Catalogue.class));
        } finally {
            in.close();
        }
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", b);
        b.executor = Executors.newCachedThreadPool();
        b.server.setExecutor(b.executor);
        b.server.start();
        return b;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("[backend] serving at " + b.baseUrl());
    }

    // ---- Java API for tests ----

    /** The phone of the user a session belongs to, or null for an anonymous or unknown session. */
    public synchronized String userOf(String sessionId) {
        User u = sessions.get(sessionId);
        return u == null ? null : u.phone;
    }

    /** Records a purchase, as a paid order would. */
    public synchronized void grantCourse(String phone, String tvid) {
        set(purchases, phone).add(tvid);
    }

    public synchronized boolean isFavourite(String phone, String tvid) {
        return set(favourites, phone).contains(tvid);
    }

    /** Records that a user watched an episode (the latest one feeds user/tv/mylast). */
    public synchronized void recordWatch(String phone, String tvid, String vid) {
        LinkedHashMap<String, String> h = watched.get(phone);
        if (h == null) {
            h = new LinkedHashMap<String, String>();
            watched.put(phone, h);
        }
        h.remove(tvid);
        h.put(tvid, vid);
    }

    /**
     * While an urlparam is down, its requests get HTTP 503, as when the backend can't be reached;
     * "img" stands for the placeholder images.
     */
    public void setDown(String urlparam, boolean isDown) {
        if (isDown) {
            down.add(urlparam);
        } else {
            down.remove(urlparam);
        }
    }

    /** Every request served so far, as "METHOD uri -> status". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/") && down.contains("img")) {
                reply = new Reply();
                reply.status = 503;
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                reply = png(path.substring(5, path.length() - 4));
            } else if (path.equals("/files/enjoyart.apk")) {
                reply = apk();
            } else {
                reply = api(query(ex.getRequestURI().getRawQuery()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply();
            reply.status = 500;
        }
        String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status;
        requests.add(line);
        System.out.println("[backend] " + line);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        // Each reply closes its connection: a request the app aborts can't take down one that another reuses.
        ex.getResponseHeaders().set("Connection", "close");
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream os = ex.getResponseBody();
        os.write(reply.body);
        os.close();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException e) {
                // a stray '%' in user text: keep the value as sent
            }
            // A repeated key keeps its last value (tv2010 checkorderresult sends id twice).
            params.put(key, value);
        }
        return params;
    }

    private Reply api(Map<String, String> params) throws Exception {
        Method m = routes.get(params.get("urlparam"));
        if (down.contains(params.get("urlparam"))) {
            Reply r = json(fail("-503", "down"));
            r.status = 503;
            return r;
        }
        if (m == null) {
            Reply r = json(fail("-404", "unknown urlparam"));
            r.status = 404;
            return r;
        }
        Object result;
        synchronized (this) {
            Req req = new Req();
            req.params = params;
            req.session = params.get("PHPSESSID");
            req.user = req.session == null ? null : sessions.get(req.session);
            if (m.getAnnotation(Api.class).member() && req.user == null) {
                result = fail("-1014", "Please log in first");
            } else {
                try {
                    result = m.invoke(this, req);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        return result instanceof Reply ? (Reply) result : json(result);
    }

    private static Reply json(Object o) {
        Reply r = new Reply();
        r.body = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private Reply png(String name) throws IOException {
        int w = 320, h = 180;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, colour(name));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Reply r = new Reply();
        r.type = "image/png";
        r.body = out.toByteArray();
        return r;
    }

    private synchronized Reply apk() throws IOException {
        if (apk == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\r\nCreated-By: backend stand-in\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.close();
            apk = out.toByteArray();
        }
        Reply r = new Reply();
        r.type = "application/vnd.android.package-archive";
        r.body = apk;
        return r;
    }

    // ---- reply helpers ----

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("returnCode", "0000", "returnMsg", "ok");
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> fail(String code, String msg) {
        return obj("returnCode", code, "returnMsg", msg);
    }

    private static Reply text(String s) {
        Reply r = new Reply();
        r.type = "text/plain; charset=utf-8";
        r.body = s.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static String num(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    /** A colour of its own for every image name, so tiles differ; also sent as picture_color. */
    private static int colour(String name) {
        // Multiplying by the golden-ratio constant spreads near names (course101, course102) round the hue circle.
        return Color.HSBtoRGB(((name.hashCode() * 0x9E3779B9) >>> 16) / 65536f, 0.45f, 0.8f) & 0xffffff;
    }

    private static String hex(String name) {
        return String.format("%06x", colour(name));
    }

    private String img(String name) {
        return baseUrl() + "img/" + name + ".png";
    }

    private static <T> Set<T> set(Map<String, Set<T>> map, String phone) {
        Set<T> s = map.get(phone);
        if (s == null) {
            s = new LinkedHashSet<T>();
            map.put(phone, s);
        }
        return s;
    }

    private Course course(String tvid) {
        for (Course c : cat.courses) {
            if (c.tvid.equals(tvid)) {
                return c;
            }
        }
        return null;
    }

    private User userByPhone(String phone) {
        for (User u : cat.users) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    private static long secondsLeft(Course c) {
        return c.expiresAt == 0 ? 0 : Math.max(0, (c.expiresAt - System.currentTimeMillis()) / 1000);
    }

    /** The discount in percent; a limited-time offer that ran out is back to 100. */
    private static String discount(Course c) {
        return c.expiresAt != 0 && secondsLeft(c) == 0 ? "100" : String.valueOf(c.discount);
    }

    private static int totalEpisodes(Course c) {
        return Math.max(c.total_episode, c.episodes.size());
    }

    private boolean hasPay(User u, Course c) {
        return u != null && (set(purchases, u.phone).contains(c.tvid) || u.vipUntil > System.currentTimeMillis());
    }

    private Map<String, Object> loginReply(User u) {
        String id = newId("u");
        sessions.put(id, u);
        return ok("PHPSESSID", id, "userinfo", obj("username", u.phone, "userid", u.userid));
    }

    // ---- start-up ----

    @Api("user/login/initappkey")
    Object initAppKey(Req r) {
        String id = newId("a");
        sessions.put(id, null);
        return text("\"" + id + "\"");
    }

    @Api("user/android20150117/gate20150403")
    Object home(Req r) {
        List<Object> types = new ArrayList<Object>();
        for (Map.Entry<String, String> s : cat.sections.entrySet()) {
            int typeId = Integer.parseInt(s.getKey());
            List<Object> list = new ArrayList<Object>();
            for (Course c : cat.courses) {
                if (c.sections.contains(typeId)) {
                    list.add(obj("tvid", c.tvid, "name", c.name, "picture", img("course" + c.tvid),
                            "picture_color", hex("course" + c.tvid), "discount", discount(c), "price", c.price,
                            "original_price", num(c.price), "teacher_name", c.teacher,
                            "total_eposide", String.valueOf(totalEpisodes(c)), "num_watch", String.valueOf(c.watchers),
                            "timesec_expired", typeId == 0 ? secondsLeft(c) : 0));
                }
            }
            types.add(obj("type_id", typeId, "name", s.getValue(), "list", list));
        }
        return ok("type_list", types);
    }

    @Api("user/tv/mylast")
    Object recent(Req r) {
        LinkedHashMap<String, String> h = r.user == null ? null : watched.get(r.user.phone);
        if (h == null || h.isEmpty()) {
            return ok("mycourse_info", null);
        }
        String tvid = new ArrayList<String>(h.keySet()).get(h.size() - 1);
        Course c = course(tvid);
        int index = 0;
        while (index < c.episodes.size() - 1 && !c.episodes.get(index).id.equals(h.get(tvid))) {
            index++;
        }
        Episode e = c.episodes.get(index);
        return ok("mycourse_info", obj("tvid", c.tvid, "name", c.name, "video_name", e.name,
                "video_episode", String.valueOf(index + 1), "vid", Integer.parseInt(e.id),
                "picture", img("course" + c.tvid), "picture_color", hex("course" + c.tvid), "watchtime", 0));
    }

    @Api(value = "tv2010/index/userinfo", member = true)
    Object userInfo(Req r) {
        User u = r.user;
        boolean vip = u.vipUntil > System.currentTimeMillis();
        LinkedHashMap<String, String> h = watched.get(u.phone);
        return ok("data", obj("username", u.phone, "nick", u.nick, "phone", u.phone, "sex", "0",
                "picture", img("face" + u.userid), "money", num(u.money), "card", num(u.card), "score", 0,
                "vipstate", vip ? 1 : 0, "vip_endtime", vip ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(u.vipUntil)) : "",
                "watch_time", "0", "watch_course_num", String.valueOf(h == null ? 0 : h.size()),
                "level", u.level, "level_desc", u.level_desc, "uplevel_need", u.uplevel_need));
    }

    @Api("together/index/config")
    Object config(Req r) {
        return ok("info", obj("andriod", obj("open_exercise", cat.config.open_exercise)));
    }

    @Api("advertise/tv/recommend")
    Object ad(Req r) {
        return ok("data", obj("url", img(cat.ad.picture)));
    }

    // ---- course page ----

    @Api("user/tv20150117/coursedetail20150212")
    Object courseDetail(Req r) {
        Course c = course(r.get("id"));
        if (c == null) {
            return fail("-1", "No such course");
        }
        String lastVid = "";
        LinkedHashMap<String, String> h = r.user == null ? null : watched.get(r.user.phone);
        if (h != null && h.containsKey(c.tvid)) {
            lastVid = h.get(c.tvid);
        }
        Map<String, Object> info = obj("tvid", c.tvid, "name", c.name, "picture", img("course" + c.tvid),
                "picture_color", hex("course" + c.tvid), "teacher_name", c.teacher, "introduction", c.introduction,
                "for_crowd", c.for_crowd, "total_episode", String.valueOf(totalEpisodes(c)),
                "update_episode", c.episodes.size(), "course_type", 0, "watchers", String.valueOf(c.watchers),
                "price", num(c.price), "discount", discount(c), "has_pay", hasPay(r.user, c) ? 1 : 0,
                "has_collected", r.user != null && set(favourites, r.user.phone).contains(c.tvid),
                "is_test", c.is_test, "last_watch_info", obj("vid", lastVid, "timesec", 0, "watchtime", ""));
        List<Object> videos = new ArrayList<Object>();
        for (int i = 0; i < c.episodes.size(); i++) {
            Episode e = c.episodes.get(i);
            videos.add(obj("video_id", e.id, "name", e.name, "duration", e.duration, "if_free", e.if_free,
                    "need_login", e.need_login, "learn_progress", r.user == null ? 0 : watchedSeconds(r.user.phone, e.id),
                    "is_new", e.is_new, "curr_episode", String.valueOf(i + 1)));
        }
        // Related: courses sharing a section first, then any others; the client shows three.
        List<Object> relative = new ArrayList<Object>();
        for (int pass = 0; pass < 2; pass++) {
            for (Course o : cat.courses) {
                boolean shares = !Collections.disjoint(o.sections, c.sections);
                if (o != c && shares == (pass == 0) && relative.size() < 3) {
                    relative.add(obj("tvid", o.tvid, "name", o.name, "picture", img("course" + o.tvid),
                            "picture_color", hex("course" + o.tvid), "watchers", String.valueOf(o.watchers), "score", 0));
                }
            }
        }
        return ok("data", obj("info", info, "video_list", videos, "relative", relative));
    }

    @Api("user/tv/getfreetvid")
    Object freeCourse(Req r) {
        return ok("datas", cat.free_course);
    }

    @Api(value = "collection/tv/collectcourse", member = true)
    Object addFavourite(Req r) {
        if (course(r.get("id")) == null) {
            return fail("-1", "No such course");
        }
        set(favourites, r.user.phone).add(r.get("id"));
        return ok();
    }

    @Api(value = "collection/tv/delcollectcourse", member = true)
    Object delFavourite(Req r) {
        set(favourites, r.user.phone).remove(r.get("id"));
        return ok();
    }

    // ---- login ----

    @Api("user/login/android")
    Object login(Req r) {
        User u = userByPhone(r.get("user"));
        if (u == null) {
            return fail("-1001", "This phone number is not registered");
        }
        if (!u.password.equals(r.get("pwd"))) {
            return fail("-1002", "Wrong password");
        }
        return loginReply(u);
    }

    @Api("user/login/unlogin")
    Object logout(Req r) {
        if (r.session != null) {
            sessions.remove(r.session);
        }
        return ok();
    }

    // ---- downloads ----

    @Api("user/tv20150117/download")
    Object download(Req r) {
        Reply reply = new Reply();
        reply.status = 302;
        reply.type = "text/plain";
        reply.location = baseUrl() + "files/enjoyart.apk";
        return reply;
    }

    // ---- account: register, QR and WeChat login ----

    static class Notice {
        String id, title, content, time;
        int type;
    }

    /** Issues a 6-digit code for a phone; SMS can't be had, so the code goes to the log for the user to read. */
    @Api("user/register/verifycode")
    Object verifyCode(Req r) {
        String phone = r.get("phone");
        String code = String.valueOf(100000 + random.nextInt(900000));
        verifyCodes.put(phone, code);
        System.out.println("[backend] verify code for " + phone + ": " + code);
        return ok();
    }

    @Api("user/register/checkusername")
    Object checkUsername(Req r) {
        return userByPhone(r.get("user")) == null ? ok() : fail("-1", "This phone number is already registered");
    }

    @Api("user/register/android")
    Object register(Req r) {
        String phone = r.get("username");
        String code = r.get("code");
        if (userByPhone(phone) != null) {
            return fail("-1", "This phone number is already registered");
        }
        if (code == null || !code.equals(verifyCodes.get(phone))) {
            return fail("-1003", "Wrong verify code");
        }
        verifyCodes.remove(phone);
        User u = new User();
        u.userid = String.valueOf(10001 + cat.users.size());
        u.phone = phone;
        u.password = r.get("password");
        u.nick = phone;
        u.level = 1;
        u.level_desc = "Beginner";
        cat.users.add(u);
        return loginReply(u);
    }

    /** Stands in for the WeChat login QR: redirects to a QR png for this session; the scan is a test's call. */
    @Api("user/login/addtoweixin")
    Object weixinQrcode(Req r) {
        weixinScans.put(String.valueOf(r.session), null);
        Reply reply = new Reply();
        reply.status = 302;
        reply.type = "text/plain";
        reply.location = baseUrl() + "?urlparam=user/login/weixinqrcode&state=" + r.session;
        return reply;
    }

    @Api("user/login/weixinqrcode")
    Object weixinQrcodePng(Req r) throws Exception {
        return qrPng("weixin-login:" + r.get("state"));
    }

    @Api("user/login/loginstatus")
    Object weixinStatus(Req r) {
        User u = weixinScans.get(String.valueOf(r.session));
        if (u == null) {
            return fail("-1", "Waiting for the scan");
        }
        weixinScans.remove(String.valueOf(r.session));
        return loginReply(u);
    }

    /** The login-free QR's page: the phone confirms the TV's unique id with its password. */
    @Api("peilian/index/tv")
    Object loginFreePage(Req r) {
        String id = r.get("unique_id") == null ? "" : r.get("unique_id");
        String phone = r.get("bdhb") == null ? "" : r.get("bdhb");
        String message = "";
        if (r.get("pwd") != null) {
            User u = userByPhone(phone);
            if (u != null && u.password.equals(r.get("pwd"))) {
                loginFree.put(id, u);
                return html("<p>Confirmed: the TV is logging in.</p>");
            }
            message = "Wrong phone number or password";
        }
        return html("<p>" + message + "</p><form method=\"get\" action=\"/\">"
                + "<input type=\"hidden\" name=\"urlparam\" value=\"peilian/index/tv\">"
                + "<input type=\"hidden\" name=\"unique_id\" value=\"" + id.replace("\"", "") + "\">"
                + "<p>Phone <input name=\"bdhb\" value=\"" + phone.replace("\"", "") + "\"></p>"
                + "<p>Password <input name=\"pwd\" type=\"password\"></p>"
                + "<p><input type=\"submit\" value=\"Log in the TV\"></p></form>");
    }

    @Api("user/tv20150117/getstatus")
    Object loginFreeStatus(Req r) {
        User u = loginFree.remove(r.get("unique_id"));
        return u == null ? fail("-1", "Not confirmed yet") : loginReply(u);
    }

    @Api(value = "user/tv/updateuserinfo", member = true)
    Object updateUserInfo(Req r) {
        r.user.nick = r.get("nick");
        return ok();
    }

    @Api(value = "user/tv20150117/mycourse", member = true)
    Object myCourses(Req r) {
        Set<String> tvids = new LinkedHashSet<String>(set(purchases, r.user.phone));
        if (watched.containsKey(r.user.phone)) {
            tvids.addAll(watched.get(r.user.phone).keySet());
        }
        List<Object> list = new ArrayList<Object>();
        for (String tvid : tvids) {
            Course c = course(tvid);
            list.add(obj("tvid", c.tvid, "video_name", c.name, "picture", img("course" + c.tvid),
                    "picture_color", hex("course" + c.tvid), "teacher_name", c.teacher,
                    "total_episode", String.valueOf(totalEpisodes(c))));
        }
        return ok("data", obj("total_num", list.size(), "maxpage", 1, "videolist", list));
    }

    @Api(value = "user/tv20150117/coursecollection", member = true)
    Object myFavourites(Req r) {
        List<Object> list = new ArrayList<Object>();
        for (String tvid : set(favourites, r.user.phone)) {
            Course c = course(tvid);
            list.add(obj("course_id", c.tvid, "course_name", c.name, "picture", img("course" + c.tvid),
                    "picture_color", hex("course" + c.tvid), "teacher_name", c.teacher,
                    "total_episode", String.valueOf(totalEpisodes(c))));
        }
        return ok("data", obj("total_num", list.size(), "maxpage", 1, "videolist", list));
    }

    @Api(value = "user/tv/mynotice", member = true)
    Object myNotices(Req r) {
        List<Object> list = new ArrayList<Object>();
        for (Notice n : cat.notices) {
            list.add(obj("notice_id", n.id, "notice_title", n.title, "notice_content", n.content,
                    "notice_time", n.time, "notice_type", n.type));
        }
        return ok("data", list, "total_count", list.size(), "total_pages", 1);
    }

    @Api(value = "user/tv20150117/myorder", member = true)
    Object myOrders(Req r) {
        List<Map<String, Object>> list = orders.get(r.user.phone);
        list = list == null ? new ArrayList<Map<String, Object>>() : list;
        return ok("order_list", list, "total_count", list.size(), "total_pages", 1);
    }

    private static Reply html(String body) {
        Reply r = new Reply();
        r.type = "text/html; charset=utf-8";
        r.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Reply qrPng(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Reply r = new Reply();
        r.type = "image/png";
        r.body = out.toByteArray();
        return r;
    }

    /** The code issued to a phone by user/register/verifycode, or null. */
    public synchronized String issuedCodeFor(String phone) {
        return verifyCodes.get(phone);
    }

    /** Completes the WeChat scan for the session that asked for the QR, as the given user. */
    public synchronized boolean completeWeixinScan(String session, String phone) {
        if (!weixinScans.containsKey(String.valueOf(session))) {
            return false;
        }
        weixinScans.put(String.valueOf(session), userByPhone(phone));
        return true;
    }

    /** Confirms a login-free unique id for a user, as the QR's page does. */
    public synchronized void confirmLoginFree(String uniqueId, String phone) {
        loginFree.put(uniqueId, userByPhone(phone));
    }

    // ---- player: video, exercises, barrages, watch time ----

    /** The clarities every episode is served in (keys of the app's raw/clarity). */
    private static final String[] CLARITIES = {"sd", "hd", "shd"};

    static class Exercise {
        String id, question, time;
        List<String> answer, right_answer;
    }

    static class Barrage {
        String content;
        int ts, post_id;
    }

    private final Map<String, Integer> watchSeconds = new HashMap<String, Integer>();
    private int lastPostId;

    /** The episode of any course with this id, its barrages numbered and kept from the first ask on. */
    private Episode episode(String vid) {
        for (Course c : cat.courses) {
            Episode e = episode(c, vid);
            if (e != null) {
                if (e.barrages == null) {
                    e.barrages = new ArrayList<Barrage>();
                }
                for (Barrage b : e.barrages) {
                    if (b.post_id == 0) {
                        b.post_id = ++lastPostId;
                    }
                }
                return e;
            }
        }
        return null;
    }

    private static Episode episode(Course c, String vid) {
        for (Episode e : c.episodes) {
            if (e.id.equals(vid)) {
                return e;
            }
        }
        return null;
    }

    /** The URL of an episode's video file in one clarity. */
    public String videoUrl(String tvid, String vid, String clarity) {
        return baseUrl() + "?urlparam=video/file&tvid=" + tvid + "&id=" + vid + "&clarity=" + clarity;
    }

    /** The position, in seconds, a user was last reported at in an episode (user/tv/updatewatchtime). */
    public synchronized int watchedSeconds(String phone, String vid) {
        Integer s = watchSeconds.get(phone + "/" + vid);
        return s == null ? 0 : s;
    }

    public synchronized int watchers(String tvid) {
        return course(tvid).watchers;
    }

    /** The barrages stored for an episode, as "ts:content". */
    public synchronized List<String> barrages(String vid) {
        List<String> list = new ArrayList<String>();
        for (Barrage b : episode(vid).barrages) {
            list.add(b.ts + ":" + b.content);
        }
        return list;
    }

    @Api("user/tv/video")
    Object video(Req r) {
        Course c = course(r.get("tvid"));
        Episode e = c == null ? null : episode(c, r.get("id"));
        if (e == null) {
            return fail("-1", "No such video");
        }
        if ((e.if_free == 0 || e.need_login == 1) && r.user == null) {
            return fail("-1014", "Please log in first");
        }
        if (e.if_free == 0 && !c.is_test && !c.tvid.equals(String.valueOf(cat.free_course)) && !hasPay(r.user, c)) {
            return fail("-2001", "Please buy the course first");
        }
        if (r.user != null) {
            recordWatch(r.user.phone, c.tvid, e.id);
        }
        List<Object> list = new ArrayList<Object>();
        for (String clarity : CLARITIES) {
            list.add(obj("typename", clarity, "url", videoUrl(c.tvid, e.id, clarity)));
        }
        return ok("list", list);
    }

    /** The video file a clarity URL names: a few bytes standing for the stream. */
    @Api("video/file")
    Object videoFile(Req r) {
        Reply reply = text("video " + r.get("tvid") + "/" + r.get("id") + "/" + r.get("clarity"));
        reply.type = "video/mp4";
        return reply;
    }

    @Api("video/subject/video")
    Object exercises(Req r) {
        Episode e = episode(r.get("vid"));
        if (e == null || e.exercises == null || e.exercises.isEmpty()) {
            return fail("-601", "No exercises");
        }
        List<Object> list = new ArrayList<Object>();
        for (Exercise x : e.exercises) {
            list.add(obj("id", x.id, "tvid", r.get("tvid"), "question", x.question, "answer", x.answer,
                    "right_answer", x.right_answer, "time", x.time));
        }
        return ok("list", list);
    }

    @Api("barrage/index/get")
    Object getBarrages(Req r) {
        Episode e = episode(r.get("id"));
        if (e == null) {
            return fail("-1", "No such video");
        }
        int st = Integer.parseInt(r.get("st"));
        int et = Integer.parseInt(r.get("et"));
        List<Barrage> list = new ArrayList<Barrage>();
        for (Barrage b : e.barrages) {
            if (b.ts >= st && b.ts <= et) {
                list.add(b);
            }
        }
        return ok("list", list);
    }

    @Api("barrage/index/add")
    Object addBarrage(Req r) {
        Episode e = episode(r.get("id"));
        if (e == null) {
            return fail("-1", "No such video");
        }
        Barrage b = new Barrage();
        b.content = r.get("content");
        b.ts = Integer.parseInt(r.get("ts"));
        b.post_id = ++lastPostId;
        e.barrages.add(b);
        return ok();
    }

    @Api("user/tv/updatewatchtime")
    Object updateWatchTime(Req r) {
        if (r.user != null) {
            String key = r.user.phone + "/" + r.get("id");
            watchSeconds.put(key, Integer.parseInt(r.get("time")));
            recordWatch(r.user.phone, r.get("tvid"), r.get("id"));
        }
        return ok();
    }

    @Api("user/tv/addwatcher")
    Object addWatcher(Req r) {
        Course c = course(r.get("id"));
        if (c == null) {
            return fail("-1", "No such course");
        }
        c.watchers++;
        return ok();
    }

    // ---- payments: orders, cards, recharge, VIP ----

    /** An order for a course, a recharge or a VIP package; status "1" awaits payment, "4" is paid. */
    static class Order {
        String id, kind, tvid, vipId, created;
        User user;
        double price, paycash;
        String status = "1";
        /** The order's row in the myorder list (account section), for course orders. */
        Map<String, Object> row;
    }

    static class Card {
        String password;
        double amount;
        boolean used;
    }

    private final Map<String, Order> payOrders = new LinkedHashMap<String, Order>();
    private final Map<String, Card> cards = new HashMap<String, Card>();
    private int lastOrderId = 50000;

    /** Marks an order paid, as the payment provider's notice would, and does the bookkeeping. */
    public synchronized void markPaid(int orderId) {
        settle(payOrders.get(String.valueOf(orderId)));
    }

    /** The id of the user's newest order, or 0 when there is none. */
    public synchronized int lastOrder(String phone) {
        int id = 0;
        for (Order o : payOrders.values()) {
            if (o.user.phone.equals(phone)) {
                id = Integer.parseInt(o.id);
            }
        }
        return id;
    }

    /** Issues a prepaid card that act/card/activation then accepts once. */
    public synchronized void issueCard(String number, String password, double amount) {
        Card c = new Card();
        c.password = password;
        c.amount = amount;
        cards.put(number, c);
    }

    private Order newOrder(User u, String kind, double price) {
        Order o = new Order();
        o.id = String.valueOf(++lastOrderId);
        o.kind = kind;
        o.user = u;
        o.price = price;
        o.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        payOrders.put(o.id, o);
        return o;
    }

    /** A course order also shows in the user's myorder list, newest first. */
    private Order newCourseOrder(User u, Course c) {
        Order o = newOrder(u, "course", c.price * Integer.parseInt(discount(c)) / 100);
        o.tvid = c.tvid;
        o.row = obj("order_id", o.id, "order_creatime", o.created, "order_price", num(o.price), "order_goodsnum", 1,
                "order_status", "Awaiting payment", "order_statuscode", o.status, "picture", img("course" + c.tvid),
                "tvname", c.name, "tvid", c.tvid, "goods_name", c.name, "goods_desc", "", "goods_type", 0, "course_url", "");
        List<Map<String, Object>> list = orders.get(u.phone);
        if (list == null) {
            list = new ArrayList<Map<String, Object>>();
            orders.put(u.phone, list);
        }
        list.add(0, o.row);
        return o;
    }

    private void settle(Order o) {
        if (o.status.equals("4")) {
            return;
        }
        o.status = "4";
        if (o.kind.equals("course")) {
            o.user.money -= o.paycash;
            set(purchases, o.user.phone).add(o.tvid);
            o.row.put("order_status", "Paid");
            o.row.put("order_statuscode", o.status);
        } else if (o.kind.equals("recharge")) {
            o.user.money += o.price;
        } else if (o.kind.equals("vip")) {
            long from = Math.max(System.currentTimeMillis(), o.user.vipUntil);
            o.user.vipUntil = from + vip(o.vipId).days * 86400000L;
        }
    }

    private Vip vip(String id) {
        for (Vip v : cat.vip.list) {
            if (v.ID.equals(id)) {
                return v;
            }
        }
        return null;
    }

    private Order ownOrder(Req r) {
        Order o = payOrders.get(r.get("id"));
        return o != null && o.user == r.user ? o : null;
    }

    /** Takes the balance part of a course payment; an order the balance covers is paid from it at once. */
    private Object payCourse(Req r, Order o) {
        double paycash = r.get("paycash") == null ? 0 : Double.parseDouble(r.get("paycash"));
        if (paycash > r.user.money) {
            return fail("-1", "Your balance is too low");
        }
        o.paycash = Math.min(paycash, o.price);
        if (o.price == 0 || o.paycash >= o.price) {
            settle(o);
        }
        return ok("data", obj("qrcode", img("qr-" + (r.get("type") == null ? "alipay-" : "wxpay-") + o.id),
                "order_id", Integer.parseInt(o.id)));
    }

    private static Map<String, Object> orderState(String status) {
        return ok("data", obj("order_status", status,
                "order_desc", status.equals("4") ? "The order has been paid" : "Awaiting payment"));
    }

    @Api(value = "pay/tv/addorder", member = true)
    Object addOrder(Req r) {
        Course c = course(r.get("id"));
        if (c == null) {
            return fail("-1", "No such course");
        }
        Order o = newCourseOrder(r.user, c);
        return payCourse(r, o);
    }

    @Api(value = "pay/tv/payorder", member = true)
    Object repayOrder(Req r) {
        Order o = ownOrder(r);
        if (o == null || o.status.equals("4")) {
            return fail("-1", "No unpaid order with this number");
        }
        return payCourse(r, o);
    }

    /** Also answers for the orders paid through a channel (Dangbei), which the channels section keeps. */
    @Api(value = "pay/tv/checkorderresult", member = true)
    Object checkOrder(Req r) {
        Order o = ownOrder(r);
        String channel = channelOrderStatus(r.get("id"));
        if (o == null && channel != null) {
            return orderState(channel);
        }
        return o == null ? fail("-1", "No such order") : orderState(o.status);
    }

    @Api(value = "pay/tv/tvaddrechangeorder", member = true)
    Object rechargeOrder(Req r) {
        Order o = newOrder(r.user, "recharge", Integer.parseInt(r.get("cash")));
        return ok("data", obj("qrcode", img("qr-" + (r.get("type") == null ? "alipay-" : "wxpay-") + o.id),
                "order_id", Integer.parseInt(o.id)));
    }

    @Api(value = "pay/card/addorder", member = true)
    Object addCardOrder(Req r) {
        Course c = course(r.get("id"));
        if (c == null) {
            return fail("-1", "No such course");
        }
        Order o = newCourseOrder(r.user, c);
        return ok("orderinfo", obj("order_id", o.id, "tvid", c.tvid, "price", num(o.price),
                "buyer_id", r.user.userid, "goods_id", c.tvid, "comefrom", "tv", "quantity", 1));
    }

    @Api(value = "pay/card/payorder", member = true)
    Object payCardOrder(Req r) {
        Order o = ownOrder(r);
        if (o == null || o.status.equals("4")) {
            return fail("-1", "No unpaid order with this number");
        }
        if (r.user.card < o.price) {
            return fail("-1", "Your card balance is too low");
        }
        r.user.card -= o.price;
        settle(o);
        return ok("paymoney", o.price);
    }

    @Api(value = "act/card/activation", member = true)
    Object activateCard(Req r) {
        Card c = cards.get(r.get("id"));
        if (c == null || !c.password.equals(r.get("pwd"))) {
            return fail("-1", "Wrong card number or password");
        }
        if (c.used) {
            return fail("-1", "This card has already been used");
        }
        c.used = true;
        r.user.card += c.amount;
        return ok("data", obj("money", String.valueOf((int) c.amount)));
    }

    @Api("tv2010/index/getviplist")
    Object vipList(Req r) {
        List<Object> list = new ArrayList<Object>();
        for (Vip v : cat.vip.list) {
            list.add(obj("ID", v.ID, "title", v.title, "price", v.price, "desc", v.days + " days", "discount", "100"));
        }
        return ok("list", list, "pic", img(cat.vip.pic), "is_activation", false, "activation", "", "protocol", "");
    }

    @Api(value = "tv2010/index/addorder", member = true)
    Object addVipOrder(Req r) {
        Vip v = vip(r.get("id"));
        if (v == null) {
            return fail("-1", "No such VIP package");
        }
        Order o = newOrder(r.user, "vip", Double.parseDouble(v.price));
        o.vipId = v.ID;
        return ok("datas", obj("qrcode", img("qr-" + (r.get("type") == null ? "alipay-" : "wxpay-") + o.id),
                "order_id", Integer.parseInt(o.id)));
    }

    @Api("tv2010/index/checkorderresult")
    Object checkVipOrder(Req r) {
        Order o = payOrders.get(r.get("id"));
        return o == null ? fail("-1", "No such order") : orderState(o.status);
    }

    // ---- channels: Dangbei, Yunguan ----

    /** An order paid through a channel's own billing: a course, or a VIP package when tvid is null. */
    static class ChannelOrder {
        String id, tvid, vipId;
        User user;
        boolean paid;
    }

    private static final String YUNGUAN_SECRET = "YOUR_SECRET_KEY";
    private final Map<String, ChannelOrder> channelOrders = new LinkedHashMap<String, ChannelOrder>();
    private final Map<String, User> yunguanUsers = new HashMap<String, User>();
    private int nextChannelOrder = 70001;
    private StoreServer store;

    /** The TV store the Yunguan payments are checked with. */
    public synchronized void useStore(StoreServer store) {
        this.store = store;
    }

    /** The store's goods id of a course (act/yunguan/goods). */
    public static int yunguanGoodsId(String tvid) {
        return 800000 + Integer.parseInt(tvid);
    }

    /** The store goods of the priced courses: goods id -> course name, to start the StoreServer with. */
    public synchronized Map<Integer, String> yunguanGoods() {
        Map<Integer, String> goods = new LinkedHashMap<Integer, String>();
        for (Course c : cat.courses) {
            if (c.price > 0) {
                goods.put(yunguanGoodsId(c.tvid), c.name);
            }
        }
        return goods;
    }

    /** Dangbei's server reports an order paid: the course or VIP it stands for is granted. */
    public synchronized void dangbeiNotify(String orderId) {
        ChannelOrder o = channelOrders.get(orderId);
        if (o != null) {
            payChannelOrder(o);
        } else {
            // An order of the orders list repaid through Dangbei, which bills its whole price.
            Order order = payOrders.get(orderId);
            order.paycash = 0;
            settle(order);
        }
    }

    /** "4" for a paid channel order, "1" for an unpaid one, null when there is none (pay/tv/checkorderresult). */
    public synchronized String channelOrderStatus(String orderId) {
        ChannelOrder o = channelOrders.get(orderId);
        return o == null ? null : o.paid ? "4" : "1";
    }

    private ChannelOrder newChannelOrder(User u, String tvid, String vipId) {
        ChannelOrder o = new ChannelOrder();
        o.id = String.valueOf(nextChannelOrder++);
        o.user = u;
        o.tvid = tvid;
        o.vipId = vipId;
        channelOrders.put(o.id, o);
        return o;
    }

    private void payChannelOrder(ChannelOrder o) {
        o.paid = true;
        if (o.tvid != null) {
            set(purchases, o.user.phone).add(o.tvid);
        } else {
            // A VIP package adds its days from today or from the end of the running VIP time.
            long now = System.currentTimeMillis();
            o.user.vipUntil = Math.max(now, o.user.vipUntil) + vip(o.vipId).days * 86400000L;
        }
    }

    /** course_id is a course tvid, an unpaid order id (repay, of the orders list too) or a VIP package id. */
    @Api(value = "cooperate/dangbei/addorder", member = true)
    Object dangbeiAddOrder(Req r) {
        String id = r.get("course_id");
        if (id == null || id.equals("")) {
            return fail("-1", "No such goods");
        }
        Order order = payOrders.get(id);
        if (order != null && order.user == r.user && !order.status.equals("4")) {
            return ok("data", obj("goods_id", order.tvid != null ? "course" + order.tvid : "vip" + order.vipId,
                    "order_id", order.id, "course_id", id));
        }
        ChannelOrder o = channelOrders.get(id);
        if (o == null || o.paid || o.user != r.user) {
            if (course(id) == null && vip(id) == null) {
                return fail("-1", "No such goods");
            }
            o = course(id) != null ? newChannelOrder(r.user, id, null) : newChannelOrder(r.user, null, id);
        }
        String goodsId = o.tvid != null ? "course" + o.tvid : "vip" + o.vipId;
        return ok("data", obj("goods_id", goodsId, "order_id", o.id, "course_id", id));
    }

    @Api("act/yunguan/goods")
    Object yunguanGoods(Req r) {
        Course c = course(r.get("tvid"));
        if (c == null || c.price <= 0) {
            return fail("-1", "No such goods");
        }
        return ok("info", obj("tvid", c.tvid, "goods_id", String.valueOf(yunguanGoodsId(c.tvid))));
    }

    /** param: {"pay_info":{goods_id, customer, orderid, receipt, id, status}}; the store must confirm the payment. */
    @Api(value = "pay/tv/addorderforyunguan", member = true)
    Object yunguanAddOrder(Req r) {
        Course c = course(r.get("id"));
        Map<?, ?> info = (Map<?, ?>) GSON.fromJson(r.get("param"), Map.class).get("pay_info");
        if (c == null || info == null) {
            return fail("-1", "Bad order");
        }
        if (store == null || !store.isPaid((String) info.get("orderid"), (String) info.get("receipt"), yunguanGoodsId(c.tvid))) {
            return fail("-2", "The store has no payment for this order");
        }
        ChannelOrder o = newChannelOrder(r.user, c.tvid, null);
        payChannelOrder(o);
        return ok("data", obj("qrcode", "", "order_id", Integer.parseInt(o.id)));
    }

    /** The Yunguan sign-in: sign = md5("openid=..&timestamp=..&secret_key=.."); the open id keeps its user. */
    @Api("act/yunguan/adduser")
    Object yunguanAddUser(Req r) throws Exception {
        String openid = r.get("openid");
        String expected = md5("openid=" + openid + "&timestamp=" + r.get("timestamp") + "&secret_key=" + YUNGUAN_SECRET);
        if (openid == null || openid.equals("") || !expected.equals(r.get("sign"))) {
            return fail("-1", "Sign error");
        }
        User u = yunguanUsers.get(openid);
        if (u == null) {
            u = new User();
            u.userid = String.valueOf(30001 + yunguanUsers.size());
            String phone = r.get("phone");
            u.phone = phone == null || phone.equals("") ? openid : phone;
            String nick = r.get("nick");
            u.nick = nick == null || nick.equals("") ? u.phone : nick;
            u.level = 1;
            u.level_desc = "Beginner";
            yunguanUsers.put(openid, u);
        }
        return loginReply(u);
    }

    private static String md5(String s) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (byte x : d) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }
}
