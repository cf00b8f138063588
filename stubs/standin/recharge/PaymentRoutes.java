/* Payment routes of the recharge service stand-in (RechargeServer), as the SDK's payment screens
 * call them (OtherPaymentsActivity, PayUMainActivity, WalletPayer, RechargeGateway):
 *   POST /wallet/mobileredeem                     - pay a recharge order with recharge points
 *   POST|GET /recharge/recieve, /recharge/failure - PayU's callback URLs of a recharge order
 *   POST|GET /wallet/recieve, /wallet/failure     - the same for a recharge points top-up
 *   POST /upi/initiate.json                       - the UPI payment details for a UPI app (payee
 *                                                   from the data file's "upi": vpa, name)
 *   POST /payments/confirm.json                   - a UPI app's answer or a Simpl token
 *   GET  /apprecharge, /appwallet                 - the service's payment page for wallets
 * Answers are computed from the request, the account and the order. The stand-in has no payment
 * gateway behind it: PayU's answer is accepted as paid only with a valid PayU response hash, and
 * nothing confirms UPI, Simpl or wallet payments, so those orders end as "Payment Failed" (status
 * code "3") with the reason. Paying with recharge points takes the points and completes the
 * order. Results in the SDK's comma form: "txnid,amount,code,status,description" for a recharge,
 * "added,amount,oldBalance,newBalance" for a top-up. */
package standin.recharge;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

public class PaymentRoutes {
    static final String JSON = "application/json; charset=utf-8";
    static final String TEXT = "text/plain; charset=utf-8";
    static final String HTML = "text/html; charset=utf-8";

    /** Status of an order that waits for its payment. */
    static final String PENDING = "1";
    static final String SUCCESS = "6";
    static final String FAILED = "3";

    /** An answer: HTTP status, body and its content type. */
    static final class Answer {
        final int status;
        final String body;
        final String contentType;

        Answer(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private final RechargeData data;

    PaymentRoutes(RechargeData data) {
        this.data = data;
    }

    /** The answer of a payment route, or null when the request is not one of them. */
    Answer route(String method, String path, Map<String, String> p) throws Exception {
        boolean post = method.equals("POST");
        boolean get = method.equals("GET");
        if (post && path.equals("/wallet/mobileredeem")) {
            return redeem(p);
        }
        if ((post || get) && (path.equals("/recharge/recieve") || path.equals("/recharge/failure")
                || path.equals("/wallet/recieve") || path.equals("/wallet/failure"))) {
            return payuCallback(path.endsWith("/recieve"), p);
        }
        if (post && path.equals("/upi/initiate.json")) {
            return upiDetails(p);
        }
        if (post && path.equals("/payments/confirm.json")) {
            return confirm(p);
        }
        if (get && (path.equals("/apprecharge") || path.equals("/appwallet"))) {
            return paymentPage(path.equals("/appwallet"), p);
        }
        return null;
    }

    // Recharge points

    private Answer redeem(Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        if (user == null) {
            return redeemRefused(401, "Please log in again.");
        }
        JSONObject order = ownOrder(user, p.get("orderid"));
        if (order == null) {
            return redeemRefused(404, "No such order.");
        }
        if (isTopUp(order)) {
            return redeemRefused(200, "Recharge points cannot buy recharge points.");
        }
        if (!PENDING.equals(order.optString("statuscode"))) {
            return redeemRefused(200, "This order is no longer waiting for its payment.");
        }
        BigDecimal amount = amount(order.optString("amount"));
        BigDecimal asked = amount(p.get("amount"));
        if (amount == null || asked == null || amount.compareTo(asked) != 0) {
            return redeemRefused(200, "The amount does not match the order.");
        }
        JSONObject wallet = user.optJSONObject("wallet");
        if (wallet == null || !wallet.optBoolean("verified", false)) {
            return redeemRefused(200, "Confirm your account to use recharge points.");
        }
        BigDecimal balance = BigDecimal.valueOf(wallet.optDouble("balance", 0));
        if (balance.compareTo(amount) < 0) {
            return redeemRefused(200, "You have ₹" + plain(balance) + " of recharge points; this order needs ₹"
                    + plain(amount) + ".");
        }
        BigDecimal left = balance.subtract(amount);
        synchronized (data) {
            wallet.put("balance", number(left));
            complete(user, order, "wa", "Recharge successful with recharge points");
        }
        JSONObject out = new JSONObject();
        out.put("error", false);
        out.put("ordersuccess", true);
        out.put("number", order.optString("number"));
        out.put("opname", order.optString("providername"));
        out.put("amount", order.optString("amount"));
        out.put("statusmessage", order.optString("status"));
        out.put("statusdescription", order.optString("statusdesc"));
        out.put("balance", number(left));
        return new Answer(200, out.toString(), JSON);
    }

    private static Answer redeemRefused(int status, String message) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("error", true);
        out.put("ordersuccess", false);
        out.put("message", message);
        return new Answer(status, out.toString(), JSON);
    }

