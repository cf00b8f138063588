/*
 * Chooses a date format for a date string from a list of regex and format pairs. The list is read
 * from Firebase Remote Config under "date_formats", Base64-decoded and decrypted with CryptoUtil.
 * The decrypted text must be a JSON array of objects with "pattern" and "format", and the first
 * entry whose pattern matches the whole lowercased string supplies the result.
 */
package in.sydavel.android.util;

import android.util.Base64;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateUtil {
    private static final String PATTERN = "pattern";
    private static final String FORMAT = "format";

    public static String getDateFormat(String dateString) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        String value = remoteConfig.getString("date_formats");
        byte[] bytes = Base64.decode(value.getBytes(), Base64.DEFAULT);
        String decryptedValue = CryptoUtil.decrypt(bytes);

        // A failed decrypt, which gives null, and an empty result both end in null.
        if (decryptedValue != null) {
            decryptedValue = decryptedValue.equals("") ? null : decryptedValue;
        }
        if (decryptedValue == null) {
            return null;
        }

        try {
            JSONArray dateFormats = new JSONArray(decryptedValue);
            for (int i = 0; i < dateFormats.length(); i++) {
                JSONObject dateFormatObj = dateFormats.optJSONObject(i);
                if (dateFormatObj != null) {

                    // optString returns "" for a missing pattern, and "" matches only an empty
                    // date string.
                    String pattern = dateFormatObj.optString(PATTERN);
                    if (pattern != null) {
                        // matches needs the whole string to fit, and lowercasing first lets
                        // uppercase month names match lowercase patterns.
                        if (dateString.toLowerCase().matches(pattern)) {
                            // An entry whose pattern matches but has no format is skipped, and the
                            // search goes on.
                            String format = dateFormatObj.optString(FORMAT, null);
                            if (format != null) {
                                return format;
                            }
                        }
                    }
                }
            }
        } catch (JSONException ex) {
        }
        // Reached when no entry matches or the JSON cannot be parsed.
        return null;
    }
}
