/* Data of the recharge service stand-in: accounts (with their recharge points, the confirmation
 * code of an unconfirmed account, and past orders),
 * operators with their amount limits and notices, number rules, convenience fees, the payment
 * options, offers and net banking banks the service enables, and the PayU key and salt its hashes
 * use. Read from the file named by the setting standin.recharge.data, else the classpath resource
 * standin/recharge/recharge.json, else stubs/standin/recharge/recharge.json under the working
 * directory. Accounts, sessions and orders made while it runs are kept in memory. */
package standin.recharge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RechargeData {
    private final JSONObject root;
    /** Accounts by lower-case email. */
    private final Map<String, JSONObject> usersByEmail = new HashMap<>();
    /** Email by session token. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Orders by transaction id, each with the "email" of its account. */
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final List<String> orderIds = new ArrayList<>();
    private int nextOrder = 200001;

    RechargeData(JSONObject root) throws JSONException {
        this.root = root;
        JSONArray users = root.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = new JSONObject(users.getJSONObject(i).toString());
            String email = user.getString("email").toLowerCase();
            usersByEmail.put(email, user);
            if (!user.optString("token", "").isEmpty()) {
                sessions.put(user.getString("token"), email);
            }
            JSONArray past = user.optJSONArray("orders");
            for (int j = 0; past != null && j < past.length(); j++) {
                JSONObject order = past.getJSONObject(j);
                order.put("email", email);
                addOrder(order);
            }
            user.remove("orders");
        }
    }

    static RechargeData load() throws IOException {
        String text;
        String file = System.getProperty("standin.recharge.data");
        if (file != null && !file.isEmpty()) {
            text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } else {
            InputStream in = RechargeData.class.getResourceAsStream("/standin/recharge/recharge.json");
            if (in != null) {
                try (InputStream s = in) {
                    text = new String(s.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else {
                text = new String(Files.readAllBytes(Paths.get("stubs", "standin", "recharge",
                        "recharge.json")), StandardCharsets.UTF_8);
            }
        }
        try {
            return new RechargeData(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("bad recharge stand-in data file: " + e.getMessage(), e);
        }
    }

    public JSONObject root() {
        return root;
    }

    // Accounts and sessions

    /** The account of email when password matches, else null. */
    public synchronized JSONObject checkLogin(String email, String password) {
        JSONObject user = usersByEmail.get(email.toLowerCase());
        return user != null && user.optString("password").equals(password) ? user : null;
    }

    public synchronized boolean hasUser(String email) {
        return usersByEmail.containsKey(email.toLowerCase());
    }

    /** A new account without recharge points. */
    public synchronized JSONObject addUser(String email, String password, String name, String mobile)
            throws JSONException {
        JSONObject user = new JSONObject();
        user.put("email", email);
        user.put("password", password);
        user.put("name", name);
        user.put("mobile", mobile);
        JSONObject wallet = new JSONObject();
        wallet.put("balance", 0);
        wallet.put("verified", false);
        wallet.put("expiry_date", "");
        wallet.put("expiry_message", "");
        user.put("wallet", wallet);
        usersByEmail.put(email.toLowerCase(), user);
        return user;
    }

    /** A new session token for the account. */
    public synchronized String newSession(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user.getString("email").toLowerCase());
        return token;
    }

    /** The account a token belongs to, or null. */
    public synchronized JSONObject userForToken(String token) {
        String email = token == null ? null : sessions.get(token);
        return email == null ? null : usersByEmail.get(email);
    }

    // Orders

    public synchronized String newOrderId(String prefix) {
        return prefix + (nextOrder++);
    }

    public synchronized void addOrder(JSONObject order) throws JSONException {
        String id = order.getString("txnid");
        if (!orders.containsKey(id)) {
            orderIds.add(id);
        }
        orders.put(id, order);
    }

    public synchronized JSONObject order(String txnid) {
        return orders.get(txnid);
    }

    /** The account's orders, newest first. */
    public synchronized List<JSONObject> ordersOf(String email) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = orderIds.size() - 1; i >= 0; i--) {
            JSONObject order = orders.get(orderIds.get(i));
            if (email.equalsIgnoreCase(order.optString("email"))) {
                out.add(order);
            }
        }
        return out;
    }

    // Tables

    /** The operator with this code, or null for a code the service does not know. */
    public JSONObject operator(String code) {
        JSONObject operators = root.optJSONObject("operators");
        return operators == null || code == null ? null : operators.optJSONObject(code);
    }

    /**
     * The rule of a number of this recharge type: the "pattern" it must match and the "message"
     * that refuses it; null for any non-empty number.
     */
    public JSONObject numberRule(String type) {
        JSONObject rules = root.optJSONObject("numberRules");
        return rules == null || type == null ? null : rules.optJSONObject(type.toLowerCase());
    }

    public int convenienceFee(String type) {
        JSONObject fees = root.optJSONObject("convenienceFee");
        return fees == null || type == null ? 0 : fees.optInt(type.toLowerCase(), 0);
    }

    public String payuKey() {
        JSONObject payu = root.optJSONObject("payu");
        return payu == null ? "" : payu.optString("key", "");
    }

    public String payuSalt() {
        JSONObject payu = root.optJSONObject("payu");
        return payu == null ? "" : payu.optString("salt", "");
    }
}
