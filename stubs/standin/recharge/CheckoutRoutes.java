/* Checkout routes of the recharge service stand-in (RechargeServer), as the SDK's payment option
 * and status screens call them:
 *   GET  /coupons/apply.json                 - apply a coupon of the data file's "coupons" to a
 *                                              pending order (recharge.CouponTask)
 *   POST /wallet/use_partial_balance.json    - pay part of a pending order with recharge points
 *                                              (recharge.PartialPaymentTask)
 *   POST /wallet/initiate_otp_verification   - send an OTP to a phone number (the card screen's
 *                                              OTP gate); the code is kept per number for a test
 *                                              to hand over, as an SMS would (lastOtpTo)
 *   POST /wallet/confirm_otp_verification    - check it; the number becomes the account's
 *   POST /tpslredirect                       - the net banking redirect (payuui.PayUNetBankingActivity)
 *   GET  /orders/<txnid>/support|refund|receipt|voucher - an order's pages (recharge.StatusActivity)
 * Repriced orders get a new PayU payment hash. No bank stands behind the net banking redirect, so
 * the order fails with the reason and the page tells the app through its "order" bridge. */
package standin.recharge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CheckoutRoutes {
    private static final Map<String, String> LAST_OTP = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final RechargeData data;

    CheckoutRoutes(RechargeData data) {
        this.data = data;
    }

    /** The last OTP sent to the 10-digit number, or null. */
    public static String lastOtpTo(String phone) {
        return LAST_OTP.get(phone);
    }

    PaymentRoutes.Answer route(String method, String path, Map<String, String> p) throws Exception {
        boolean post = method.equals("POST");
        boolean get = method.equals("GET");
        if (get && path.equals("/coupons/apply.json")) {
            return json(coupon(p));
        }
        if (post && path.equals("/wallet/use_partial_balance.json")) {
            return json(partial(p));
        }
        if (post && path.equals("/wallet/initiate_otp_verification")) {
            return json(sendOtp(p));
        }
        if (post && path.equals("/wallet/confirm_otp_verification")) {
            return json(confirmOtp(p));
        }
        if (post && path.equals("/tpslredirect")) {
            return netBanking(p);
        }
        if (get && path.matches("/orders/[^/]+/(support|refund|receipt|voucher)")) {
            String[] parts = path.split("/");
            return orderPage(java.net.URLDecoder.decode(parts[2], "UTF-8"), parts[3], p);
        }
        return null;
    }

    // Coupons and recharge points

    private JSONObject coupon(Map<String, String> p) throws Exception {
        JSONObject user = data.userForToken(p.get("auth_token"));
        JSONObject order = pendingOrder(user, p.get("couponorderid"));
        String code = p.getOrDefault("couponcode", "").trim().toUpperCase();
        JSONObject coupons = data.root().optJSONObject("coupons");
        JSONObject coupon = coupons == null ? null : coupons.optJSONObject(code);
        String error = null;
        if (user == null) {
            error = "Please log in again.";
        } else if (order == null || order.optString("type").equalsIgnoreCase("wallet")) {
            error = "Coupons apply only to a recharge waiting for its payment.";
        } else if (coupon == null) {
            error = "The coupon " + code + " is not valid.";
        } else if (!order.optString("coupon").isEmpty()) {
            error = "A coupon is already applied to this order.";
        } else if (new BigDecimal(order.optString("amount")).compareTo(
                BigDecimal.valueOf(coupon.optInt("min_amount", 0))) < 0) {
            error = "The coupon " + code + " needs an order of at least ₹" + coupon.optInt("min_amount") + ".";
        }
        JSONObject out = new JSONObject();
        out.put("errorapplying", error != null);
        if (error != null) {
            out.put("errormessage", new JSONArray().put(error));
            return out;
        }
        BigDecimal amount = new BigDecimal(order.optString("amount"))
                .subtract(BigDecimal.valueOf(coupon.optInt("discount", 0))).max(BigDecimal.ONE);
        synchronized (data) {
            order.put("coupon", code);
            order.put("amount", plain(amount));
        }
        out.put("orderdetail", detail(user, order));
        out.put("cashback_amount", coupon.optInt("cashback", 0));
        return out;
    }

    private JSONObject partial(Map<String, String> p) throws Exception {
        JSONObject user = data.userForToken(p.get("auth_token"));
        JSONObject order = pendingOrder(user, p.get("orderid"));
        JSONObject out = new JSONObject();
        if (order == null) {
            out.put("error", true);
            out.put("message", "No such order waiting for its payment.");
            return out;
        }
        JSONObject wallet = user.optJSONObject("wallet");
        BigDecimal full = new BigDecimal(order.optString("full_amount", order.optString("amount")));
        BigDecimal points = BigDecimal.valueOf(wallet == null || !wallet.optBoolean("verified", false) ? 0
                : wallet.optInt("balance", 0)).min(full.subtract(BigDecimal.ONE));
        boolean use = "true".equalsIgnoreCase(p.get("use_balance")) && points.signum() > 0;
        BigDecimal pay = use ? full.subtract(points) : full;
        synchronized (data) {
            order.put("full_amount", plain(full));
            order.put("points_used", use ? plain(points) : "0");
            order.put("amount", plain(pay));
        }
        out.put("payment_amount", pay.setScale(0, RoundingMode.CEILING).intValue());
        out.put("orderdetail", detail(user, order));
        out.put("ola_orderdetail", "");
        return out;
    }

    /** An order's PayU details, as the order answers give them, for its current amount. */
    private JSONObject detail(JSONObject user, JSONObject order) throws Exception {
        String key = data.payuKey();
        String salt = data.payuSalt();
        String email = user.getString("email");
        String credentials = key + ":" + email;
        String txnid = order.optString("txnid");
        String amount = order.optString("amount");
        JSONObject d = new JSONObject();
        d.put("txnid", txnid);
        d.put("amount", amount);
        d.put("Email", email);
        d.put("user_credentials", credentials);
        d.put("Hash", RechargeServer.sha512(key + "|" + txnid + "|" + amount + "|Recharge|"
                + user.optString("name", "") + "|" + email + "|||||||||||" + salt));
        d.put("stored_card_hash", RechargeServer.sha512(key + "|payment_related_details_for_mobile_sdk|"
                + credentials + "|" + salt));
        d.put("get_stored_card_hash", RechargeServer.sha512(key + "|get_user_cards|" + credentials + "|" + salt));
        d.put("deleted_stored_card_hash", RechargeServer.sha512(key + "|delete_user_card|" + credentials + "|"
                + salt));
        return d;
    }

    // Phone number confirmation

    private JSONObject sendOtp(Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        String phone = p.getOrDefault("phone_number", "").trim();
        JSONObject out = new JSONObject();
        out.put("success", false);
        out.put("error", true);
        if (user == null) {
            out.put("message", "Please log in again.");
        } else if (!phone.matches("[6-9][0-9]{9}")) {
            out.put("message", "Enter a valid 10 digit mobile number.");
        } else if (phone.equals(user.optString("mobile"))) {
            out.put("message", "Number already confirmed.");
        } else {
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            LAST_OTP.put(phone, code);
            synchronized (data) {
                user.put("pending_otp", phone + ":" + code);
            }
            out.put("success", true);
            out.put("error", false);
            out.put("message", "An OTP was sent to " + phone + ".");
        }
        return out;
    }

    private JSONObject confirmOtp(Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        String phone = p.getOrDefault("phone_number", "").trim();
        String otp = p.getOrDefault("otp", "").trim();
        boolean right = user != null && !otp.isEmpty() && user.optString("pending_otp").equals(phone + ":" + otp);
        if (right) {
            synchronized (data) {
                user.put("mobile", phone);
                user.remove("pending_otp");
            }
        }
        JSONObject out = new JSONObject();
        out.put("error", !right);
        out.put("success", right);
        out.put("invalid_otp", !right);
        out.put("message", right ? "Your number " + phone + " is confirmed." : "");
        out.put("error_message", right ? "" : "The OTP is not right. Try again.");
        return out;
    }

    // Net banking and order pages

    private PaymentRoutes.Answer netBanking(Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        JSONObject order = pendingOrder(user, p.get("txid"));
        if (order == null) {
            return new PaymentRoutes.Answer(404, page("No such order waiting for its payment.", ""),
                    PaymentRoutes.HTML);
        }
        String bank = p.getOrDefault("bank", "");
        JSONArray banks = data.root().optJSONArray("banks");
        for (int i = 0; banks != null && i < banks.length(); i++) {
            if (banks.getJSONObject(i).optString("code").equals(bank)) {
                bank = banks.getJSONObject(i).optString("name");
            }
        }
        synchronized (data) {
            order.put("paymentmode", "nb");
            order.put("status", "Payment Failed");
            order.put("statuscode", PaymentRoutes.FAILED);
            order.put("statusdesc", "Net banking with " + (bank.isEmpty() ? "this bank" : bank)
                    + " is not available right now");
        }
        String script = "order.setOrderStatus(\"false\", " + JSONObject.quote(order.optString("providername"))
                + ", " + JSONObject.quote(order.optString("statuscode")) + ", "
                + JSONObject.quote(order.optString("status")) + ", "
                + JSONObject.quote(order.optString("statusdesc")) + ");";
        return new PaymentRoutes.Answer(200, page(order.optString("statusdesc") + ".", script), PaymentRoutes.HTML);
    }

    private PaymentRoutes.Answer orderPage(String txnid, String kind, Map<String, String> p) throws JSONException {
        JSONObject user = data.userForToken(p.get("auth_token"));
        JSONObject order = user == null ? null : data.order(txnid);
        if (order == null || !user.getString("email").equalsIgnoreCase(order.optString("email"))) {
            return new PaymentRoutes.Answer(404, page("No such order.", ""), PaymentRoutes.HTML);
        }
        String about = order.optString("providername") + " " + order.optString("number") + ", ₹"
                + order.optString("amount") + ": " + order.optString("status") + " (" + order.optString("statusdesc") + ")";
        String text;
        switch (kind) {
            case "refund":
                text = order.optBoolean("refundable", false) ? "The refund of ₹" + order.optString("amount")
                        + " for order " + txnid + " is on its way to your recharge points."
                        : "Order " + txnid + " has nothing to refund.";
                break;
            case "receipt":
            case "voucher":
                text = PaymentRoutes.SUCCESS.equals(order.optString("statuscode"))
                        ? (kind.equals("receipt") ? "Receipt" : "Voucher") + " for order " + txnid + ": " + about
                        + ", operator id " + order.optString("operator_confirmation_id") + "."
                        : "Order " + txnid + " has no " + kind + " yet: " + about + ".";
                break;
            default:
                text = "Support for order " + txnid + ": " + about + ". Write to us quoting the order id.";
        }
        return new PaymentRoutes.Answer(200, page(text, ""), PaymentRoutes.HTML);
    }

    // Helpers

    private JSONObject pendingOrder(JSONObject user, String txnid) throws JSONException {
        JSONObject order = user == null || txnid == null ? null : data.order(txnid.trim());
        if (order == null || !user.getString("email").equalsIgnoreCase(order.optString("email"))
                || !PaymentRoutes.PENDING.equals(order.optString("statuscode"))) {
            return null;
        }
        return order;
    }

    private static PaymentRoutes.Answer json(JSONObject body) {
        return new PaymentRoutes.Answer(200, body.toString(), PaymentRoutes.JSON);
    }

    private static String page(String text, String script) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Order</title></head><body><p>" + text.replace("&", "&amp;").replace("<", "&lt;")
                + "</p>" + (script.isEmpty() ? "" : "<script>if (window.order) { " + script + " }</script>")
                + "</body></html>";
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
