/*
 * Serves every request from one handler: query and form fields go into one map, any other body is
 * parsed as JSON, and the reply object goes back as JSON, with a Refusal sent under its own HTTP
 * code and any other runtime failure under 400. Some failures, such as a wrong password, instead
 * come back as code 200 with a non-empty error. All calls share the accounts, the registered
 * devices and one counter that numbers new accounts, outlets, inventories, devices, customers and
 * stock records. A device must go through app-login, create-device and assign-outlet-inventory
 * before sync-data sends the catalog.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stands in for the shop's backend server: the app's ServiceAPI calls (base + "/admin/"), the online-orders
 * API (base + "/latest/api/") and the image host (base + "/images/..."), all under one base URL on loopback,
 * which the app follows when run with -Dmelterio.backend=base (utils/AppConfig). It does their work in memory:
 * accounts with their outlets, inventories, catalog and online orders come from a JSON data file (shop.json
 * beside this file); devices, uploads and stock changes are kept as sent; e-mails go to the outbox instead of
 * being sent; images are files of a folder. The licence call (re-activate) always refuses.
 * Start: BackendServer.start(dataFile, imageFolder), or main(dataFile, imageFolder[, port]).
 */
public class BackendServer {
    private static final Gson GSON = new Gson();
    private static final String[] LISTS = {"outlets", "inventories", "categoryItems", "modifiers", "employees",
            "customers", "offers", "reportingCategories", "onlineOrders", "orders", "stock", "auditLogs", "clocks", "backups", "tokens"};
    private static final String[] ACCESS = {"sales_print", "void", "cash", "discounts", "delete", "bi", "split",
            "delete_line", "modify_line", "replenish", "orders", "override_line", "sync"};
    private static final String[] CUSTOMER = {"name", "email", "contact", "address1", "address2", "address3",
            "address4", "address5", "postcode", "other", "notes"};

    /** Base URL, no trailing slash: the value for -Dmelterio.backend. */
    public final String url;
    /** What the e-mail calls would have sent: objects with to (a list), subject and content. */
    public final List<JsonObject> outbox = new ArrayList<>();
    private final Map<Long, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<Long, JsonObject> devices = new HashMap<>();
    private final Path images;
    private long next = 1000;

