/*
 * Holds one recharge or recharge-points order request together with the server's answer to it. A
 * constructor fills the ordered request form, and setUrl can change the endpoint. getJSON then
 * adds the auth token and device identifiers, posts the form, and parses the JSON answer into the
 * public fields that the payment screens read. Parsing also overwrites the shared
 * SharedVariables.payu_merchant_id when the answer carries a key. The object is Serializable so
 * that the screens can pass it along with its parsed state.
 */
package com.pelviria.rechargesdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelviria.rechargesdk.SharedMethods;
import com.pelviria.rechargesdk.SharedVariables;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recharge or recharge points order at the recharge service. getJSON posts the request and
 * fills the public fields from the answer: the order (transaction id, amounts and PayU hashes),
 * the payment options the server enables, their offers, the net banking banks and the wallet
 * state. It travels between the SDK's screens as the "connector" extra.
 */
public class RechargeConnector implements Serializable {

    /**
     * A fixed version number keeps the serialized object readable when it is read back from an
     * intent extra.
     */
    private static final long serialVersionUID = 1L;
    private static final String LOG_TAG = RechargeConnector.class.getSimpleName();
    /**
     * With DEBUG off, the raw answer, which includes hashes, is never logged.
     */
    private static final boolean DEBUG = false;

    /**
     * 15 s to connect and 30 s per read; if either is exceeded, a SocketTimeoutException (an
     * IOException) leaves getJSON.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    // Order
    public String amount = "";
    /**
     * Falls back to amount when the answer has no actual_amount.
     */
    public String actual_amount = "";
    public String tnxid = "";
    /** Payment mode code ("cc", "dc", "nb", "upi", ...); "" lets the screen pick credit card. */
    public String mode = "";
    /**
     * Read from the capitalised "Hash" key of orderdetail.
     */
    public String hash = "";
    public String user_credentials = "";
    public String stored_card_hash = "";
    public String deleted_stored_card_hash = "";
    public String get_stored_card_hash = "";
    public String email = "";
    public String firstName = "";
    public String phone = "";
    public String operator = "";
    public String type = "";
    /**
     * Defaults to tnxid when the answer has no userorderid.
     */
    public String userOrderId = "";
    public String olajson = "";
    public String airtelpg = "";
    public String phonepegateway = "";
    /**
     * optInt also converts numeric strings and falls back to 0 for anything else.
     */
    public int cashback_amount = 0;
    public int convenience_fee = 0;
    public boolean couponapplied = false;

    // Server verdict
    public boolean error = false;
    public boolean warning = false;
    /**
     * Space-joined text from the answer's "errors" entry, which may be a string or an array.
     */
    public String errors = "";
    public String warnings = "";
    public String errormessage = "";

    // Wallet
    public boolean walletenabled = false;
    public boolean wallet_suppressed = false;
    public boolean walletpartialbalanceavailable = false;
    /**
     * Defaults to 0 when the answer has no such entry.
     */
    public int walletpartialbalance = 0;

    // OTP check before card and net banking payments
    public boolean do_otp_verification = false;
    public boolean user_otp_verified = false;

    // Payment options the server enables
    public boolean ola_present = false;
    public boolean ccenabled = false;
    public boolean dcenabled = false;
    public boolean netbankingenabled = false;
    public boolean payu_walletenabled = false;
    public boolean tezenabled = false;
    public boolean jioenabled = false;
    public boolean simplenabled = false;
    public boolean upienabled = false;
    public boolean freechargeenabled = false;
    public boolean epaylaterenabled = false;
    public boolean paytmenabled = false;
    public boolean olaenabled = false;
    public boolean paypalenabled = false;
    public boolean phonepeenabled = false;
    public boolean amazonenabled = false;
    public boolean mobikwikenabled = false;
    public boolean lazypayenabled = false;
    public boolean airtelenabled = false;
    public boolean ideaenabled = false;
    public boolean payzappenabled = false;
    public boolean ypayenabled = false;
    public boolean oxygenenabled = false;

    // Offers on the options: 1 shows the offer icon
    public int upioffer = 0;
    public int mobikwikoffer = 0;
    public int phonepeoffer = 0;
    public int paypaloffer = 0;
    public int paytmoffer = 0;
    public int olaoffer = 0;
    public int amazonoffer = 0;
    public int freechargeoffer = 0;
    public int simploffer = 0;

    /** Net banking banks; the three lists are index-aligned. */
    public ArrayList<String> bankName = new ArrayList<String>();
    public ArrayList<String> bankCode = new ArrayList<String>();
    public ArrayList<String> bankType = new ArrayList<String>();

    /** Form fields of the request, in order; the auth token is added when it is sent. */
    private final LinkedHashMap<String, String> request = new LinkedHashMap<String, String>();
    /**
     * SharedVariables.url is read when the object is built, so changing it later does not affect
     * this order.
     */
    private String url = SharedVariables.url + "/apprechargeoptions.json";