    // PayU's callback URLs

    /**
     * PayU posts its answer (status, txnid, amount, hash...) to the success or failure URL. Only
     * "success" with PayU's response hash (salt|status|||||||||||email|firstname|productinfo|
     * amount|txnid|key) pays the order.
     */
    private Answer payuCallback(boolean successUrl, Map<String, String> p) throws Exception {
        JSONObject user = data.userForToken(p.get("auth_token"));
        if (user == null) {
            return new Answer(401, "Please log in again.", TEXT);
        }
        JSONObject order = ownOrder(user, p.get("txnid"));
        if (order == null) {
            return new Answer(404, "No such order.", TEXT);
        }
        String reason;
        boolean paid = false;
        if (successUrl) {
            String status = p.getOrDefault("status", "");
            String expected = RechargeServer.sha512(data.payuSalt() + "|" + status + "|||||||||||"
                    + user.getString("email") + "|" + user.optString("name", "") + "|"
                    + (isTopUp(order) ? "WALLET" : "Recharge") + "|" + order.optString("amount") + "|"
                    + order.optString("txnid") + "|" + data.payuKey());
            paid = status.equalsIgnoreCase("success") && expected.equalsIgnoreCase(p.getOrDefault("hash", ""));
            reason = "PayU did not confirm the payment";
        } else {
            reason = firstOf(p, "error_Message", "message", "field9");
            if (reason.isEmpty()) {
                reason = "The payment was not completed";
            }
        }
        String mode = p.getOrDefault("mode", "payu");
        synchronized (data) {
            if (PENDING.equals(order.optString("statuscode"))) {
                if (paid) {
                    complete(user, order, mode, null);
                } else {
                    fail(order, mode, successUrl ? reason : "PayU: " + reason);
                }
            }
        }
        return new Answer(200, result(user, order), TEXT);
    }

    // UPI apps and Simpl

    private Answer upiDetails(Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        if (user == null) {
            return refused(401, "Please log in again.");
        }
        JSONObject order = ownOrder(user, p.get("txnid"));
        if (order == null) {
            return refused(404, "No such order.");
        }
        String mode = p.getOrDefault("mode", "");
        if (!mode.equals("upi") && !mode.equals("tez") && !mode.equals("paytm")) {
            return refused(200, "UPI is not a payment option for " + modeName(mode) + ".");
        }
        if (!PENDING.equals(order.optString("statuscode"))) {
            return refused(200, "This order is no longer waiting for its payment.");
        }
        JSONObject upi = data.root().optJSONObject("upi");
        JSONObject out = new JSONObject();
        out.put("error", false);
        out.put("pa", upi == null ? "rechargehub@standinbank" : upi.optString("vpa", "rechargehub@standinbank"));
        out.put("pn", upi == null ? "Rechargehub" : upi.optString("name", "Rechargehub"));
        out.put("tr", order.optString("txnid"));
        out.put("tn", (isTopUp(order) ? "Recharge points " : "Recharge ") + order.optString("txnid"));
        out.put("am", order.optString("amount"));
        out.put("cu", "INR");
        synchronized (data) {
            order.put("paymentmode", mode);
        }
        return new Answer(200, out.toString(), JSON);
    }

