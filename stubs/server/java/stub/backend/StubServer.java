// Stand-in for the app's backend (not part of the app), written from the client's callers.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import ru.lorlalor.core.network.requst.pojo.*;
import stub.backend.StubState.Card;
import stub.backend.StubState.CardBinding;
import stub.backend.StubState.Coupon;
import stub.backend.StubState.GatewayCharge;
import stub.backend.StubState.HeartbeatRecord;
import stub.backend.StubState.HistoryEntry;
import stub.backend.StubState.Order;
import stub.backend.StubState.Payment;
import stub.backend.StubState.Purchase;
import stub.backend.StubState.Rating;
import stub.backend.StubState.User;
import stub.backend.StubState.Wallet;

import static ru.lorlalor.core.network.requst.HttpStatusLorlalor.*;

/**
 * Stand-in for the app's backend (not part of the app), written from its callers: RequestFactory,
 * Constants and the screens that read each answer. It answers the 30 requests under
 * /api/mobile/v2 from its own in-memory {@link StubState}, checks AppKey and ClientSignature, and
 * serves the FAQ and agreement pages, the stand-in bank page of card binding, the organisations'
 * small sites, placeholder images and uploaded photos, all under the address it is reached at (the
 * Host header). Answers pass through the app's pojo classes, so their keys are the client's.
 * Refusals are HTTP 500 with {message, code}.
 * <p>
 * Start: {@code java stub.backend.StubServer [port [dataFile]]} (or -Dport, -Dstub.data); it
 * listens on 127.0.0.1, port 8099 by default, with stubs/server/data.json. Tests in one JVM use
 * {@link #start(int)}, {@link #stop()}, {@link #state()} and the helpers below.
 */