    /** A recharge points top-up of amount; its URL is set with setUrl. */
    public RechargeConnector(String amount) {
        // A null amount is stored as "" so the fields never hold null.
        this.amount = amount == null ? "" : amount;
        // Only amount is in the form, so a top-up sends auth_token, amount, androidid, ad_id and
        // utm_source.
        request.put("amount", this.amount);
    }

    /**
     * A recharge. isPrepaid is "true" or "false"; letitgothrough "1" lets the server pass its
     * warnings; coupon and the four operator parameters may be empty or null.
     */
    public RechargeConnector(String opcode, String number, String regionId, String value, String type,
                             String atype, String packId, String isPrepaid, String coupon,
                             String letitgothrough, String param_1, String param_2, String param_3,
                             String param_4) {
        // Any of these values may be null; post leaves null fields out, so, for example, a null
        // coupon sends no coupon_code at all.
        request.put("operator", opcode);
        request.put("number", number);
        request.put("region_id", regionId);
        request.put("amount", value);
        request.put("type", type);
        request.put("atype", atype);
        request.put("pack_id", packId);
        request.put("isprepaid", isPrepaid);
        request.put("coupon_code", coupon);
        request.put("letitgothrough", letitgothrough);
        request.put("param_1", param_1);
        request.put("param_2", param_2);
        request.put("param_3", param_3);
        request.put("param_4", param_4);
        // These are kept so that parse can fall back to them when the answer omits phone or type.
        this.phone = number == null ? "" : number;
        this.amount = value == null ? "" : value;
        this.type = type == null ? "" : type;
    }

    /** A recharge without region, connection type or operator parameters. */
    public RechargeConnector(String opcode, String number, String value, String type, String atype,
                             String packId, String coupon, String letitgothrough) {
        // The nulls leave region_id, isprepaid and param_1 to param_4 out of the posted form.
        this(opcode, number, null, value, type, atype, packId, null, coupon, letitgothrough,
                null, null, null, null);
    }

    /**
     * Takes effect only when called before getJSON.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Posts the request with the stored "token" (default preferences) and reads the answer. The
     * error and warning flags and texts are read first; an answer without "orderdetail" (as an
     * error answer is) then throws JSONException with the flags already set. A server failure
     * (status 500 or above) throws ClientProtocolException.
     */
    public void getJSON(Context context) throws ClientProtocolException, IOException, JSONException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> form = new LinkedHashMap<String, String>();
        // auth_token goes first in the body, and a missing token is sent as an empty value.
        form.put("auth_token", preferences.getString("token", ""));
        // Inserted after the token, the request fields keep the order in which the constructor
        // added them.
        form.putAll(request);
        form.put("androidid", SharedMethods.getAndroidID(context));
        form.put("ad_id", preferences.getString("ad_id", ""));
        form.put("utm_source", SharedVariables.utm_source);

