// Stand-in for the TV store's server behind the store kit in com.jalroria.aios (the addresses in
// utils.GlobalGetUrl): registers boxes, checks store accounts, lists goods, opens orders and reports
// their payment, with its state held in memory. Billing: an order stays unpaid ("fail") unless a
// test's own call to setPaid marks it paid. Replies to a registered box are DES-coded with the key
// the box registered (its GUID), as the kit's TF_ENCODE: DES reply header says.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each request's JSON body is handled under the server's own lock. /box/login registers any guid
 * of at least 8 characters under a new id, and every other path needs a registered TF_BOX_ID
 * header, or else it gets an uncoded 401 envelope. Store accounts exist only through addAccount,
 * and one counter numbers boxes, customers and orders alike. getOid refuses a new order (703)
 * while the same account has one for those goods that is paid or finished. notifyFinish finds a
 * paid order by its receipt and marks it finished, and any exception while handling gives a 500
 * reply.
 */
public class StoreServer implements HttpHandler {

    static class Account {
        String openID, token;
        long customer;
    }

    static class Order {
        long id;
        String oid, appPackage, deviceId, receipt;
        int goodsId;
        Account account;
        String status = "fail";
    }

    private static final Gson GSON = new Gson();

    private final String appPackage;
    private final Map<Integer, String> goods;
    private final Map<String, String> boxes = new HashMap<String, String>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private long nextId = 1;
    private HttpServer server;
    private ExecutorService executor;

    private StoreServer(String appPackage, Map<Integer, String> goods) {
        this.appPackage = appPackage;
        this.goods = goods;
    }

