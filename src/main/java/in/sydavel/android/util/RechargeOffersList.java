package in.sydavel.android.util;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.data.model.RechargeOffers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current recharge partner offers, read from the remote config key "recharge_offers". Its
 * value is a JSON array of offers (or an object holding that array as "offers"), each
 * {"provider", "providerIconUrl", "promoCode", "promoText", "tncLink", "tncText", "ctaLink",
 * "campaignId", "endDate"}. provider is a partner name of "recharge_partner_config" ("paytm",
 * "sydavel", ...); endDate is the end instant in epoch milliseconds, or a UTC date "yyyy-MM-dd"
 * or "yyyy-MM-dd HH:mm:ss". Offers without a provider or text, and offers already ended, are left
 * out; the rest keep the config order.
 * <p>
 * fetch() parses on the calling thread, so callers run it on a worker thread (an AsyncTask).
 */
public class RechargeOffersList {

    private static final String LOG_TAG = RechargeOffersList.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final String REMOTE_CONFIG_KEY = "recharge_offers";

    private static RechargeOffersList instance;

    /**
     * The config text last parsed and what it gave, so an unchanged config is not parsed again.
     */
    private String parsedJson;
    private ArrayList<RechargeOffers> parsedOffers = new ArrayList<>();

    private RechargeOffersList() {
    }

    public static synchronized RechargeOffersList getInstance() {
        if (instance == null) {
            instance = new RechargeOffersList();
        }
        return instance;
    }

    /**
     * @return a new list of the offers that have not ended yet; empty when the config holds none
     * or cannot be read
     */
    public ArrayList<RechargeOffers> fetch(Activity activity) {
        String json = FirebaseRemoteConfig.getInstance().getString(REMOTE_CONFIG_KEY);
        ArrayList<RechargeOffers> offers;
        synchronized (this) {
            if (json == null || !json.equals(parsedJson)) {
                parsedOffers = parse(json);
                parsedJson = json;
            }
            offers = parsedOffers;
        }

        long now = System.currentTimeMillis();
        ArrayList<RechargeOffers> current = new ArrayList<>();
        for (RechargeOffers offer : offers) {
            if (offer.endDate >= now) {
                current.add(offer);
            }
        }
        if (DEBUG) Log.d(LOG_TAG, String.format(Locale.US, "%d of %d offers current", current.size(), offers.size()));
        return current;
    }

    private static ArrayList<RechargeOffers> parse(String json) {
        ArrayList<RechargeOffers> offers = new ArrayList<>();
        if (!Utils.isStringNotEmpty(json)) {
            return offers;
        }
        try {
            String text = json.trim();
            JSONArray offersJson = text.startsWith("{")
                    ? new JSONObject(text).optJSONArray("offers")
                    : new JSONArray(text);
            if (offersJson == null) {
                return offers;
            }
            for (int i = 0; i < offersJson.length(); i++) {
                JSONObject offerJson = offersJson.optJSONObject(i);
                if (offerJson == null) {
                    continue;
                }
                String provider = optString(offerJson, "provider");
                String promoText = optString(offerJson, "promoText");
                Long endDate = parseEndDate(offerJson.opt("endDate"));
                if (provider.isEmpty() || promoText.isEmpty() || endDate == null) {
                    if (DEBUG) Log.d(LOG_TAG, "Skipping incomplete offer " + offerJson);
                    continue;
                }
                offers.add(new RechargeOffers(provider,
                        optString(offerJson, "providerIconUrl"),
                        optString(offerJson, "promoCode"),
                        promoText,
                        optString(offerJson, "tncLink"),
                        optString(offerJson, "tncText"),
                        optString(offerJson, "ctaLink"),
                        offerJson.has("campaignId") && !offerJson.isNull("campaignId") ? offerJson.optString("campaignId") : null,
                        endDate));
            }
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Invalid " + REMOTE_CONFIG_KEY + ": " + e.getMessage());
        }
        return offers;
    }

    /**
     * The adapters trim the T&amp;C link and text without a null check, so absent values are "".
     */
    private static String optString(JSONObject json, String name) {
        return json.isNull(name) ? "" : json.optString(name, "").trim();
    }

    private static Long parseEndDate(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (!(value instanceof String)) {
            return null;
        }
        String text = ((String) value).trim();
        if (text.matches("\\d+")) {
            return Long.valueOf(text);
        }
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"};
        for (String format : formats) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormat.setLenient(false);
            try {
                long time = dateFormat.parse(text).getTime();
                // A bare date means the offer runs to the end of that day.
                return format.equals("yyyy-MM-dd") ? time + 24L * 60 * 60 * 1000 - 1 : time;
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
