/*
 * Parses an access-information JSON object into an AccessInfo that holds a list of AccessCode
 * entries, each an SMS, USSD or telephone route. The outer constructor reads the required fields
 * and builds one AccessCode for each array element, with an id derived from the parent id. The
 * widget flags on both classes are not read from JSON and start false, so callers set them
 * afterwards.
 */
package in.sydavel.android.data.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessInfo {

    public static String TYPE_SELF_CARE = "SelfCare";
    public static String TYPE_CUSTOMER_CARE = "CustomerCare";

    private String id;
    private String type;
    private String title;
    private String description;
    private String service;
    private String circle;
    private List<AccessCode> accessCodes;
    private boolean addedToWidget;

    public static class AccessCode {

        public static String TYPE_SMS = "SMS";
        public static String TYPE_USSD = "USSD";
        public static String TYPE_TELEPHONE = "Telephone";

        public String id;
        public String type;
        public String number;
        public String message;

        public boolean inWidget;

        /**
         * type and number are required, and getString throws JSONException if either is missing;
         * optString returns an empty string when message is missing.
         */
        public AccessCode(String id, JSONObject jsonObject) throws JSONException {
            this.id = id;
            type = jsonObject.getString("type");
            number = jsonObject.getString("number");
            message = jsonObject.optString("message");
        }

        public boolean isInWidget() {
            return inWidget;
        }

        public void setInWidget(boolean inWidget) {
            this.inWidget = inWidget;
        }

        @Override
        public String toString() {
            String res = "";
            // Any other type falls through to an empty string; an SMS code with message "BAL" and
            // number "121" gives "SMS 'BAL' to 121".
            if (type.equals(TYPE_USSD) || type.equals(TYPE_TELEPHONE)) {
                res = number;
            } else if (type.equals(TYPE_SMS)) {
                res = String.format("SMS '%s' to %s", message, number);
            }
            return res;
        }
    }

    public AccessInfo(JSONObject result) throws JSONException {
        // All six string fields and the accessCodes array are required; any missing key throws
        // JSONException before the object is complete.
        id = result.getString("id");
        type = result.getString("type");
        title = result.getString("title");
        description = result.getString("description");
        service = result.getString("service");
        circle = result.getString("circle");
        JSONArray codesJson = result.getJSONArray("accessCodes");
        accessCodes = new ArrayList<>(codesJson.length());
        for (int i = 0; i < codesJson.length(); i++) {
            // Ids count from 1 within the parent, so a parent "A7" with two codes yields "A7.1"
            // and "A7.2".
            String codeId = getId() + "." + Integer.toString(i+1);
            accessCodes.add(new AccessCode(codeId, codesJson.getJSONObject(i)));
        }
    }

    public boolean isAddedToWidget() {
        return addedToWidget;
    }

    public void setAddedToWidget(boolean addedToWidget) {
        this.addedToWidget = addedToWidget;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getService() {
        return service;
    }

    public String getCircle() {
        return circle;
    }

    public List<AccessCode> getAccessCodes() {
        return accessCodes;
    }
}
