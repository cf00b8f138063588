/*
 * Holds ciphertext together with either a single key or a pair of keys, and serializes them to a
 * JSON object.
 */
package in.sydavel.android.util;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedText {
    public String text;
    public String key;
    public String key1, key2;

    public EncryptedText(String text, String key) {
        this.text = text;
        this.key = key;
    }

    public EncryptedText(String text, String key1, String key2) {
        this.text = text;
        this.key1 = key1;
        this.key2 = key2;
    }

    /**
     * "text" is always put, and each key field only when it is non-null; org.json drops a key
     * whose value is null. The one-key form thus yields text and key, the two-key form text, key1
     * and key2, and a JSONException yields null.
     */
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("text", text);
            if (key != null) {
                json.put("key", key);
            }
            if (key1 != null) {
                json.put("key1", key1);
            }
            if (key2 != null) {
                json.put("key2", key2);
            }
        } catch (JSONException ex) {
            json = null;
        }
        return json;
    }
}
