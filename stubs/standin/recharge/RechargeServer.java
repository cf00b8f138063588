/* Stand-in for the recharge service the in-app recharge SDK talks to (com.pelviria.rechargesdk's
 * SharedVariables.url and the app's AppConstants.ENDPOINT_ORDERS, both from the setting
 * sydavel.recharge.url): a small working HTTP server on loopback. It answers from the request and
 * the data file (see RechargeData):
 *   POST /login.json, /signup.json          - the recharge account login (ui.rechargenow.LoginActivity)
 *   POST /apprechargeoptions.json           - a recharge order with its payment options
 *                                             (network.RechargeConnector.getJSON)
 *   POST /appwalletoptions.json             - a recharge points top-up order
 *   GET  /wallet.json                       - the recharge points balance
 *   GET  /wallet/confirm_account.json       - confirms the account with the emailed code
 *   GET  /wallet/resend_confirmation.json   - emails the account's confirmation code again
 *   GET  /orders/<txnid>/status.json        - an order's status (recharge.StatusTask)
 *   GET  /orders                            - the account's orders by kind (ui.rechargenow.orders)
 *   GET  /orders/<txnid>.json               - one order, as an order-status link gives it
 *   GET  /orders/<txnid>/support|refund|receipt|voucher - the order's web pages
 *   the payment routes of PaymentRoutes (recharge points, PayU callbacks, UPI, Simpl, the
 *   payment page) and the checkout routes of CheckoutRoutes (coupons, part payment with points,
 *   phone OTP, net banking redirect, order pages)
 * Calls other than login and sign-up need the account's auth_token. */