    /**
     * The app's word on a payment made outside the service: a UPI app's response
     * ("...&Status=SUCCESS&..."), or a Simpl transaction token. No UPI bank or Simpl stands behind
     * the stand-in to confirm money, so the order fails with the reason.
     */
    private Answer confirm(Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        if (user == null) {
            return refused(401, "Please log in again.");
        }
        JSONObject order = ownOrder(user, p.get("txnid"));
        if (order == null) {
            return refused(404, "No such order.");
        }
        String mode = p.getOrDefault("mode", "");
        String response = p.getOrDefault("response", "").trim();
        String reason;
        if (mode.equals("upi") || mode.equals("tez") || mode.equals("paytm")) {
            String appStatus = upiField(response, "Status").toUpperCase();
            if (appStatus.equals("SUCCESS") || appStatus.equals("SUBMITTED")) {
                reason = "The bank has not confirmed this UPI payment";
            } else if (appStatus.equals("FAILURE")) {
                reason = "The UPI payment failed";
            } else {
                reason = "The UPI payment was not completed";
            }
        } else if (mode.equals("simpl")) {
            reason = response.isEmpty() ? "Simpl gave no transaction token"
                    : "Simpl did not accept the transaction token";
        } else {
            return refused(200, modeName(mode) + " payments are not confirmed this way.");
        }
        synchronized (data) {
            if (PENDING.equals(order.optString("statuscode"))) {
                fail(order, mode, reason);
            }
        }
        JSONObject out = new JSONObject();
        out.put("error", false);
        out.put("paid", SUCCESS.equals(order.optString("statuscode")));
        out.put("status", order.optString("status"));
        out.put("statuscode", order.optString("statuscode"));
        out.put("statusdesc", order.optString("statusdesc"));
        out.put("result", result(user, order));
        return new Answer(200, out.toString(), JSON);
    }

    // The payment page (RechargeGateway)

    /**
     * The wallet's payment would continue here; no wallet gateway stands behind the stand-in, so
     * the page tells the app at once, through its "order" bridge, that the payment failed.
     */
    private Answer paymentPage(boolean topUp, Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        String mode = p.getOrDefault("mode", "");
        if (user == null) {
            return new Answer(401, page("Please log in again.", ""), HTML);
        }
        String reason = modeName(mode) + " payments are not available right now";
        if (topUp) {
            String balance = plain(BigDecimal.valueOf(user.optJSONObject("wallet") == null ? 0
                    : user.optJSONObject("wallet").optDouble("balance", 0)));
            String script = "order.setWalletStatus(\"false\", " + JSONObject.quote(p.getOrDefault("txamount", ""))
                    + ", " + JSONObject.quote(balance) + ", " + JSONObject.quote(balance) + ");";
            return new Answer(200, page(reason + ".", script), HTML);
        }
        JSONObject order = ownOrder(user, p.get("txnid"));
        if (order == null) {
            return new Answer(404, page("No such order.", ""), HTML);
        }
        synchronized (data) {
            if (PENDING.equals(order.optString("statuscode"))) {
                fail(order, mode, reason);
            }
        }
        String script = "order.setOrderStatus(\"true\", " + JSONObject.quote(order.optString("providername"))
                + ", " + JSONObject.quote(order.optString("statuscode")) + ", "
                + JSONObject.quote(order.optString("status")) + ", "
                + JSONObject.quote(order.optString("statusdesc")) + ");";
        return new Answer(200, page(order.optString("statusdesc") + ".", script), HTML);
    }

    private static String page(String text, String script) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Payment</title></head><body><p>" + text.replace("&", "&amp;").replace("<", "&lt;")
                + "</p>" + (script.isEmpty() ? "" : "<script>if (window.order) { " + script + " }</script>")
                + "</body></html>";
    }

    // Orders

    private JSONObject ownOrder(JSONObject user, String txnid) throws JSONException {
        JSONObject order = txnid == null ? null : data.order(txnid.trim());
        if (order == null || !user.getString("email").equalsIgnoreCase(order.optString("email"))) {
            return null;
        }
        return order;
    }