    private BackendServer(Path data, Path images, int port) throws IOException {
        this.images = images;
        try (Reader r = Files.newBufferedReader(data)) {
            for (JsonElement a : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("accounts")) {
                hold(a.getAsJsonObject());
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts on a free loopback port. */
    public static BackendServer start(Path data, Path images) throws IOException {
        return new BackendServer(data, images, 0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Paths.get(args[0]), Paths.get(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("Backend stand-in running: start the app with -Dmelterio.backend=" + server.url);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] out;
        try {
            if (path.startsWith("/images/")) {
                Path file = images.resolve(path.substring(8));
                if (!Files.isRegularFile(file)) throw new Refusal(404, "No image " + path);
                out = Files.readAllBytes(file);
            } else {
                Map<String, String> q = new HashMap<>();
                // A form body (sign-in and sign-up, which carry a password) holds fields like the query's.
                boolean form = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded");
                String fields = form ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
                for (String raw : new String[]{exchange.getRequestURI().getRawQuery(), fields}) {
                    if (raw == null || raw.isEmpty()) continue;
                    for (String pair : raw.split("&")) {
                        String[] kv = pair.split("=", 2);
                        q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                    }
                }
                JsonElement body = form ? JsonNull.INSTANCE : JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                Object reply = path.startsWith("/latest/api/")
                        ? online(path.substring(12).split("/"), body.getAsJsonObject())
                        : admin(path.replaceFirst("^/admin/", ""), q, body);
                out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            code = e instanceof Refusal ? ((Refusal) e).code : 400;
            out = GSON.toJson(obj("error", e instanceof Refusal ? e.getMessage() : e.toString())).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(out);
        }
    }

    private Object admin(String op, Map<String, String> q, JsonElement b) {
        switch (op) {
            // accounts and devices
            case "sign-up": {
                if (login(q.get("email"), null) != null) return obj("error", q.get("email") + " already has an account");
                String pin = String.format("%04d", new Random().nextInt(10000));
                JsonObject a = obj("id", next++, "email", q.get("email"), "password", q.get("password"), "name", q.get("email"), "pin", pin,
                        "outlets", list(obj("id", next++, "name", q.get("email"), "receiptHeader", "", "receiptFooter", "", "receiptLogo", "", "macAds", new JsonArray())),
                        "inventories", list(obj("id", next++, "name", q.get("email"))));
                hold(a);
                return mail(List.of(q.get("email")), "Welcome", new JsonPrimitive("Your owner PIN is " + pin));
            }
            case "app-login": {
                JsonObject a = login(q.get("email"), q.get("password"));
                if (a == null) return obj("error", "Wrong e-mail or password");
                String token = UUID.randomUUID().toString();
                a.getAsJsonArray("tokens").add(token);
                return obj("accountid", a.get("id"), "name", a.get("name"), "pin", a.get("pin"), "token", token);
            }
            case "forgot-pass":
                if (login(q.get("email"), null) == null) return obj("error", "No account for " + q.get("email"));
                return mail(List.of(q.get("email")), "Password reset", new JsonPrimitive("Reset code " + UUID.randomUUID()));
            case "create-device": {
                JsonObject a = account(q.get("account_id"));
                if (!a.get("email").getAsString().equals(q.get("email")) || !a.getAsJsonArray("tokens").contains(new JsonPrimitive(q.get("token")))) {
                    throw new Refusal(401, "Sign in to account " + q.get("account_id") + " first");
                }
                JsonObject d = obj("uid", next++, "accountid", a.get("id"), "token", q.get("token"));
                devices.put(d.get("uid").getAsLong(), d);
                return obj("uid", d.get("uid"));
            }
            case "unregister-device":
                devices.remove(device(q.get("uid"), q.get("account_id"), q.get("token")).get("uid").getAsLong());
                return obj("msg", "Device " + q.get("uid") + " unregistered");
            case "update-fcm-token":
                device(q.get("uid"), q.get("account_id"), q.get("token")).addProperty("regID", q.get("regID"));
                return obj("msg", "Push token saved for device " + q.get("uid"));
            case "re-activate":
                return obj("error", "No active subscription for " + account(q.get("accountid")).get("email").getAsString());

            // catalog
            case "sync-data":
                return sync(account(q.get("accountid")), device(q.get("did"), q.get("accountid"), q.get("token")));
            case "assign-outlet-inventory": {
                JsonObject a = account(q.get("account_id")), d = device(q.get("did"), q.get("account_id"), q.get("token"));
                JsonObject outlet = get(a, "outlets", "id", q.get("outlet_id"));
                d.add("outlet", outlet);
                d.add("inventory", get(a, "inventories", "id", q.get("inventory_id")));
                d.addProperty("deviceName", q.get("device_name"));
                return obj("msg", q.get("device_name") + " assigned to " + outlet.get("name").getAsString());
            }

            // uploads
            case "order-synchronisation":
            case "order-delete-synchronisation": {
                JsonArray held = account(q.get("accountid")).getAsJsonArray("orders"), ids = new JsonArray();
                for (JsonElement e : b.getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    held.asList().removeIf(h -> h.getAsJsonObject().get("did").equals(o.get("did")) && h.getAsJsonObject().get("ref").equals(o.get("ref")));
                    if (op.equals("order-synchronisation")) {
                        o.addProperty("status", 1);
                        o.addProperty("sent", 1);
                        held.add(o);
                    }
                    ids.add(o.get("liteID"));
                }
                return ids;
            }
            case "get-closed-orders": {
                JsonArray r = new JsonArray();
                for (JsonElement o : account(q.get("accountid")).getAsJsonArray("orders")) {
                    if (o.getAsJsonObject().get("did").getAsString().equals(q.get("did"))) r.add(o);
                }
                return r;
            }
            case "customer-sync": {
                JsonObject a = account(q.get("accountid"));
                JsonObject c = find(a.getAsJsonArray("customers"), "id", q.get("id"));
                if (c == null) a.getAsJsonArray("customers").add(c = obj("id", next++, "sent", 1));
                for (String k : CUSTOMER) c.addProperty(k, q.get(k));
                return obj("id", c.get("id"));
            }
            case "get-customers":
                return account(q.get("accountid")).get("customers");
            case "delete-customer-record": {
                JsonObject a = account(q.get("accountid"));
                a.getAsJsonArray("customers").remove(get(a, "customers", "id", q.get("customerid")));
                return obj("msg", "Customer " + q.get("customerid") + " deleted");
            }
            case "stocktake-sync":
            case "returns-sync": {
                JsonObject s = b.getAsJsonObject(), a = account(s.get("fldAccountID").getAsString());
                boolean stocktake = op.equals("stocktake-sync");
                for (JsonElement e : s.getAsJsonArray(stocktake ? "stocktakes" : "returnSyncs")) {
                    JsonObject line = e.getAsJsonObject(), item = item(a, line.get("fldItemID").getAsString());
                    item.addProperty("qoh", stocktake ? line.get("fldCounted").getAsDouble() : item.get("qoh").getAsDouble() - line.get("fldQty").getAsDouble());
                }
                s.addProperty("id", next++);
                a.getAsJsonArray("stock").add(s);
                if (s.has("emails")) {
                    List<String> to = s.getAsJsonArray("emails").asList().stream().map(JsonElement::getAsString).filter(m -> !m.isEmpty()).toList();
                    if (!to.isEmpty()) mail(to, s.get("fldName").getAsString(), s);
                }
                return obj("mysql_stock_id", s.get("id"));
            }
            case "sync-inventory": {
                JsonObject a = account(q.get("accountid")), d = device(q.get("did"), q.get("accountid"), null);
                if (!d.has("inventory")) return obj("error", "No inventory is assigned to device " + q.get("did"));
                return obj("error", "", "items", items(a));
            }
            case "get-trackable-items": {
                JsonObject a = account(q.get("accountid"));
                if (!q.get("itemid").equals("0")) return list(item(a, q.get("itemid")));
                JsonArray r = new JsonArray();
                for (JsonElement i : get(a, "categoryItems", "id", q.get("categoryid")).getAsJsonArray("items")) {
                    if (new JsonPrimitive(1).equals(i.getAsJsonObject().get("tracked"))) r.add(i);
                }
                return r;
            }
            case "update-stock-op": {
                JsonObject a = account(q.get("accountid"));
                JsonArray ids = new JsonArray();
                for (JsonElement e : b.getAsJsonArray()) {
                    JsonObject operation = e.getAsJsonObject(), item = item(a, operation.get("itemID").getAsString());
                    double qty = operation.get("qty").getAsDouble();
                    item.addProperty("qoh", item.get("qoh").getAsDouble() + (operation.get("deplete").getAsInt() == 1 ? -qty : qty));
                    ids.add(operation.get("liteID"));
                }
                return ids;
            }
            case "audit-logs": {
                JsonArray held = account(q.get("accountid")).getAsJsonArray("auditLogs"), ids = new JsonArray();
                for (JsonElement e : b.getAsJsonArray()) {
                    e.getAsJsonObject().addProperty("did", q.get("did"));
                    held.add(e);
                    ids.add(e.getAsJsonObject().get("id"));
                }
                return ids;
            }
            case "clock-sync": {
                JsonArray held = account(q.get("id")).getAsJsonArray("clocks");
                JsonObject c = null;
                for (JsonElement e : held) {
                    JsonObject h = e.getAsJsonObject();
                    if (h.get("user_id").getAsString().equals(q.get("user_id")) && h.get("in").getAsString().equals(q.get("in"))) c = h;
                }
                if (c == null) held.add(c = new JsonObject());
                q.forEach(c::addProperty);
                return c;
            }
            case "rds/backup-restore": {
                JsonObject a = account(q.get("accountid"));
                if (!a.get("email").getAsString().equals(q.get("account_email"))) return obj("error", "Wrong e-mail for account " + q.get("accountid"));
                b.getAsJsonObject().addProperty("did", q.get("did"));
                a.getAsJsonArray("backups").add(b);
                return obj("msg", "Backup of device " + q.get("did") + " saved");
            }

            // e-mails
            case "send-email-receipt-new": {
                JsonObject order = null;
                for (JsonElement o : account(q.get("accountid")).getAsJsonArray("orders")) {
                    JsonObject h = o.getAsJsonObject();
                    if (h.get("did").getAsString().equals(q.get("did")) && h.get("ref").getAsString().equals(q.get("ref"))) order = h;
                }
                if (order == null) return obj("msg", "Order " + q.get("orderDisplayReference") + " has not reached the server yet");
                return mail(List.of(q.get("email")), "Receipt #" + q.get("orderDisplayReference"), order);
            }
            case "send-eod-email": {
                account(q.get("accountid"));
                JsonObject report = GSON.toJsonTree(q).getAsJsonObject();
                report.add("reportingCategoryValues", b);
                return mail(List.of(q.get("email")), "End of day " + q.get("date") + " " + q.get("register_name"), report);
            }
            case "replenish-email": {
                JsonObject s = get(account(q.get("fldAccountID")), "stock", "id", q.get("fldStockID"));
                return mail(b.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList(), s.get("fldName").getAsString(), s);
            }
            default:
                throw new Refusal(404, "No such call: " + op);
        }
    }

    /** The orders-api: p is {call, merchant token}, b carries the order id (and slot, txn). */
    private Object online(String[] p, JsonObject b) {
        if (!List.of("order-settlement", "order-cash-settle", "order-void", "order-cash-void").contains(p[0])) throw new Refusal(404, "No such call: " + p[0]);
        JsonObject a = accounts.values().stream().filter(x -> x.get("onlineToken").getAsString().equals(p[1])).findFirst()
                .orElseThrow(() -> new Refusal(401, "Unknown merchant token"));
        JsonObject o = get(a, "onlineOrders", "orderID", b.get("id").getAsString());
        String id = b.get("id").getAsString(), payment = o.get("payment").getAsString();
        if (o.get("status").getAsInt() != 1) throw new Refusal(409, "Order " + id + " is already " + (o.get("status").getAsInt() == 2 ? "accepted" : "rejected"));
        if (p[0].contains("cash") == payment.equals("Card")) throw new Refusal(400, "Order " + id + " is paid by " + payment);
        if (p[0].equals("order-settlement") && !o.get("txtID").equals(b.get("txn"))) throw new Refusal(400, "Transaction " + b.get("txn") + " is not order " + id + "'s");
        boolean accept = !p[0].endsWith("void");
        o.addProperty("status", accept ? 2 : -1);
        if (b.has("slot")) o.add("slot", b.get("slot"));
        return obj("msg", "Order " + id + (accept ? " accepted" : " rejected"));
    }

    /** The sync-data reply: the outlet's settings with the account's catalog, or an error with the outlets and inventories to choose from. */
    private JsonObject sync(JsonObject a, JsonObject d) {
        JsonObject r, outlet = d.getAsJsonObject("outlet");
        if (outlet == null) {
            r = obj("error", "Choose an outlet and an inventory for this device", "outlets", a.get("outlets"), "inventories", a.get("inventories"));
        } else {
            r = outlet.deepCopy();
            r.add("outletID", outlet.get("id"));
            r.add("outletName", outlet.get("name"));
            r.add("inventoryName", d.getAsJsonObject("inventory").get("name"));
            r.addProperty("error", "");
            r.add("accountEmail", a.get("email"));
            for (String k : new String[]{"categoryItems", "modifiers", "customers", "offers", "reportingCategories", "onlineToken", "status", "lite", "pointsRate"}) {
                if (a.has(k)) r.add(k, a.get(k));
            }
            r.add("employees", employees(a));
        }
        r.add("token", d.get("token"));
        r.add("deviceName", d.get("deviceName"));
        return r;
    }

    /** The account owner as employee 2 with every access, then the staff. */
    private static JsonArray employees(JsonObject a) {
        JsonObject owner = obj("id", 2, "name", a.get("name"), "email", a.get("email"), "pin", a.get("pin"));
        for (String k : ACCESS) owner.addProperty("access_" + k, 1);
        JsonArray r = list(owner);
        r.addAll(a.getAsJsonArray("employees"));
        return r;
    }

    private JsonObject mail(List<String> to, String subject, JsonElement content) {
        outbox.add(obj("to", to, "subject", subject, "content", content));
        return obj("msg", subject + ": e-mail sent to " + String.join(", ", to));
    }

    private void hold(JsonObject a) {
        for (String k : LISTS) {
            if (!a.has(k)) a.add(k, new JsonArray());
        }
        a.addProperty("onlineToken", UUID.randomUUID().toString());
        accounts.put(a.get("id").getAsLong(), a);
    }

    private JsonObject login(String email, String password) {
        for (JsonObject a : accounts.values()) {
            if (a.get("email").getAsString().equals(email) && (password == null || a.get("password").getAsString().equals(password))) return a;
        }
        return null;
    }

    /** An account as held, with what reached it. */
    public JsonObject account(String id) {
        JsonObject a = accounts.get(Long.parseLong(id));
        if (a == null) throw new Refusal(404, "No account " + id);
        return a;
    }

    private JsonObject device(String uid, String accountId, String token) {
        JsonObject d = devices.get(Long.parseLong(uid));
        if (d == null || !d.get("accountid").getAsString().equals(accountId) || token != null && !d.get("token").getAsString().equals(token)) {
            throw new Refusal(401, "Device " + uid + " is not registered to account " + accountId + " with this token");
        }
        return d;
    }

    private static List<JsonObject> items(JsonObject a) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement c : a.getAsJsonArray("categoryItems")) {
            for (JsonElement i : c.getAsJsonObject().getAsJsonArray("items")) r.add(i.getAsJsonObject());
        }
        return r;
    }

    private static JsonObject item(JsonObject a, String id) {
        for (JsonObject i : items(a)) {
            if (i.get("id").getAsString().equals(id)) return i;
        }
        throw new Refusal(404, "No item " + id);
    }

    private static JsonObject find(JsonArray list, String key, String id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get(key).getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject get(JsonObject a, String list, String key, String id) {
        JsonObject found = find(a.getAsJsonArray(list), key, id);
        if (found == null) throw new Refusal(404, "No " + list + " entry " + id);
        return found;
    }

    private static JsonArray list(JsonElement... elements) {
        JsonArray r = new JsonArray();
        for (JsonElement e : elements) r.add(e);
        return r;
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    /** A refused call: answered with this HTTP code and {"error": message}. */
    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