        String result = post(url, form);
        if (DEBUG) Log.d(LOG_TAG, "answer: " + result);
        // An empty or non-JSON body, such as the "" returned for a 4xx answer without a body,
        // makes this constructor throw JSONException.
        parse(new JSONObject(result));
    }

    private void parse(JSONObject json) throws JSONException {
        // These are read before orderdetail so that an error answer still reports its flags and
        // texts.
        error = json.optBoolean("error", false);
        warning = json.optBoolean("warning", false);
        errors = messages(json, "errors");
        warnings = messages(json, "warnings");
        errormessage = json.optString("errormessage", "");

        // If this throws, every field below keeps the value it had before the call.
        JSONObject order = json.getJSONObject("orderdetail");
        tnxid = order.getString("txnid");
        // The server's amount replaces the one given to the constructor.
        amount = order.getString("amount");
        // The default uses the amount just read, so this line must stay after the one above.
        actual_amount = order.optString("actual_amount", amount);
        hash = order.optString("Hash", "");
        user_credentials = order.optString("user_credentials", "");
        stored_card_hash = order.optString("stored_card_hash", "");
        deleted_stored_card_hash = order.optString("deleted_stored_card_hash", "");
        get_stored_card_hash = order.optString("get_stored_card_hash", "");
        email = order.optString("Email", "");
        firstName = order.optString("firstname", "");
        // Falls back to the constructor's number; for a top-up this is "".
        phone = order.optString("phone", phone);
        operator = order.optString("operator", "");
        type = order.optString("type", type);
        // Must follow the line that sets tnxid, since that value is its default.
        userOrderId = order.optString("userorderid", tnxid);

        mode = json.optString("mode", "");
        cashback_amount = json.optInt("cashback_amount", 0);
        convenience_fee = json.optInt("convenience_fee", 0);
        couponapplied = json.optBoolean("couponapplied", false);
        // The order for the Ola Money page; JSON-escaped "\/" becomes "/".
        olajson = json.optString("ola_orderdetail", "").replaceAll("\\\\\\/", "\\/");
        airtelpg = json.optString("airtelpg", "");
        phonepegateway = json.optString("phonepegateway", "");

        walletenabled = json.optBoolean("walletenabled", false);
        wallet_suppressed = json.optBoolean("wallet_suppressed", false);
        walletpartialbalanceavailable = json.optBoolean("walletpartialbalanceavailable", false);
        walletpartialbalance = json.optInt("walletpartialbalance", 0);
        do_otp_verification = json.optBoolean("do_otp_verification", false);
        user_otp_verified = json.optBoolean("user_otp_verified", false);

        ola_present = json.optBoolean("ola_present", false);
        ccenabled = json.optBoolean("ccenabled", false);
        dcenabled = json.optBoolean("dcenabled", false);
        netbankingenabled = json.optBoolean("netbankingenabled", false);
        payu_walletenabled = json.optBoolean("payu_walletenabled", false);
        tezenabled = json.optBoolean("tezenabled", false);
        jioenabled = json.optBoolean("jioenabled", false);
        simplenabled = json.optBoolean("simplenabled", false);
        upienabled = json.optBoolean("upienabled", false);
        freechargeenabled = json.optBoolean("freechargeenabled", false);
        epaylaterenabled = json.optBoolean("epaylaterenabled", false);
        paytmenabled = json.optBoolean("paytmenabled", false);
        olaenabled = json.optBoolean("olaenabled", false);
        paypalenabled = json.optBoolean("paypalenabled", false);
        phonepeenabled = json.optBoolean("phonepeenabled", false);
        amazonenabled = json.optBoolean("amazonenabled", false);
        mobikwikenabled = json.optBoolean("mobikwikenabled", false);
        lazypayenabled = json.optBoolean("lazypayenabled", false);
        airtelenabled = json.optBoolean("airtelenabled", false);
        ideaenabled = json.optBoolean("ideaenabled", false);
        payzappenabled = json.optBoolean("payzappenabled", false);
        ypayenabled = json.optBoolean("ypayenabled", false);
        oxygenenabled = json.optBoolean("oxygenenabled", false);

        upioffer = json.optInt("upioffer", 0);
        mobikwikoffer = json.optInt("mobikwikoffer", 0);
        phonepeoffer = json.optInt("phonepeoffer", 0);
        paypaloffer = json.optInt("paypaloffer", 0);
        paytmoffer = json.optInt("paytmoffer", 0);
        olaoffer = json.optInt("olaoffer", 0);
        amazonoffer = json.optInt("amazonoffer", 0);
        freechargeoffer = json.optInt("freechargeoffer", 0);
        simploffer = json.optInt("simploffer", 0);

        bankName.clear();
        bankCode.clear();
        bankType.clear();
        JSONArray banks = json.optJSONArray("banks");
        if (banks != null) {
            for (int i = 0; i < banks.length(); i++) {
                // Entries that are not objects are skipped; the three lists always grow together,
                // so their indexes stay aligned.
                JSONObject bank = banks.optJSONObject(i);
                if (bank != null) {
                    bankName.add(bank.optString("name", ""));
                    bankCode.add(bank.optString("code", ""));
                    bankType.add(bank.optString("type", ""));
                }
            }
        }

        // An empty or missing key leaves the previous shared merchant id in place.
        String payuKey = json.optString("payu_key", "");
        if (SharedMethods.isStringOk(payuKey)) {
            SharedVariables.payu_merchant_id = payuKey;
        }
    }

    /** The texts under key, which may be a string or an array of strings, joined by spaces. */
    private static String messages(JSONObject json, String key) {
        // Example: ["a", "", "b"] gives "a b", while a plain string value is returned as it is and
        // a missing key gives "".
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return json.optString(key, "");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            String text = array.optString(i, "");
            if (text.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(text);
            }
        }
        return sb.toString();
    }

    /** Posts the form (null values left out) and returns the body of the answer. */
    private static String post(String url, Map<String, String> form) throws IOException {
        // Example: amount "10", coupon_code null, number "98 76" encode to
        // "amount=10&number=98+76"; URLEncoder turns a space into "+".
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getValue() == null) {
                continue;
            }
            // The separator is added only when something is already in the body, so skipped null
            // fields leave no stray '&'.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        // The byte count, not the character count, is the length to declare, because non-ASCII
        // text takes several bytes in UTF-8.
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json, */*");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            // Sends a Content-Length header instead of chunking, so exactly bytes.length bytes
            // must be written.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            // Server errors become ClientProtocolException, an IOException subtype, while 4xx
            // answers carry on so their body can be parsed.
            if (status >= 500) {
                throw new ClientProtocolException("recharge service answered HTTP " + status);
            }
            // getErrorStream can return null; getResult then gives null, which becomes "".
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String result = new HTTPConnectionMaker().getResult(in);
            return result == null ? "" : result;
        } finally {
            // Disconnecting in finally releases the connection even when writing or reading
            // throws.
            connection.disconnect();
        }
    }
}