    private static boolean isTopUp(JSONObject order) {
        return order.optString("type").equalsIgnoreCase("wallet");
    }

    /** A paid order: a top-up credits the account's points; a recharge is done. */
    private static void complete(JSONObject user, JSONObject order, String mode, String description)
            throws JSONException {
        order.put("paymentmode", mode);
        order.put("status", "Success");
        order.put("statuscode", SUCCESS);
        if (isTopUp(order)) {
            JSONObject wallet = user.optJSONObject("wallet");
            BigDecimal balance = BigDecimal.valueOf(wallet == null ? 0 : wallet.optDouble("balance", 0));
            BigDecimal added = amount(order.optString("amount"));
            order.put("old_balance", plain(balance));
            if (wallet != null && added != null) {
                wallet.put("balance", number(balance.add(added)));
            }
            order.put("statusdesc", description != null ? description : "Recharge points added");
        } else {
            order.put("statusdesc", description != null ? description : "Recharge successful");
            order.put("operator_confirmation_id", "SI" + order.optString("txnid").replaceAll("[^0-9]", ""));
        }
    }

    private static void fail(JSONObject order, String mode, String reason) throws JSONException {
        order.put("paymentmode", mode);
        order.put("status", "Payment Failed");
        order.put("statuscode", FAILED);
        order.put("statusdesc", reason);
        order.put("refundable", false);
    }

    /** The order's outcome in the SDK's comma form. */
    private static String result(JSONObject user, JSONObject order) {
        if (isTopUp(order)) {
            JSONObject wallet = user.optJSONObject("wallet");
            String balance = plain(BigDecimal.valueOf(wallet == null ? 0 : wallet.optDouble("balance", 0)));
            boolean added = SUCCESS.equals(order.optString("statuscode"));
            String old = added ? order.optString("old_balance", balance) : balance;
            return added + "," + clean(order.optString("amount")) + "," + clean(old) + "," + balance;
        }
        return clean(order.optString("txnid")) + "," + clean(order.optString("amount")) + ","
                + clean(order.optString("statuscode")) + "," + clean(order.optString("status")) + ","
                + clean(order.optString("statusdesc"));
    }

    // Helpers

    private static JSONObject refusal(String message) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("error", true);
        out.put("message", message);
        return out;
    }

    private static Answer refused(int status, String message) throws JSONException {
        return new Answer(status, refusal(message).toString(), JSON);
    }

    /** A field of a UPI app response "k1=v1&k2=v2", matched without case; "" when absent. */
    private static String upiField(String response, String name) {
        for (String piece : response.split("&")) {
            int eq = piece.indexOf('=');
            if (eq > 0 && piece.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return piece.substring(eq + 1).trim();
            }
        }
        return "";
    }

    private static String firstOf(Map<String, String> p, String... names) {
        for (String name : names) {
            String value = p.get(name);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    static String modeName(String mode) {
        switch (mode) {
            case "mobikwik": return "MobiKwik";
            case "freecharge": return "Freecharge";
            case "amazon": return "Amazon Pay";
            case "jio": return "Jio Money";
            case "lazypay": return "LazyPay";
            case "epaylater": return "ePayLater";
            case "paypal": return "PayPal";
            case "phonepe": return "PhonePe";
            case "ola": return "Ola Money";
            case "upi": return "UPI";
            case "tez": return "Google Pay";
            case "paytm": return "Paytm";
            case "simpl": return "Simpl";
            case "wa": return "Recharge points";
            default: return mode.isEmpty() ? "This option's" : mode;
        }
    }

    /** Commas and line breaks would split a result field. */
    private static String clean(String text) {
        return text == null ? "" : text.replace(',', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }

    private static BigDecimal amount(String text) {
        try {
            BigDecimal value = new BigDecimal(text == null ? "" : text.trim());
            return value.signum() > 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /** A whole amount as an int (as the data file keeps balances), else as a double. */
    private static Object number(BigDecimal value) {
        BigDecimal v = value.stripTrailingZeros();
        return v.scale() <= 0 ? (Object) v.intValueExact() : (Object) v.doubleValue();
    }
}
