// Stand-in for the app's backend (not part of the app), written from the client's callers.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's backend (not part of the app), written from the client's callers: the
 * in-memory state of {@link StubServer}, seeded from stubs/server/data.json. Tests in the same JVM
 * may read it; the server changes it only while holding this object's lock.
 */
public class StubState {

    /** The seed file as read; networks, organisations and campaigns stay in their JSON form. */
    public final JsonObject data;
    public final Map<String, JsonObject> networks = new LinkedHashMap<>();
    public final Map<String, JsonObject> organizations = new LinkedHashMap<>();
    public final Map<String, JsonObject> campaigns = new LinkedHashMap<>();
    /** Orders by order id, and table code to order id. */
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final Map<String, String> orderIdByCode = new LinkedHashMap<>();

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> userIdByPhone = new LinkedHashMap<>();
    /** Phone to the code sent last and not used yet. */
    public final Map<String, String> pendingSms = new LinkedHashMap<>();
    /** The SMS log: "phone code" lines, oldest first. */
    public final List<String> smsLog = new ArrayList<>();
    public final Map<String, CardBinding> bindings = new LinkedHashMap<>();
    public final List<Payment> payments = new ArrayList<>();
    /** Campaign purchases by transaction id. */
    public final Map<String, Purchase> purchases = new LinkedHashMap<>();
    public final List<Coupon> coupons = new ArrayList<>();
    public final List<Rating> ratings = new ArrayList<>();
    public final List<HeartbeatRecord> heartbeats = new ArrayList<>();
    /** What the payment gateway charged to bound cards. */
    public final List<GatewayCharge> gatewayCharges = new ArrayList<>();

    public StubState(Path dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("networks")) networks.put(id(e), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("organizations")) organizations.put(id(e), e.getAsJsonObject());
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        for (JsonElement e : data.getAsJsonArray("campaigns")) {
            JsonObject c = e.getAsJsonObject();
            // The end of the campaign is counted from the server start, so the seed never expires.
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(System.currentTimeMillis());
            end.add(Calendar.DAY_OF_MONTH, c.get("days").getAsInt());
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            c.addProperty("toMillis", end.getTimeInMillis());
            c.addProperty("to", fmt.format(end.getTime()));
            campaigns.put(id(c), c);
        }
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            Order order = new Order();
            order.id = o.get("orderId").getAsString();
            order.code = o.get("code").getAsString();
            order.organizationId = o.get("organizationId").getAsString();
            order.waiter = o.get("waiter").getAsString();
            order.tableNumber = o.get("tableNumber").getAsInt();
            order.items = o.getAsJsonArray("items");
            for (JsonElement item : order.items) order.fullSum += item.getAsJsonObject().get("totalPrice").getAsDouble();
            order.sumToPay = StubServer.round2(order.fullSum * (100 - o.get("discountPercent").getAsDouble()) / 100);
            order.state = o.has("closed") && o.get("closed").getAsBoolean() ? Order.CLOSED : Order.OPEN;
            orders.put(order.id, order);
            orderIdByCode.put(order.code, order.id);
        }
    }

    private static String id(JsonElement e) {
        return e.getAsJsonObject().get("id").getAsString();
    }

    /** A user, made by the first successful SMS login of a phone. */
    public static class User {
        public String id, phone, name, lastName, email, birthday, photoType;
        public final Set<String> tokens = new LinkedHashSet<>();
        public int sex, photoVersion, barCode;
        public byte[] photo;
        /** Wallets by network id. */
        public final Map<String, Wallet> wallets = new LinkedHashMap<>();
        public Card card;
        public long barCodeExpires;
        /** Newest last; the history request reverses it. */
        public final List<HistoryEntry> history = new ArrayList<>();

        /** The fields the app's settings screen requires: name, birthday and e-mail. */
        public boolean hasPersonalInfo() {
            return notEmpty(name) && notEmpty(birthday) && notEmpty(email);
        }

        private static boolean notEmpty(String s) {
            return s != null && !s.trim().isEmpty();
        }
    }

    /** Bonus wallet of a user in one network. spent (money paid there) picks the rank. */
    public static class Wallet {
        public double balance, spent;
    }

    public static class Card {
        public String cardType, panFragment, pan;
    }

    /** A card binding; state as PaymentCardBindResult: 3 waiting for the bank page, 1 bound, 2 declined. */
    public static class CardBinding {
        public String requestId, userId, error;
        public int state = 3;
    }

    /** A bill behind a table code; state 0 open, 1 payment in progress, 2 paid, 3 closed at the table. */
    public static class Order {
        public static final int OPEN = 0, IN_PROGRESS = 1, PAID = 2, CLOSED = 3;
        public String id, code, organizationId, waiter;
        public int tableNumber, state;
        public JsonArray items;
        public double fullSum, sumToPay;
        public final Set<String> ratedBy = new LinkedHashSet<>();
    }

    /** A bill payment: bonus and card parts are taken at once, the earned bonus on completion. */
    public static class Payment {
        public String id, userId, orderId, time;
        public double sum, bonus, card, tips, cash, earned;
        public int tipsState, polls;
        public boolean done;
    }

    /** A campaign purchase; the coupon is made on completion. */
    public static class Purchase {
        public String transactionId, userId, campaignId, marketingCode, couponId;
        public double card, bonus;
        public int polls;
        public boolean done;
    }

    /** A saved (type 4) or bought (type 2) campaign of a user. */
    public static class Coupon {
        public String id, userId, campaignId, referrerId, marketingCode;
        public int type;
    }

    public static class Rating {
        public String userId, orderId, comment;
        public boolean like;
    }

    public static class HeartbeatRecord {
        public String userId, deviceToken;
        public Boolean pushEnabled;
        public Double latitude, longitude;
        public long time;
    }

    /** A charge of the payment gateway to a bound card. */
    public static class GatewayCharge {
        public String userId, pan, purpose;
        public double amount;
        public long time;
    }

    /** A history line in the shape HistoryView reads. */
    public static class HistoryEntry {
        public String place, descriptionFormat, time;
        public JsonArray descriptionParams;
    }
}