    /** Serves the goods (goods_id -> name) of one app package at 127.0.0.1:port (0: any free port). */
    public static StoreServer start(int port, String appPackage, Map<Integer, String> goods) throws IOException {
        StoreServer s = new StoreServer(appPackage, goods);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    /** The base address for GlobalGetUrl (system property aios.base.url), ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- Java API for tests ----

    /** Opens a store account that signs in with this openID and token. */
    public synchronized void addAccount(String openID, String token) {
        Account a = new Account();
        a.openID = openID;
        a.token = token;
        a.customer = nextId++;
        accounts.put(openID, a);
    }

    /** Marks an order paid, as the store's billing would once the customer paid it. */
    public synchronized void setPaid(String oid) {
        Order o = orders.get(oid);
        o.status = "pay";
        o.receipt = "R" + o.oid;
    }

    /** The status of an order: "fail" (unpaid), "pay" or "finish"; null if there is none. */
    public synchronized String orderStatus(String oid) {
        Order o = orders.get(oid);
        return o == null ? null : o.status;
    }

    /** The app backend's check of a payment the app reports: the order is paid for these goods. */
    public synchronized boolean isPaid(String oid, String receipt, int goodsId) {
        Order o = orders.get(oid);
        return o != null && o.goodsId == goodsId && o.receipt != null && o.receipt.equals(receipt)
                && ("pay".equals(o.status) || "finish".equals(o.status));
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String box = ex.getRequestHeaders().getFirst("TF_BOX_ID");
        String reply;
        String key = null;
        int code = 200;
        try {
            JsonObject req = GSON.fromJson(read(ex.getRequestBody()), JsonObject.class);
            synchronized (this) {
                if (path.equals("/box/login")) {
                    reply = boxLogin(req);
                } else if (box == null || !boxes.containsKey(box)) {
                    reply = GSON.toJson(envelope(401, "unknown box", null));
                } else {
                    key = boxes.get(box);
                    reply = GSON.toJson(api(path, req, box));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = "";
            code = 500;
        }
        System.out.println("[store] POST " + path + " -> " + code);
        byte[] body;
        try {
            body = (key == null ? reply : des(key, reply)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("TF_ENCODE", key == null ? "NONE" : "DES");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }

    /** DES (ECB, PKCS5) with the first 8 bytes of the key, then Base64, as the kit's Base64DES decodes. */
    private static String des(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 8, "DES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, Object> envelope(int status, String msg, Object body) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("status", status);
        m.put("msg", msg);
        if (body != null) {
            m.put("body", body);
        }
        return m;
    }

    private String boxLogin(JsonObject req) {
        String guid = str(req, "guid");
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        if (guid == null || guid.length() < 8) {
            m.put("refer", 0);
            m.put("msg", "bad guid");
        } else {
            String id = "box" + (nextId++);
            boxes.put(id, guid);
            m.put("refer", 1);
            m.put("id", id);
            m.put("msg", "");
        }
        return GSON.toJson(m);
    }

    private Object api(String path, JsonObject req, String box) {
        if (path.equals("/goods/getGoodsInfo")) {
            return goodsInfo(req);
        }
        Account a = accounts.get(str(req, "openID"));
        if (a == null || !a.token.equals(str(req, "token"))) {
            return envelope(401, "invalid token", null);
        }
        if (!appPackage.equals(str(req, "app_package"))) {
            return envelope(404, "unknown app", null);
        }
        if (path.equals("/findHistory")) {
            List<Object> list = new ArrayList<Object>();
            for (Order o : orders.values()) {
                if (o.account == a && o.status.equals(str(req, "status"))) {
                    list.add(result(o));
                }
            }
            return envelope(200, "", list);
        } else if (path.equals("/goods/getOid")) {
            int goodsId = req.get("goods_id").getAsInt();
            if (!goods.containsKey(goodsId)) {
                return envelope(404, "unknown goods", null);
            }
            for (Order o : orders.values()) {
                if (o.account == a && o.goodsId == goodsId && !o.status.equals("fail")) {
                    return envelope(703, "already bought", null);
                }
            }
            Order o = new Order();
            o.id = nextId++;
            o.oid = "TF" + o.id;
            o.account = a;
            o.appPackage = appPackage;
            o.deviceId = box;
            o.goodsId = goodsId;
            orders.put(o.oid, o);
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("oid", o.oid);
            return envelope(200, "", body);
        } else if (path.equals("/getGoodsPayInfo")) {
            Order o = orders.get(str(req, "order_id"));
            if (o == null || o.account != a || o.goodsId != req.get("goods_id").getAsInt()) {
                return envelope(708, "no such order", null);
            }
            return envelope(200, "", result(o));
        } else if (path.equals("/notifyFinish")) {
            for (Order o : orders.values()) {
                if (o.account == a && o.receipt != null && o.receipt.equals(str(req, "receipt")) && o.status.equals("pay")) {
                    o.status = "finish";
                    return envelope(200, "finished", null);
                }
            }
            return envelope(705, "no paid order with this receipt", null);
        }
        return envelope(404, "unknown request", null);
    }

    private Object goodsInfo(JsonObject req) {
        List<Object> list = new ArrayList<Object>();
        if (appPackage.equals(str(req, "app_package"))) {
            JsonArray ids = req.getAsJsonArray("goods_id");
            for (JsonElement e : ids) {
                String name = goods.get(e.getAsInt());
                if (name != null) {
                    Map<String, Object> p = new LinkedHashMap<String, Object>();
                    p.put("goods_id", e.getAsInt());
                    p.put("goods_name", name);
                    p.put("app_package", appPackage);
                    p.put("status", "online");
                    list.add(p);
                }
            }
        }
        return envelope(200, "", list);
    }

    private static Map<String, Object> result(Order o) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("customer_name", o.account.openID);
        m.put("id", o.id);
        m.put("device_id", o.deviceId);
        m.put("orderid", o.oid);
        m.put("customer", o.account.customer);
        m.put("status", o.status);
        m.put("goods_id", o.goodsId);
        if (o.receipt != null) {
            m.put("receipt", o.receipt);
        }
        return m;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