package standin.recharge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RechargeServer {
    /** Orders per page of GET /orders. */
    static final int PAGE_SIZE = 10;
    /** Limits of a recharge points top-up, in rupees. */
    static final int WALLET_MIN = 1;
    static final int WALLET_MAX = 10000;

    private final HttpServer http;
    private final RechargeData data;
    private final PaymentRoutes payments;
    private final CheckoutRoutes checkout;

    private RechargeServer(HttpServer http, RechargeData data) {
        this.http = http;
        this.data = data;
        this.payments = new PaymentRoutes(data);
        this.checkout = new CheckoutRoutes(data);
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static RechargeServer start() throws IOException {
        return start(0);
    }

    /** Starts a server on 127.0.0.1 at the given port (0: any free port). */
    public static RechargeServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RechargeServer server = new RechargeServer(http, RechargeData.load());
        http.createContext("/", server::dispatch);
        http.start();
        return server;
    }

    /** e.g. "http://127.0.0.1:41234"; give it to the app as the setting sydavel.recharge.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public RechargeData data() {
        return data;
    }

    private static class Reply {
        final int status;
        final String json;
        final String contentType;

        Reply(int status, JSONObject body) {
            this(status, body.toString(), "application/json; charset=utf-8");
        }

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.json = body;
            this.contentType = contentType;
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            Map<String, String> params = new HashMap<>();
            decodeForm(uri.getRawQuery(), params);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType == null || contentType.startsWith("application/x-www-form-urlencoded")) {
                decodeForm(body, params);
            }
            reply = route(method, path, params);
        } catch (Exception e) {
            reply = new Reply(500, message(true, e.toString()));
        }
        byte[] out = reply.json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(String method, String path, Map<String, String> p) throws Exception {
        boolean post = method.equals("POST");
        boolean get = method.equals("GET");
        PaymentRoutes.Answer payment = payments.route(method, path, p);
        if (payment == null) {
            payment = checkout.route(method, path, p);
        }
        if (payment != null) {
            return new Reply(payment.status, payment.body, payment.contentType);
        }
        if (post && path.equals("/login.json")) {
            return login(p);
        }
        if (post && path.equals("/signup.json")) {
            return signup(p);
        }
        if (post && path.equals("/apprechargeoptions.json")) {
            return rechargeOptions(p);
        }
        if (post && path.equals("/appwalletoptions.json")) {
            return walletOptions(p);
        }
        if (get && path.equals("/wallet.json")) {
            return wallet(p);
        }
        if (get && path.equals("/wallet/confirm_account.json")) {
            return confirmAccount(p);
        }
        if (get && path.equals("/wallet/resend_confirmation.json")) {
            return resendConfirmation(p);
        }
        if (get && (path.equals("/orders") || path.equals("/orders.json"))) {
            return orders(p);
        }
        if (get && path.startsWith("/orders/") && path.endsWith("/status.json")) {
            String id = URLDecoder.decode(path.substring("/orders/".length(),
                    path.length() - "/status.json".length()), StandardCharsets.UTF_8);
            return status(id, p);
        }
        if (get && path.matches("/orders/[^/]+\\.json")) {
            return orderDetail(URLDecoder.decode(path.substring("/orders/".length(),
                    path.length() - ".json".length()), StandardCharsets.UTF_8), p);
        }
        if (get && path.matches("/orders/[^/]+/(support|refund|receipt|voucher)")) {
            String[] parts = path.split("/");
            return orderPage(URLDecoder.decode(parts[2], StandardCharsets.UTF_8), parts[3], p);
        }
        return new Reply(404, message(true, "no such endpoint: " + method + " " + path));
    }

    // Accounts

    private Reply login(Map<String, String> p) throws JSONException {
        String email = p.getOrDefault("email", "").trim();
        JSONObject user = data.checkLogin(email, p.getOrDefault("password", ""));
        if (user == null) {
            return new Reply(401, message(true, "The email or password is not right."));
        }
        return new Reply(200, session(user));
    }

    private Reply signup(Map<String, String> p) throws JSONException {
        String email = p.getOrDefault("email", "").trim();
        String password = p.getOrDefault("password", "");
        String name = p.getOrDefault("name", "").trim();
        String mobile = p.getOrDefault("mobile", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return new Reply(422, message(true, "Enter a valid email address."));
        }
        if (password.length() < 6) {
            return new Reply(422, message(true, "The password needs at least 6 characters."));
        }
        if (name.isEmpty()) {
            return new Reply(422, message(true, "Enter your name."));
        }
        if (!mobile.isEmpty() && !mobile.matches("[0-9]{10}")) {
            return new Reply(422, message(true, "Enter a 10 digit mobile number."));
        }
        if (data.hasUser(email)) {
            return new Reply(409, message(true, "An account with this email exists. Log in instead."));
        }
        return new Reply(200, session(data.addUser(email, password, name, mobile)));
    }

    private JSONObject session(JSONObject user) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("error", false);
        out.put("auth_token", data.newSession(user));
        out.put("email", user.getString("email"));
        out.put("name", user.optString("name", ""));
        out.put("mobile", user.optString("mobile", ""));
        return out;
    }

    // Orders with their payment options

    private Reply rechargeOptions(Map<String, String> p) throws Exception {
        JSONObject user = data.userForToken(p.get("auth_token"));
        if (user == null) {
            return new Reply(401, errors("Please log in again to recharge."));
        }
        String type = p.getOrDefault("type", "mobile");
        String number = p.getOrDefault("number", "").trim();
        String code = p.getOrDefault("operator", "");
        JSONObject operator = data.operator(code);
        if (operator == null) {
            return new Reply(200, errors("This operator is not available for in-app recharge."));
        }
        String operatorName = operator.optString("name", "Operator");
        BigDecimal amount = amount(p.get("amount"));
        if (amount == null) {
            return new Reply(200, errors("Enter the amount to recharge."));
        }
        int min = operator.optInt("min", 10);
        int max = operator.optInt("max", 10000);
        if (amount.compareTo(BigDecimal.valueOf(min)) < 0 || amount.compareTo(BigDecimal.valueOf(max)) > 0) {
            return new Reply(200, errors("The amount for " + operatorName + " must be between ₹" + min
                    + " and ₹" + max + "."));
        }
        JSONObject rule = data.numberRule(type);
        if (number.isEmpty() || (rule != null && !number.matches(rule.optString("pattern")))) {
            return new Reply(200, errors(rule != null ? rule.optString("message")
                    : "Enter the number or account id to recharge."));
        }

        int fee = data.convenienceFee(type);
        BigDecimal total = amount.add(BigDecimal.valueOf(fee));
        boolean prepaid = !"false".equalsIgnoreCase(p.getOrDefault("isprepaid", "true"));
        String notice = operator.optString("warning", "");
        // A notice is shown once as a warning; the app repeats the request with letitgothrough=1.
        boolean warning = !notice.isEmpty() && !"1".equals(p.getOrDefault("letitgothrough", "0"));
        String txnid = warning ? "" : data.newOrderId("RN");

        JSONObject out = options(user, txnid, total, "Recharge");
        out.put("warning", warning);
        out.put("warnings", warning ? new JSONArray().put(notice) : new JSONArray());
        out.put("convenience_fee", fee);
        JSONObject detail = out.getJSONObject("orderdetail");
        detail.put("actual_amount", plain(amount));
        detail.put("phone", number);
        detail.put("operator", operatorName);
        detail.put("type", prepaid ? (type.equalsIgnoreCase("mobile") ? "Prepaid" : capitalize(type))
                : "Bill");

        if (!warning) {
            JSONObject order = new JSONObject();
            order.put("txnid", txnid);
            order.put("email", user.getString("email"));
            order.put("type", type);
            order.put("number", number);
            order.put("provider", code);
            order.put("providername", operatorName);
            order.put("amount", plain(total));
            order.put("recharge_type", p.getOrDefault("atype", "R"));
            order.put("coupon_code", p.getOrDefault("coupon_code", ""));
            order.put("status", "Payment pending");
            order.put("statuscode", "1");
            order.put("statusdesc", "The order waits for its payment.");
            order.put("refundable", false);
            order.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()));
            order.put("operator_confirmation_id", "");
            data.addOrder(order);
        }
        return new Reply(200, out);
    }

    private Reply walletOptions(Map<String, String> p) throws Exception {
        JSONObject user = data.userForToken(p.get("auth_token"));
        if (user == null) {
            return new Reply(401, errors("Please log in again to add recharge points."));
        }
        BigDecimal amount = amount(p.get("amount"));
        if (amount == null || amount.compareTo(BigDecimal.valueOf(WALLET_MIN)) < 0
                || amount.compareTo(BigDecimal.valueOf(WALLET_MAX)) > 0) {
            return new Reply(200, errors("Add between ₹" + WALLET_MIN + " and ₹" + WALLET_MAX
                    + " of recharge points."));
        }
        String txnid = data.newOrderId("WL");
        JSONObject out = options(user, txnid, amount, "WALLET");
        // Recharge points are not bought with recharge points.
        out.put("walletenabled", false);
        out.put("walletpartialbalanceavailable", false);
        out.put("walletpartialbalance", 0);
        JSONObject detail = out.getJSONObject("orderdetail");
        detail.put("phone", user.optString("mobile", ""));
        detail.put("operator", "Recharge Points");
        detail.put("type", "Wallet");

        JSONObject order = new JSONObject();
        order.put("txnid", txnid);
        order.put("email", user.getString("email"));
        order.put("type", "wallet");
        order.put("number", user.optString("mobile", ""));
        order.put("provider", "wallet");
        order.put("providername", "Recharge Points");
        order.put("amount", plain(amount));
        order.put("recharge_type", "W");
        order.put("status", "Payment pending");
        order.put("statuscode", "1");
        order.put("statusdesc", "The top-up waits for its payment.");
        order.put("refundable", false);
        order.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()));
        order.put("operator_confirmation_id", "");
        data.addOrder(order);
        return new Reply(200, out);
    }

    /**
     * The parts of an order answer both kinds share: the order detail with its PayU hashes, the
     * enabled payment options and offers, the banks and the account's recharge points.
     */
    private JSONObject options(JSONObject user, String txnid, BigDecimal total, String productInfo)
            throws Exception {
        String key = data.payuKey();
        String salt = data.payuSalt();
        String email = user.getString("email");
        String firstName = user.optString("name", "");
        String amount = plain(total);
        String credentials = key + ":" + email;

        JSONObject detail = new JSONObject();
        detail.put("txnid", txnid);
        detail.put("amount", amount);
        detail.put("actual_amount", amount);
        detail.put("Email", email);
        detail.put("firstname", firstName);
        detail.put("userorderid", txnid);
        detail.put("user_credentials", credentials);
        // PayU's request hashes: payment, and the stored-card commands.
        detail.put("Hash", txnid.isEmpty() ? "" : sha512(key + "|" + txnid + "|" + amount + "|"
                + productInfo + "|" + firstName + "|" + email + "|||||||||||" + salt));
        detail.put("stored_card_hash", sha512(key + "|payment_related_details_for_mobile_sdk|"
                + credentials + "|" + salt));
        detail.put("get_stored_card_hash", sha512(key + "|get_user_cards|" + credentials + "|" + salt));
        detail.put("deleted_stored_card_hash", sha512(key + "|delete_user_card|" + credentials + "|" + salt));

        JSONObject out = new JSONObject();
        out.put("error", false);
        out.put("errors", new JSONArray());
        out.put("errormessage", "");
        out.put("orderdetail", detail);
        out.put("payu_key", key);
        out.put("cashback_amount", 0);
        out.put("couponapplied", false);
        out.put("ola_orderdetail", "");
        copyInto(data.root().optJSONObject("paymentOptions"), out);
        copyInto(data.root().optJSONObject("offers"), out);
        JSONArray banks = data.root().optJSONArray("banks");
        out.put("banks", banks == null ? new JSONArray() : new JSONArray(banks.toString()));

        JSONObject wallet = user.optJSONObject("wallet");
        int balance = wallet == null ? 0 : wallet.optInt("balance", 0);
        boolean verified = wallet != null && wallet.optBoolean("verified", false);
        out.put("walletenabled", verified && total.compareTo(BigDecimal.valueOf(balance)) <= 0);
        out.put("wallet_suppressed", !verified && balance > 0);
        boolean partial = verified && balance > 0 && total.compareTo(BigDecimal.valueOf(balance)) > 0;
        out.put("walletpartialbalanceavailable", partial);
        out.put("walletpartialbalance", partial ? balance : 0);
        out.put("user_otp_verified", !user.optString("mobile", "").isEmpty());
        return out;
    }

    // Recharge points, order status and lists

    private Reply wallet(Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        if (user == null) {
            return new Reply(401, message(true, "Please log in again."));
        }
        JSONObject wallet = user.optJSONObject("wallet");
        JSONObject out = new JSONObject();
        out.put("balance", wallet == null ? 0 : wallet.optInt("balance", 0));
        out.put("verified", wallet != null && wallet.optBoolean("verified", false));
        out.put("expiry_date", wallet == null ? "" : wallet.optString("expiry_date", ""));
        out.put("expiry_message", wallet == null ? "" : wallet.optString("expiry_message", ""));
        return new Reply(200, out);
    }

    /** The account is confirmed by the code emailed to it (the wallet's "confirmation_code"). */
    private Reply confirmAccount(Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        JSONObject wallet = user == null ? null : user.optJSONObject("wallet");
        if (wallet == null) {
            return new Reply(401, confirmation(true, "Please log in again."));
        }
        synchronized (data) {
            if (wallet.optBoolean("verified", false)) {
                return new Reply(200, confirmation(false, "Your account is already confirmed."));
            }
            String code = wallet.optString("confirmation_code", "");
            if (code.isEmpty() || !code.equals(p.getOrDefault("confirmation_code", "").trim())) {
                return new Reply(200, confirmation(true, "The confirmation code is not right."));
            }
            wallet.put("verified", true);
            wallet.remove("confirmation_code");
        }
        return new Reply(200, confirmation(false, "Your account is confirmed. You can now use recharge points."));
    }

    /** Sends the account's confirmation code to its email again (a new code if it had none). */
    private Reply resendConfirmation(Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        JSONObject wallet = user == null ? null : user.optJSONObject("wallet");
        if (wallet == null) {
            return new Reply(401, confirmation(true, "Please log in again."));
        }
        if (wallet.optBoolean("verified", false)) {
            return new Reply(200, confirmation(true, "Your account is already confirmed."));
        }
        synchronized (data) {
            if (wallet.optString("confirmation_code", "").isEmpty()) {
                wallet.put("confirmation_code", String.format("%06d", new java.util.Random().nextInt(1000000)));
            }
        }
        return new Reply(200, confirmation(false, "The confirmation code is sent to " + user.getString("email") + "."));
    }

    private static JSONObject confirmation(boolean error, String text) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("errorflag", error);
        o.put("message", text);
        return o;
    }

    private Reply status(String txnid, Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        if (user == null) {
            return new Reply(401, message(true, "Please log in again."));
        }
        JSONObject order = data.order(txnid);
        if (order == null || !user.getString("email").equalsIgnoreCase(order.optString("email"))) {
            return new Reply(404, message(true, "No such order."));
        }
        JSONObject out = new JSONObject();
        out.put("orderid", txnid);
        out.put("carrier", order.optString("providername", ""));
        out.put("number", order.optString("number", ""));
        out.put("amount", order.optString("amount", ""));
        out.put("status", order.optString("status", ""));
        out.put("statuscode", order.optString("statuscode", ""));
        out.put("statusdesc", order.optString("statusdesc", ""));
        return new Reply(200, out);
    }

    /** One order as an order-status link answers it (ui.rechargenow.orders.OrderDetailActivity). */
    private Reply orderDetail(String txnid, Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        JSONObject order = data.order(txnid);
        if (user == null || order == null || !user.getString("email").equalsIgnoreCase(order.optString("email"))) {
            return new Reply(user == null ? 401 : 404, message(true, "No such order for this account."));
        }
        JSONObject out = row(order);
        out.put("message", order.optString("status"));
        out.put("description", order.optString("statusdesc"));
        return new Reply(200, out);
    }

    /** An order's support, refund, receipt or voucher page, as the app's web view shows it. */
    private Reply orderPage(String txnid, String page, Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        JSONObject order = data.order(txnid);
        String body;
        if (user == null || order == null || !user.getString("email").equalsIgnoreCase(order.optString("email"))) {
            body = "<p>Log in to see this order.</p>";
        } else if (page.equals("refund") && !order.optBoolean("refundable", false)) {
            body = "<p>Order " + txnid + " cannot be refunded.</p>";
        } else if ((page.equals("receipt") || page.equals("voucher")) && !"6".equals(order.optString("statuscode"))) {
            body = "<p>Order " + txnid + " has no " + page + " yet: " + order.optString("status") + ".</p>";
        } else {
            body = "<h1>" + capitalize(page) + " for order " + txnid + "</h1><p>" + order.optString("providername")
                    + " " + order.optString("number") + ", Rs " + order.optString("amount") + ": "
                    + order.optString("status") + "</p>";
        }
        return new Reply(200, "<html><body>" + body + "</body></html>", "text/html; charset=utf-8");
    }

    private Reply orders(Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        if (user == null) {
            return new Reply(401, message(true, "Please log in again."));
        }
        String kind = p.getOrDefault("type", "");
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        } catch (NumberFormatException ignored) {
        }
        List<JSONObject> all = data.ordersOf(user.getString("email"));
        JSONArray list = new JSONArray();
        int index = 0;
        for (JSONObject order : all) {
            if (!kind.isEmpty() && !kind.equals(kindOf(order.optString("statuscode")))) {
                continue;
            }
            if (index >= (page - 1) * PAGE_SIZE && index < page * PAGE_SIZE) {
                list.put(row(order));
            }
            index++;
        }
        JSONObject out = new JSONObject();
        out.put("orders", list);
        return new Reply(200, out);
    }

    /** An order in the form of the orders list. */
    private static JSONObject row(JSONObject order) throws JSONException {
        JSONObject row = new JSONObject();
        row.put("type", order.optString("type"));
        row.put("number", order.optString("number"));
        row.put("provider", order.optString("provider"));
        row.put("providername", order.optString("providername"));
        row.put("amount", order.optString("amount"));
        row.put("recharge_type", order.optString("recharge_type"));
        row.put("order-id", order.optString("txnid"));
        row.put("status", order.optString("status"));
        row.put("status_more_info", order.optString("statusdesc"));
        row.put("refundable", order.optBoolean("refundable", false));
        row.put("date", order.optString("date"));
        row.put("operator_confirmation_id", order.optString("operator_confirmation_id"));
        return row;
    }

    /** The list an order's status code puts it in, by the names the app asks for. */
    static String kindOf(String statuscode) {
        switch (statuscode) {
            case "6":
                return "successful";
            case "3":
            case "7":
                return "failure";
            case "1":
            case "":
                return "paymentnotprocessed";
            default:
                return "inprogress";
        }
    }

    // Helpers

    private static JSONObject message(boolean error, String text) {
        JSONObject o = new JSONObject();
        try {
            o.put("error", error);
            o.put("message", text);
        } catch (JSONException ignored) {
        }
        return o;
    }

    /** An order answer that refuses the order: the flags and texts, and no order detail. */
    private static JSONObject errors(String text) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("error", true);
        o.put("warning", false);
        o.put("errors", new JSONArray().put(text));
        o.put("warnings", new JSONArray());
        o.put("errormessage", text);
        return o;
    }

    private static void copyInto(JSONObject from, JSONObject to) throws JSONException {
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            to.put(k, from.get(k));
        }
    }

    /** A positive amount in rupees, or null. */
    private static BigDecimal amount(String text) {
        try {
            BigDecimal value = new BigDecimal(text == null ? "" : text.trim());
            return value.signum() > 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "199" for 199, "199.5" for 199.50. */
    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    static String sha512(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static void decodeForm(String raw, Map<String, String> into) {
        if (raw == null) {
            return;
        }
        for (String piece : raw.split("&")) {
            if (piece.isEmpty()) {
                continue;
            }
            int eq = piece.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? piece : piece.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(piece.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(name, value);
        }
    }
}