public class StubServer {
    public static final String APP_KEY = "lorlalor-dev-app-key";
    public static final String CARD_CODE = CampaignPaymentLimit.PAYMENT_LIMIT_TYPE_CARD;
    public static final String BONUS_CODE = CampaignPaymentLimit.PAYMENT_LIMIT_TYPE_SPASIBO;
    /** Poll states of payResult and buyingResult. */
    public static final int IN_PROGRESS = 0, DONE = 1, FAILED = 2;
    private static final String API = "/api/mobile/v2/";
    private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int RETRY_MS = 1000;
    /** Amounts come rounded up to cents by the client, so sums may differ by one cent. */
    private static final double EPS = 0.011;
    /** Second path segments that are words, not ids. */
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList("sendSms", "checkSms", "nearby",
            "campaignList", "couponList", "pay", "store", "activate", "bind", "unbind", "result"));
    /** Placeholder picture colours by the kind named in /img/{kind}/... URLs. */
    private static final Map<String, Integer> COLOURS = new HashMap<>();

    static {
        COLOURS.put("logo", 0x1E88E5);
        COLOURS.put("promo", 0xFB8C00);
        COLOURS.put("campaign", 0x43A047);
        COLOURS.put("limit", 0x8E24AA);
        COLOURS.put("avatar", 0x757575);
    }

    private final Path dataFile;
    private volatile StubState st;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> images = new HashMap<>();
    private int pollsUntilDone = 2;
    private int seq = 1000;
    private String lastBindPageUrl;

    private StubServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        st = new StubState(dataFile);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    // ---------------------------------------------------------------- start and test access

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8099);
        StubServer s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        log("listening on " + s.baseUrl() + " (SMS codes are written to this log)");
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with -Dstub.data or stubs/server/data.json. */
    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("stub.data", "stubs/server/data.json")));
    }

    public static StubServer start(int port, Path dataFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new StubServer(port, dataFile);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts again from the data file, as a new server would; for tests run one after another. */
    public void reset() throws IOException {
        st = new StubState(dataFile);
        pollsUntilDone = 2;
    }

    /** The whole state; read it inside {@code synchronized (server.state())}. */
    public StubState state() {
        return st;
    }

    /** The code the SMS log shows as last sent to the phone and not used yet, or null. */
    public String lastSmsCode(String phone) {
        synchronized (st) {
            return st.pendingSms.get(phone);
        }
    }

    /** The bank page URL the last card-bind result pointed at (state 3), or null. */
    public String lastBindPageUrl() {
        synchronized (st) {
            return lastBindPageUrl;
        }
    }

    /** Which poll of payResult / buyingResult reports a payment done (1 = the first; default 2). */
    public void setPollsUntilDone(int polls) {
        synchronized (st) {
            pollsUntilDone = polls;
        }
    }

    /** Completes every pending bill payment and campaign purchase now; the next poll reports done. */
    public void completePending() {
        synchronized (st) {
            for (Payment p : st.payments) if (!p.done) completePayment(p);
            for (Purchase p : st.purchases.values()) if (!p.done) completePurchase(p);
        }
    }

    // ---------------------------------------------------------------- transport

    private static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: method, base address, full URL as the client formatted it, query and body. */
    private static class Req {
        String method, base, url, body;
        String[] seg;
        final Map<String, String> q = new HashMap<>();
        HttpExchange ex;

        String q(String name) {
            return q.get(name);
        }
    }

    private static class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());
            r.url = r.base + ex.getRequestURI();
            r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) r.q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith(API)) {
                if (!APP_KEY.equals(ex.getRequestHeaders().getFirst("AppKey"))) throw new ApiError(SC_FORBIDDEN, "Unknown application key");
                r.seg = path.substring(API.length()).split("/");
                synchronized (st) {
                    resp = new Resp(200, JSON, GSON.toJson(api(r)).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                r.seg = path.substring(1).split("/");
                synchronized (st) {
                    resp = web(r);
                }
            }
        } catch (ApiError e) {
            resp = error(e.code, e.getMessage());
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException | ClassCastException e) {
            resp = error(SC_BAD_REQUEST, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = error(SC_INTERNAL_SERVER_ERROR, "Server error: " + e);
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + resp.status
                + (resp.status != 200 ? " " + new String(resp.body, StandardCharsets.UTF_8) : ""));
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, resp.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(resp.body);
        }
    }

    /** The refusal shape the client reads: HTTP 500, {message, code}. */
    private static Resp error(int code, String message) {
        return new Resp(SC_INTERNAL_SERVER_ERROR, JSON, GSON.toJson(obj("message", message, "code", code)).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void log(String line) {
        System.out.println("[stub-backend] " + line);
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    /** The body read through the app's pojo class, so only keys the client can send remain. */
    private static JsonObject in(Req r, Class<?> pojo) {
        JsonElement raw = JsonParser.parseString(r.body);
        if (!raw.isJsonObject()) throw new ApiError(SC_BAD_REQUEST, "The body is not a JSON object");
        return GSON.toJsonTree(GSON.fromJson(raw, pojo)).getAsJsonObject();
    }

    /** The answer passed through the app's pojo type; a key the pojo lacks is logged as drift. */
    private static JsonElement out(JsonElement e, Type type) {
        JsonElement f = GSON.toJsonTree(GSON.fromJson(e, type), type);
        drift(e, f, type.getTypeName());
        return f;
    }

    private static JsonElement outList(List<JsonObject> list, Class<?> item) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return out(a, TypeToken.getParameterized(List.class, item).getType());
    }

    private static void drift(JsonElement a, JsonElement b, String where) {
        if (a.isJsonObject() && b.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : a.getAsJsonObject().entrySet()) {
                JsonElement fb = b.getAsJsonObject().get(en.getKey());
                if (fb == null && !en.getValue().isJsonNull()) log("CONTRACT: " + where + " has no '" + en.getKey() + "'");
                else if (fb != null) drift(en.getValue(), fb, where + "." + en.getKey());
            }
        } else if (a.isJsonArray() && b.isJsonArray()) {
            for (int i = 0; i < Math.min(a.getAsJsonArray().size(), b.getAsJsonArray().size()); i++) {
                drift(a.getAsJsonArray().get(i), b.getAsJsonArray().get(i), where + "[]");
            }
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static double dbl(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static JsonPrimitive ok() {
        return new JsonPrimitive("ok");
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(System.currentTimeMillis()));
    }

    private static double num(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }

    private static String text(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    // ---------------------------------------------------------------- authentication and routing

    /**
     * The user of a signed call: ClientSignature must be Base64 HMAC-SHA1 of the full URL (plus
     * the body for POST), keyed with one of the tokens the user got from checkSms.
     */
    private User auth(Req r, String userId) {
        User u = userId == null ? null : st.users.get(userId);
        if (u == null) throw new ApiError(ET_BAD_TOKEN, "Unknown user, please log in again");
        String sig = r.ex.getRequestHeaders().getFirst("ClientSignature");
        for (String token : u.tokens) {
            if (hmac(r.url + ("POST".equals(r.method) ? r.body : ""), token).equals(sig)) return u;
        }
        throw new ApiError(ET_BAD_TOKEN, "Bad signature or token, please log in again");
    }

    /** Campaign calls are signed only when the client holds a user (userId in the query). */
    private User optionalAuth(Req r) {
        return r.q("userId") == null ? null : auth(r, r.q("userId"));
    }

    static String hmac(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private JsonElement api(Req r) {
        StringBuilder route = new StringBuilder(r.method).append(' ');
        for (int i = 0; i < r.seg.length; i++) {
            route.append(i == 0 ? "" : "/").append(i == 1 && !WORDS.contains(r.seg[1]) ? "*" : r.seg[i]);
        }
        String id = r.seg.length > 1 ? r.seg[1] : null;
        switch (route.toString()) {
            case "POST auth/sendSms": return sendSms(r);
            case "POST auth/checkSms": return checkSms(r);
            case "GET user/*": return userInfo(r, auth(r, id));
            case "POST user/*": return saveUserInfo(r, auth(r, id));
            case "GET user/*/barcode": return barCode(auth(r, id));
            case "POST user/*/photo": return savePhoto(r, auth(r, id));
            case "GET user/*/wallets": return wallets(r, auth(r, id));
            case "GET user/*/history": return history(r, auth(r, id));
            case "POST user/*/heartbeat": return heartbeat(r, auth(r, id));
            case "GET paymentCard": // no card: null, which the buy screens read as "no card"
                User owner = auth(r, r.q("userId"));
                return owner.card == null ? JsonNull.INSTANCE : out(cardJson(owner), PaymentCard.class);
            case "POST paymentCard/bind": return bindCard(auth(r, str(in(r, UserIdAndToken.class), "userId")));
            case "POST paymentCard/unbind": return unbindCard(auth(r, str(in(r, UserIdAndToken.class), "userId")));
            case "GET paymentCard/result": return bindResult(r, auth(r, r.q("userId")));
            case "POST order/activate": return activate(r);
            case "GET order/*/previewBonuses": return previewBonuses(r, auth(r, r.q("userId")), order(id));
            case "POST order/pay": return payOrder(r);
            case "GET order/*/payResult": return payResult(auth(r, r.q("userId")), order(id));
            case "POST order/*/rate": return rate(r, auth(r, r.q("userId")), order(id));
            case "GET organization/nearby": return nearby(r, auth(r, r.q("userId")));
            case "GET organization/*/campaigns": return organizationCampaigns(r, auth(r, r.q("userId")), id);
            case "GET network/*/organizations": return networkOrganizations(r, auth(r, r.q("userId")), id);
            case "POST campaign/campaignList": return campaignList(r, false);
            case "POST campaign/couponList": return campaignList(r, true);
            case "GET campaign/*": return out(campaignJson(campaign(id), optionalAuth(r), r), MarketingCampaign.class);
            case "GET campaign/*/organizations":
                optionalAuth(r);
                return outList(page(campaignOrgs(campaign(id), location(r.q("latitude"), r.q("longitude")), r), r.q("limit"), r.q("offset")), OrganizationInfo.class);
            case "GET campaign/*/getPaymentLimits":
                return outList(new ArrayList<>(limits(campaign(id), auth(r, r.q("userId")), r).values()), CampaignPaymentLimit.class);
            case "POST campaign/pay": return payCampaign(r);
            case "GET campaign/*/buyingResult": return buyingResult(r, auth(r, r.q("userId")), id);
            case "POST campaign/store": return storeCampaign(r);
            case "GET information/*/urls":
                String pages = r.base + "/pages/" + id + "/";
                return out(obj("agreementUrl", pages + "agreement.html", "faqUrl", pages + "faq.html",
                        "marketingCampaignFaqUrl", pages + "campaign-faq.html"), InformationUrls.class);
            default: throw new ApiError(SC_NOT_FOUND, "Unknown request " + route);
        }
    }

    // ---------------------------------------------------------------- login and profile

    private JsonElement sendSms(Req r) {
        String phone = str(in(r, UserLogin.class), "userPhone");
        if (phone == null || phone.trim().isEmpty()) throw new ApiError(SC_BAD_REQUEST, "Enter a phone number");
        String code = String.format("%04d", random.nextInt(10000));
        st.pendingSms.put(phone, code);
        st.smsLog.add(phone + " " + code);
        log("SMS to " + phone + ": your code is " + code);
        return new JsonPrimitive("sent");
    }

    private JsonElement checkSms(Req r) {
        JsonObject b = in(r, UserLogin.class);
        String phone = str(b, "userPhone");
        String code = phone == null ? null : st.pendingSms.get(phone);
        if (code == null || !code.equals(str(b, "password"))) throw new ApiError(ET_WRONG_PAS, "Wrong SMS code");
        st.pendingSms.remove(phone);
        User u = st.userIdByPhone.containsKey(phone) ? st.users.get(st.userIdByPhone.get(phone)) : newUser(phone);
        String token = hex(16);
        u.tokens.add(token);
        return out(obj("userId", u.id, "token", token), UserIdAndToken.class);
    }

    private User newUser(String phone) {
        User u = new User();
        u.id = "u" + (++seq);
        u.phone = phone;
        st.users.put(u.id, u);
        st.userIdByPhone.put(phone, u.id);
        for (JsonObject net : st.networks.values()) {
            Wallet w = wallet(u, net);
            w.balance = num(net, "welcomeBonus");
            if (w.balance > 0) history(u, text(net, "name"), "Welcome bonus {BONUS}", money("BONUS", w.balance, net));
        }
        return u;
    }

    private JsonElement userInfo(Req r, User u) {
        String image = u.photo != null ? "/files/photo/" + u.id + "?v=" + u.photoVersion : "/img/avatar/" + u.id + ".png";
        return out(obj("name", u.name, "lastName", u.lastName, "phoneNumber", u.phone, "email", u.email, "sex", u.sex,
                "birthday", u.birthday, "userImageUrl", r.base + image), UserInfo.class);
    }

    private JsonElement saveUserInfo(Req r, User u) {
        JsonObject info = in(r, ParamUserInfo.class).getAsJsonObject("userInfo");
        if (info == null) throw new ApiError(SC_BAD_REQUEST, "No profile in the request");
        u.name = str(info, "name");
        u.lastName = str(info, "lastName");
        u.email = str(info, "email");
        u.birthday = str(info, "birthday");
        u.sex = (int) dbl(info, "sex");
        return ok();
    }

    private JsonElement savePhoto(Req r, User u) {
        JsonObject b = in(r, ParamUserPhoto.class);
        String type = r.q("contentType") != null ? r.q("contentType") : str(b, "contentType");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            for (JsonElement part : b.has("file") ? b.getAsJsonArray("file") : new JsonArray()) {
                bytes.write(Base64.getMimeDecoder().decode(part.getAsString()));
            }
            if (type == null || !type.startsWith("image/") || bytes.size() == 0
                    || ImageIO.read(new ByteArrayInputStream(bytes.toByteArray())) == null) {
                throw new IOException("not an image");
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new ApiError(ET_IMAGE_NOT_CORRECT_FORMAT, "The photo is not an image");
        }
        u.photo = bytes.toByteArray();
        u.photoType = type;
        u.photoVersion++;
        return ok();
    }

    /** A 7-digit code (the client adds the EAN-8 check digit), unique while it lives. */
    private JsonElement barCode(User u) {
        long now = System.currentTimeMillis();
        if (u.barCodeExpires <= now) {
            Set<Integer> taken = new HashSet<>();
            for (User other : st.users.values()) if (other.barCodeExpires > now) taken.add(other.barCode);
            do {
                u.barCode = 1000000 + random.nextInt(9000000);
            } while (taken.contains(u.barCode));
            u.barCodeExpires = now + st.data.get("barcodeTtlSeconds").getAsInt() * 1000L;
        }
        return out(obj("barCode", u.barCode, "ttlSeconds", (int) ((u.barCodeExpires - now + 999) / 1000)), BarCode.class);
    }

    private JsonElement heartbeat(Req r, User u) {
        JsonObject b = in(r, Heartbeat.class);
        HeartbeatRecord h = new HeartbeatRecord();
        h.userId = u.id;
        h.pushEnabled = b.has("pushEnabled") ? b.get("pushEnabled").getAsBoolean() : null;
        h.deviceToken = str(b, "deviceToken");
        JsonObject loc = b.getAsJsonObject("locationParam");
        if (loc != null) {
            h.latitude = dbl(loc, "latitude");
            h.longitude = dbl(loc, "longitude");
        }
        h.time = System.currentTimeMillis();
        st.heartbeats.add(h);
        return ok();
    }

    // ---------------------------------------------------------------- places and wallets

    /** Latitude and longitude from the request, or null when unknown (0,0 or not a number). */
    private static double[] location(String lat, String lng) {
        try {
            double la = Double.parseDouble(lat), lo = Double.parseDouble(lng);
            return la == 0 && lo == 0 ? null : new double[]{la, lo};
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres; 0 when the location is unknown. */
    private static int distance(JsonObject org, double[] loc) {
        if (loc == null) return 0;
        double la1 = Math.toRadians(loc[0]), la2 = Math.toRadians(num(org, "latitude"));
        double dLa = la2 - la1, dLo = Math.toRadians(num(org, "longitude") - loc[1]);
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    private static <T> List<T> page(List<T> list, String limit, String offset) {
        int from = offset == null || offset.equals("null") ? 0 : Math.max(0, Integer.parseInt(offset));
        int count = limit == null || limit.equals("null") ? list.size() : Math.max(0, Integer.parseInt(limit));
        return new ArrayList<>(list.subList(Math.min(from, list.size()), (int) Math.min(list.size(), (long) from + count)));
    }

    /** Sorts by the distance of the object itself or of its member orgKey (stable). */
    private static List<JsonObject> sortByDistance(List<JsonObject> list, String orgKey) {
        list.sort(Comparator.comparingInt(o -> (orgKey == null ? o : o.getAsJsonObject(orgKey)).get("distance").getAsInt()));
        return list;
    }

    private JsonObject network(JsonObject orgOrCampaign) {
        return st.networks.get(text(orgOrCampaign, "networkId"));
    }

    private static String abs(Req r, JsonElement url) {
        return url.getAsString().startsWith("/") ? r.base + url.getAsString() : url.getAsString();
    }

    private JsonObject currency(JsonObject net) {
        return obj("currencyName", net.get("currencyName"));
    }

    private JsonObject orgJson(JsonObject org, double[] loc, Req r) {
        // The client adds "http://" to the site itself.
        return obj("id", org.get("id"), "name", org.get("name"), "address", org.get("address"), "averageCheque", org.get("averageCheque"),
                "phone", org.get("phone"), "latitude", org.get("latitude"), "longitude", org.get("longitude"),
                "openingHours", org.get("openingHours"), "currency", currency(network(org)), "distance", distance(org, loc),
                "logoImageUrl", abs(r, org.get("logoImageUrl")), "promoImageUrl", abs(r, org.get("promoImageUrl")),
                "website", abs(r, org.get("website")).replaceFirst("^http://", ""));
    }

    private List<JsonObject> orgsWhere(java.util.function.Predicate<JsonObject> filter, double[] loc, Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject org : st.organizations.values()) if (filter.test(org)) list.add(orgJson(org, loc, r));
        return sortByDistance(list, null);
    }

    private Wallet wallet(User u, JsonObject net) {
        return u.wallets.computeIfAbsent(text(net, "id"), k -> new Wallet());
    }

    /** The highest rank of the network whose minSpent the wallet has reached. */
    private JsonObject rank(User u, JsonObject net) {
        JsonObject best = null;
        for (JsonElement e : net.getAsJsonArray("ranks")) {
            if (wallet(u, net).spent >= num(e.getAsJsonObject(), "minSpent")) best = e.getAsJsonObject();
        }
        return best;
    }

    private double bonusPercentage(User u, JsonObject net) {
        return num(rank(u, net), "bonusPercentage");
    }

    private JsonObject walletJson(User u, JsonObject net) {
        return obj("balance", wallet(u, net).balance, "bonusPercentage", bonusPercentage(u, net), "currentRankName", rank(u, net).get("name"));
    }

    private JsonObject orgWithWallet(JsonObject org, User u, double[] loc, Req r) {
        return obj("organization", orgJson(org, loc, r), "wallet", walletJson(u, network(org)));
    }

    private JsonElement nearby(Req r, User u) {
        double[] loc = location(r.q("latitude"), r.q("longitude"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject org : st.organizations.values()) list.add(orgWithWallet(org, u, loc, r));
        return outList(page(sortByDistance(list, "organization"), r.q("limit"), r.q("offset")), OrganizationWithWallet.class);
    }

    /** One wallet per network with the network's nearest organisation, nearest first. */
    private JsonElement wallets(Req r, User u) {
        double[] loc = location(r.q("latitude"), r.q("longitude"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject net : st.networks.values()) {
            List<JsonObject> orgs = orgsWhere(org -> network(org) == net, loc, r);
            list.add(obj("network", obj("id", net.get("id"), "name", net.get("name")),
                    "nearbyOrganization", orgs.isEmpty() ? null : orgs.get(0), "wallet", walletJson(u, net)));
        }
        list.sort(Comparator.comparingInt(o -> o.has("nearbyOrganization")
                ? o.getAsJsonObject("nearbyOrganization").get("distance").getAsInt() : Integer.MAX_VALUE));
        return outList(page(list, r.q("limit"), r.q("offset")), WalletListItem.class);
    }

    private JsonElement networkOrganizations(Req r, User u, String networkId) {
        if (!st.networks.containsKey(networkId)) throw new ApiError(SC_NOT_FOUND, "Unknown network");
        List<JsonObject> list = orgsWhere(org -> text(org, "networkId").equals(networkId), location(r.q("latitude"), r.q("longitude")), r);
        return outList(page(list, r.q("limit"), r.q("offset")), OrganizationInfo.class);
    }

    // ---------------------------------------------------------------- campaigns

    private JsonObject campaign(String id) {
        if (id == null || !st.campaigns.containsKey(id)) throw new ApiError(SC_NOT_FOUND, "Unknown campaign");
        return st.campaigns.get(id);
    }

    private static boolean free(JsonObject c) {
        return num(c, "price") <= 0;
    }

    private static boolean active(JsonObject c) {
        return c.get("toMillis").getAsLong() > System.currentTimeMillis();
    }

    private List<Coupon> coupons(User u, JsonObject c) {
        List<Coupon> list = new ArrayList<>();
        for (Coupon k : st.coupons) if (u != null && k.userId.equals(u.id) && k.campaignId.equals(text(c, "id"))) list.add(k);
        return list;
    }

    /** The campaign as this user sees it: type 1 free, 4 saved, 3 for sale, 2 bought (count: uses held). */
    private JsonObject campaignJson(JsonObject c, User u, Req r) {
        int owned = coupons(u, c).size();
        return obj("id", c.get("id"), "name", c.get("name"), "description", c.get("description"),
                "usageConditions", c.get("usageConditions"), "to", c.get("to"), "price", c.get("price"), "oldPrice", c.get("oldPrice"),
                "count", free(c) || owned == 0 ? c.get("count").getAsInt() : owned * c.get("count").getAsInt(),
                "imageUrl", abs(r, c.get("imageUrl")), "type", free(c) ? (owned > 0 ? 4 : 1) : (owned > 0 ? 2 : 3));
    }

    private List<JsonObject> campaignOrgs(JsonObject c, double[] loc, Req r) {
        return orgsWhere(org -> c.getAsJsonArray("organizations").contains(org.get("id")), loc, r);
    }

    /** MarketingCampaigWitnOrganization: the campaign with its nearest organisation. */
    private JsonObject campaignWithOrg(JsonObject c, User u, double[] loc, Req r) {
        List<Coupon> own = coupons(u, c);
        return obj("marketingCampaign", campaignJson(c, u, r), "organization", campaignOrgs(c, loc, r).get(0),
                "network", obj("id", network(c).get("id"), "name", network(c).get("name")),
                "refererId", own.isEmpty() ? null : own.get(own.size() - 1).referrerId);
    }

    /** campaignList: what the user can see, bought ones first; couponList: saved and bought ones. */
    private JsonElement campaignList(Req r, boolean couponsOnly) {
        JsonObject b = in(r, CampaignParam.class);
        User u = auth(r, str(b, "userId"));
        JsonObject l = b.getAsJsonObject("location");
        double[] loc = l == null ? null : location(str(l, "latitude"), str(l, "longitude"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : st.campaigns.values()) {
            if ((bool(b, "showInactive") || active(c)) && !(couponsOnly && coupons(u, c).isEmpty())) {
                list.add(campaignWithOrg(c, u, loc, r));
            }
        }
        sortByDistance(list, "organization").sort(Comparator.comparingInt(o ->
                o.getAsJsonObject("marketingCampaign").get("type").getAsInt() == 2 ? 0 : 1));
        return outList(page(list, str(b, "limit"), str(b, "offset")), MarketingCampaigWitnOrganization.class);
    }

    private JsonElement organizationCampaigns(Req r, User u, String orgId) {
        if (!st.organizations.containsKey(orgId)) throw new ApiError(SC_NOT_FOUND, "Unknown organization");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : st.campaigns.values()) {
            if (active(c) && c.getAsJsonArray("organizations").contains(new JsonPrimitive(orgId))) list.add(campaignJson(c, u, r));
        }
        return outList(list, MarketingCampaign.class);
    }

    private JsonElement storeCampaign(Req r) {
        JsonObject b = in(r, ByCampaignParam.class);
        User u = auth(r, str(b, "userId"));
        JsonObject c = campaign(str(b, "campaignId"));
        if (!free(c)) throw new ApiError(ET_STOCK_NOT_VALID_PAY_SUMM, "This campaign is sold, it cannot be saved");
        if (!active(c)) throw new ApiError(ET_PAY_FAILD_CLOSE, "The campaign has ended");
        if (coupons(u, c).isEmpty()) {
            Coupon k = newCoupon(u, c, 4);
            k.referrerId = str(b, "referrerId");
            k.marketingCode = str(b, "marketingCode");
            history(u, text(network(c), "name"), "Saved coupon {CAMPAIGN}", obj("key", "CAMPAIGN", "stringValue", c.get("name")));
        }
        return out(campaignWithOrg(c, u, null, r), MarketingCampaigWitnOrganization.class);
    }

    private Coupon newCoupon(User u, JsonObject c, int type) {
        Coupon k = new Coupon();
        k.id = "cpn-" + (++seq);
        k.userId = u.id;
        k.campaignId = text(c, "id");
        k.type = type;
        st.coupons.add(k);
        return k;
    }

    /** Payment limits by code in the campaign's order (card first); the bonus part is capped by the wallet. */
    private Map<String, JsonObject> limits(JsonObject c, User u, Req r) {
        if (free(c) || !c.has("paymentCodes")) throw new ApiError(ET_STOCK_NOT_VALID_PAY_SUMM, "This campaign is not for sale");
        Map<String, JsonObject> map = new LinkedHashMap<>();
        for (JsonElement code : c.getAsJsonArray("paymentCodes")) {
            for (JsonElement e : st.data.getAsJsonArray("paymentLimits")) {
                JsonObject t = e.getAsJsonObject();
                if (!t.get("code").equals(code)) continue;
                double max = Math.min(num(t, "maxLimit"), num(c, "price"));
                if (BONUS_CODE.equals(code.getAsString())) max = Math.min(max, wallet(u, network(c)).balance);
                map.put(code.getAsString(), obj("code", code, "name", t.get("name"), "imageUrl", abs(r, t.get("imageUrl")),
                        "currency", currency(network(c)), "minLimit", t.get("minLimit"), "maxLimit", round2(max)));
            }
        }
        return map;
    }

    private JsonElement payCampaign(Req r) {
        JsonObject b = in(r, ByCampaignParam.class);
        User u = auth(r, str(b, "userId"));
        String tx = str(b, "transactionId");
        if (tx == null) throw new ApiError(SC_BAD_REQUEST, "No transaction id");
        Purchase known = st.purchases.get(tx);
        if (known != null && known.userId.equals(u.id)) return buyingState(known, false);
        if (known != null) throw new ApiError(SC_BAD_REQUEST, "Transaction id already used");
        JsonObject c = campaign(str(b, "campaignId"));
        Map<String, JsonObject> limits = limits(c, u, r);
        if (!active(c)) throw new ApiError(ET_PAY_FAILD_CLOSE, "The campaign has ended");
        double card = 0, bonus = 0;
        for (JsonElement e : b.has("paymentItems") ? b.getAsJsonArray("paymentItems") : new JsonArray()) {
            String code = str(e.getAsJsonObject(), "code");
            double sum = dbl(e.getAsJsonObject(), "sum");
            if (!limits.containsKey(code) || sum < 0) {
                throw new ApiError(ET_STOCK_NOT_VALID_PAY_SUMM, "Payment by " + code + " is not possible for this campaign");
            }
            if (CARD_CODE.equals(code)) card += sum;
            else bonus += sum;
        }
        if (Math.abs(card + bonus - num(c, "price")) > EPS) {
            throw new ApiError(ET_STOCK_NOT_VALID_PAY_SUMM, "The payment does not match the price " + num(c, "price"));
        }
        Wallet w = wallet(u, network(c));
        if (bonus > 0 && (bonus > w.balance + EPS || !within(bonus, limits.get(BONUS_CODE)))) {
            throw new ApiError(ET_BONUS_SUMM_PAY_INCORECT, "The bonus part is more than your bonus balance allows");
        }
        if (card > 0 && u.card == null) throw new ApiError(ET_CARD_NOT_FOUND, "No bank card is bound");
        if (card > 0 && !within(card, limits.get(CARD_CODE))) throw new ApiError(ET_CARD_SUMM_PAY_INCORECT, "The card part is outside its limit");
        Purchase p = new Purchase();
        p.transactionId = tx;
        p.userId = u.id;
        p.campaignId = text(c, "id");
        p.bonus = round2(Math.min(bonus, w.balance));
        p.card = round2(card);
        p.marketingCode = str(b, "marketingCode");
        w.balance = round2(w.balance - p.bonus);
        charge(u, p.card, "campaign " + p.campaignId);
        st.purchases.put(tx, p);
        return buyingState(p, false);
    }

    private static boolean within(double sum, JsonObject limit) {
        return sum >= num(limit, "minLimit") - EPS && sum <= num(limit, "maxLimit") + EPS;
    }

    private JsonElement buyingResult(Req r, User u, String campaignId) {
        Purchase p = st.purchases.get(String.valueOf(r.q("transactionId")));
        if (p == null || !p.userId.equals(u.id) || !p.campaignId.equals(campaignId)) {
            return out(obj("paymentState", FAILED, "error", "Unknown purchase"), BuyingCampaignResult.class);
        }
        return buyingState(p, true);
    }

    private JsonElement buyingState(Purchase p, boolean poll) {
        if (poll && ++p.polls >= pollsUntilDone && !p.done) completePurchase(p);
        return out(obj("paymentState", p.done ? DONE : IN_PROGRESS, "nextRetryMs", RETRY_MS, "mcInstanceId", p.couponId),
                BuyingCampaignResult.class);
    }

    private void completePurchase(Purchase p) {
        User u = st.users.get(p.userId);
        JsonObject c = st.campaigns.get(p.campaignId), net = network(c);
        Coupon k = newCoupon(u, c, 2);
        k.marketingCode = p.marketingCode;
        p.couponId = k.id;
        p.done = true;
        history(u, text(net, "name"), "Bought {CAMPAIGN} for {PRICE}: card {CARD}, bonuses {BONUS}",
                money("PRICE", num(c, "price"), net), money("CARD", p.card, net), money("BONUS", p.bonus, net),
                obj("key", "CAMPAIGN", "stringValue", c.get("name")));
    }

    // ---------------------------------------------------------------- cards

    private JsonObject cardJson(User u) {
        return obj("cardType", u.card.cardType, "panFragment", u.card.panFragment);
    }

    private JsonElement bindCard(User u) {
        CardBinding b = new CardBinding();
        b.requestId = hex(12);
        b.userId = u.id;
        st.bindings.put(b.requestId, b);
        return new JsonPrimitive(b.requestId);
    }

    private JsonElement unbindCard(User u) {
        if (u.card == null) throw new ApiError(ET_CARD_NOT_FOUND, "No bank card is bound");
        u.card = null;
        return ok();
    }

    /** State 3 sends the client to the bank page; its link leads to redirectHost, which binds. */
    private JsonElement bindResult(Req r, User u) {
        CardBinding b = st.bindings.get(String.valueOf(r.q("requestId")));
        if (b == null || !b.userId.equals(u.id)) {
            return out(obj("paymentState", PaymentCardBindResult.ERROR, "error", "Unknown card binding request"), PaymentCardBindResult.class);
        }
        JsonObject auth = null;
        if (b.state == PaymentCardBindResult.AUTHREQUIRED) {
            lastBindPageUrl = r.base + "/bank/bind?requestId=" + b.requestId;
            auth = obj("uri", lastBindPageUrl, "params", new JsonArray(), "redirectHost", r.base + "/bank/done");
        }
        return out(obj("paymentState", b.state, "error", b.error, "nextRetryMs", RETRY_MS, "authData", auth), PaymentCardBindResult.class);
    }

    /** The bank's part: binds the card typed on the bank page when it passes the Luhn check. */
    private String bankDone(Req r) {
        CardBinding b = st.bindings.get(String.valueOf(r.q("requestId")));
        if (b == null) return "Unknown card binding request.";
        if (b.state != PaymentCardBindResult.AUTHREQUIRED) return b.state == PaymentCardBindResult.SUSCESS ? "The card is already bound." : b.error;
        String pan = String.valueOf(r.q("pan")).replaceAll("[^0-9]", "");
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = (pan.charAt(pan.length() - 1 - i) - '0') * (i % 2 + 1);
            sum += d > 9 ? d - 9 : d;
        }
        if (pan.length() < 12 || pan.length() > 19 || sum % 10 != 0) {
            b.state = PaymentCardBindResult.ERROR;
            b.error = "The bank declined the card";
            return b.error + ". Return to the app.";
        }
        Card c = new Card();
        c.pan = pan;
        c.cardType = pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MasterCard" : pan.startsWith("2") ? "MIR" : "Card";
        c.panFragment = pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
        st.users.get(b.userId).card = c;
        b.state = PaymentCardBindResult.SUSCESS;
        return "The card " + c.panFragment + " is bound. Return to the app.";
    }

    /** The payment gateway's part: the charge to the user's bound card, kept as a record. */
    private void charge(User u, double amount, String purpose) {
        if (amount <= 0) return;
        GatewayCharge g = new GatewayCharge();
        g.userId = u.id;
        g.pan = u.card.pan;
        g.amount = round2(amount);
        g.purpose = purpose;
        g.time = System.currentTimeMillis();
        st.gatewayCharges.add(g);
    }

    // ---------------------------------------------------------------- orders

    private Order order(String id) {
        if (id == null || !st.orders.containsKey(id)) throw new ApiError(SC_NOT_FOUND, "Unknown order");
        return st.orders.get(id);
    }

    /** The client's status: 0 can pay, 1 payment in progress, 2 paid, 3 closed, -1 nothing to pay. */
    private static int status(Order o) {
        return o.state != Order.OPEN ? o.state : o.sumToPay <= 0 ? -1 : 0;
    }

    private JsonObject orgNetwork(Order o) {
        return network(st.organizations.get(o.organizationId));
    }

    private double maxBonus(Order o) {
        return round2(o.sumToPay * num(orgNetwork(o), "maxBonusShare"));
    }

    /** Finds the order behind the table code; an unknown or missing code answers status 4. */
    private JsonElement activate(Req r) {
        JsonObject b = in(r, ActivatePromo.class);
        User u = auth(r, str(b, "userId"));
        String id = str(b, "promo") == null ? null : st.orderIdByCode.get(str(b, "promo"));
        if (id == null) return out(obj("orderStatus", 4), ActivatePromoCodeResult.class);
        Order o = st.orders.get(id);
        JsonArray variants = new JsonArray();
        for (JsonElement pct : st.data.getAsJsonArray("tipsPercentages")) {
            variants.add(obj("percentageOfOrderSum", pct.getAsDouble(), "tipsSum", round2(o.sumToPay * pct.getAsDouble() / 100)));
        }
        JsonObject cardLimits = st.data.getAsJsonObject("orderCardLimits");
        return out(obj("organization", orgWithWallet(st.organizations.get(o.organizationId), u, null, r),
                "order", obj("orderId", o.id, "organizationId", o.organizationId, "waiter", o.waiter, "tableNumber", o.tableNumber,
                        "orderItems", o.items, "orderSumToPay", o.sumToPay, "orderFullSum", o.fullSum, "isRated", o.ratedBy.contains(u.id)),
                "orderStatus", status(o), "maxBonusPaymentSum", maxBonus(o),
                "maxCardPaymentSum", cardLimits.get("maxCardPaymentSum"), "minCardPaymentSum", cardLimits.get("minCardPaymentSum"),
                "paymentNotAllowed", status(o) != 0, "paymentCard", u.card == null ? null : cardJson(u),
                "payByBonus", wallet(u, orgNetwork(o)).balance > 0, "payByCard", u.card != null,
                "tipsInfo", obj("variants", variants, "defaultVariantIndex", st.data.get("defaultTipsIndex").getAsDouble())),
                ActivatePromoCodeResult.class);
    }

    /** The bonus the user would earn: the network's rate on what is not paid with bonuses. */
    private JsonElement previewBonuses(Req r, User u, Order o) {
        JsonObject net = orgNetwork(o);
        double used = "true".equals(r.q("bonusPayment")) ? Math.min(Math.min(wallet(u, net).balance, maxBonus(o)), o.sumToPay) : 0;
        return new JsonPrimitive(round2((o.sumToPay - used) * bonusPercentage(u, net) / 100));
    }

    private JsonElement payOrder(Req r) {
        JsonObject b = in(r, OrderPay.class);
        User u = auth(r, str(b, "userId"));
        Order o = order(str(b, "orderId"));
        Payment last = lastPayment(o, u);
        if (o.state == Order.IN_PROGRESS && last != null && !last.done) return paymentState(last);
        if (status(o) != 0) throw new ApiError(ET_PAY_FAILD_CLOSE, "The bill is already paid or closed");
        double bonus = bool(b, "bonusPayment") ? dbl(b, "bonus") : 0, card = bool(b, "cardPayment") ? dbl(b, "card") : 0;
        double tips = dbl(b, "tips");
        if (bonus < 0 || card < 0 || tips < 0) throw new ApiError(SC_BAD_REQUEST, "Negative amount");
        if ((bonus > 0 || card > 0) && !u.hasPersonalInfo()) {
            throw new ApiError(ET_NO_PROFILE_INFO, "Fill in your name, birthday and e-mail to pay with bonuses or a card");
        }
        JsonObject net = orgNetwork(o), cardLimits = st.data.getAsJsonObject("orderCardLimits");
        Wallet w = wallet(u, net);
        if (bonus > w.balance + EPS) throw new ApiError(ET_BONUS_SUMM_PAY_INCORECT, "The bonus part is more than your balance");
        if (bonus > maxBonus(o) + EPS) {
            throw new ApiError(ET_BONUS_SUMM_PAY_INCORECT, "At most " + maxBonus(o) + " of this bill can be paid with bonuses");
        }
        if (card > 0 && u.card == null) throw new ApiError(ET_CARD_NOT_FOUND, "No bank card is bound");
        if (card > 0 && (card > num(cardLimits, "maxCardPaymentSum") + EPS || card < num(cardLimits, "minCardPaymentSum") - EPS
                || bonus + card > o.sumToPay + EPS)) {
            throw new ApiError(ET_CARD_SUMM_PAY_INCORECT, "The card part is outside its limit");
        }
        Payment p = new Payment();
        p.id = "pay-" + (++seq);
        p.userId = u.id;
        p.orderId = o.id;
        p.sum = o.sumToPay;
        p.bonus = round2(Math.min(bonus, w.balance));
        p.card = round2(Math.min(card, p.sum - p.bonus));
        p.cash = round2(Math.max(0, p.sum - p.bonus - p.card));
        p.earned = round2((p.sum - p.bonus) * bonusPercentage(u, net) / 100);
        p.tips = round2(tips);
        // Tips go with the card part; without one they fail.
        p.tipsState = (tips <= 0 ? PaymentResult.TipsState.TipsStateNone : p.card > 0
                ? PaymentResult.TipsState.TipsStateSuccess : PaymentResult.TipsState.TipsStateError).getValue();
        p.time = now("yyyy-MM-dd HH:mm:ss");
        w.balance = round2(w.balance - p.bonus);
        charge(u, p.card, "order " + o.id);
        if (p.tipsState == PaymentResult.TipsState.TipsStateSuccess.getValue()) charge(u, p.tips, "tips " + o.id);
        o.state = Order.IN_PROGRESS;
        st.payments.add(p);
        return paymentState(p);
    }

    private Payment lastPayment(Order o, User u) {
        Payment found = null;
        for (Payment p : st.payments) if (p.orderId.equals(o.id) && (u == null || p.userId.equals(u.id))) found = p;
        return found;
    }

    /** Reports the user's (else the latest) payment of the order; it is done on the poll set by setPollsUntilDone. */
    private JsonElement payResult(User u, Order o) {
        Payment p = lastPayment(o, u) != null ? lastPayment(o, u) : lastPayment(o, null);
        if (p != null) {
            if (++p.polls >= pollsUntilDone && !p.done) completePayment(p);
            return paymentState(p);
        }
        if (o.state == Order.CLOSED || o.sumToPay <= 0) {
            // Settled at the table, or nothing to pay: nothing went through the app.
            return out(obj("paymentState", DONE, "tipsState", PaymentResult.TipsState.TipsStateNone.getValue(),
                    "paymentTime", now("yyyy-MM-dd HH:mm:ss")), PaymentResult.class);
        }
        return out(obj("paymentState", FAILED, "error", "The bill has not been paid yet"), PaymentResult.class);
    }

    private JsonElement paymentState(Payment p) {
        return out(obj("paymentState", p.done ? DONE : IN_PROGRESS, "nextRetryMs", RETRY_MS, "paymentTime", p.time,
                "payedByBonuses", p.bonus, "payedByCard", p.card, "requiredCashPaymentSum", p.cash, "tipsState", p.tipsState,
                "paidTips", p.tipsState == PaymentResult.TipsState.TipsStateSuccess.getValue() ? p.tips : 0), PaymentResult.class);
    }

    /** Adds the earned bonus and the money spent (which sets the rank), and closes the bill. */
    private void completePayment(Payment p) {
        User u = st.users.get(p.userId);
        Order o = st.orders.get(p.orderId);
        JsonObject net = orgNetwork(o);
        Wallet w = wallet(u, net);
        w.balance = round2(w.balance + p.earned);
        w.spent = round2(w.spent + p.sum - p.bonus);
        o.state = Order.PAID;
        p.done = true;
        history(u, text(st.organizations.get(o.organizationId), "name"), "Bill {SUM} paid: bonuses {BONUS}, card {CARD}, cash {CASH}; earned {EARNED}",
                money("SUM", p.sum, net), money("BONUS", p.bonus, net), money("CARD", p.card, net),
                money("CASH", p.cash, net), money("EARNED", p.earned, net));
    }

    private JsonElement rate(Req r, User u, Order o) {
        JsonObject b = in(r, RateOrder.class);
        Rating rating = new Rating();
        rating.userId = u.id;
        rating.orderId = o.id;
        rating.like = bool(b, "like");
        rating.comment = str(b, "comment");
        st.ratings.add(rating);
        o.ratedBy.add(u.id);
        return ok();
    }

    // ---------------------------------------------------------------- history

    /** A HistoryParam with an amount: decimalValue plus currencyValue, which HistoryView prints with the currency. */
    private JsonObject money(String key, double value, JsonObject net) {
        return obj("key", key, "decimalValue", round2(value), "currencyValue", obj("value", round2(value), "currency", currency(net)));
    }

    /**
     * HistoryView replaces each key as a regular expression over the whole text, so keys are
     * upper-case words that the lower-case text does not contain, and text values come last.
     */
    private void history(User u, String place, String format, JsonObject... params) {
        HistoryEntry h = new HistoryEntry();
        h.place = place;
        h.descriptionFormat = format;
        h.descriptionParams = new JsonArray();
        for (JsonObject p : params) h.descriptionParams.add(p);
        h.time = now("yyyy-MM-dd HH:mm");
        u.history.add(h);
    }

    private JsonElement history(Req r, User u) {
        List<JsonObject> list = new ArrayList<>();
        for (int i = u.history.size() - 1; i >= 0; i--) {
            HistoryEntry h = u.history.get(i);
            list.add(obj("place", h.place, "descriptionFormat", h.descriptionFormat, "descriptionParams", h.descriptionParams, "time", h.time));
        }
        return outList(page(list, r.q("limit"), r.q("offset")), HistoryItem.class);
    }

    // ---------------------------------------------------------------- pages, images, bank

    private Resp web(Req r) {
        String[] s = r.seg;
        String path = String.join("/", s);
        JsonObject pages = st.data.getAsJsonObject("pages");
        if (s.length == 3 && s[0].equals("img") && COLOURS.containsKey(s[1])) {
            return new Resp(200, "image/png", image(s[1]));
        } else if (s.length == 3 && path.startsWith("files/photo/") && st.users.containsKey(s[2]) && st.users.get(s[2]).photo != null) {
            return new Resp(200, st.users.get(s[2]).photoType, st.users.get(s[2]).photo);
        } else if (s.length == 3 && s[0].equals("pages") && pages.has(s[2].replace(".html", ""))) {
            return new Resp(200, HTML, text(pages, s[2].replace(".html", ""))
                    .replace("{agreementUrl}", r.base + "/pages/" + s[1] + "/agreement.html").getBytes(StandardCharsets.UTF_8));
        } else if (s.length == 2 && s[0].equals("site") && st.organizations.containsKey(s[1])) {
            JsonObject org = st.organizations.get(s[1]);
            return html(text(org, "name"), text(org, "address") + ", " + text(org, "phone"));
        } else if (path.equals("bank/bind") && st.bindings.containsKey(String.valueOf(r.q("requestId")))) {
            String done = r.base + "/bank/done", id = r.q("requestId");
            return html("Test bank: bind a card", "<form method=\"get\" action=\"" + done + "\">"
                    + "<input type=\"hidden\" name=\"requestId\" value=\"" + id + "\">"
                    + "Card number <input name=\"pan\" value=\"4111111111111111\"> <button type=\"submit\">Bind</button></form>"
                    + "<p><a id=\"bind\" href=\"" + done + "?requestId=" + id + "&amp;pan=4111111111111111\">Bind the test card 4111 1111 1111 1111</a></p>");
        } else if (path.equals("bank/done")) {
            return html("Test bank", bankDone(r));
        } else if (s.length == 2 && s[0].equals("l") && st.campaigns.containsKey(s[1])) {
            // A short campaign link: redirects to the campaigns page with the id and a source label.
            r.ex.getResponseHeaders().set("Location", r.base + "/pages/ru-RU/campaign-faq.html?campaigId=" + s[1] + "&utm_source=link");
            return new Resp(302, HTML, new byte[0]);
        }
        return new Resp(404, JSON, GSON.toJson(obj("message", "Not found", "code", SC_NOT_FOUND)).getBytes(StandardCharsets.UTF_8));
    }

    private static Resp html(String title, String body) {
        String html = "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
        return new Resp(200, HTML, html.getBytes(StandardCharsets.UTF_8));
    }

    /** A small solid-colour PNG, one colour per kind of picture. */
    private byte[] image(String kind) {
        return images.computeIfAbsent(kind, k -> {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(COLOURS.get(k)));
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }
}
