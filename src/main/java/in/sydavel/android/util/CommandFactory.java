/*
 * Builds a Command from a Bundle that carries a "type" string and a "data" string holding a JSON
 * object, or returns null. The type is compared case-insensitively against the five constants, and
 * the context plus the parsed JSON object go to the constructor of the chosen command.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandFactory {

    public static final String TYPE_APP_CHECK = "AppCheck";
    public static final String TYPE_REFRESH_CONFIG = "RefreshConfig";
    public static final String TYPE_SURVEY_CHECK = "SurveyCheck";
    public static final String TYPE_ENABLE_ZOPNOTE_PROMO = "EnableZopnotePromo";
    public static final String TYPE_ENABLE_MONEYTAP_PROMO = "EnableMoneytapPromo";

    public static Command create(Context context, Bundle payload) {
        // The result is null for a missing bundle, type or data, for data that is not a JSON
        // object, or for an unknown type, so callers must check it before calling process(). For
        // example, type "refreshconfig" with data "{}" yields a RefreshConfigCommand, while data
        // "[]" yields null.
        if (payload == null || payload.getString("type") == null) {
            return null;
        }

        final String type = payload.getString("type");
        if (payload.getString("data") == null) {
            return null;
        }

        JSONObject json;
        try {
            json = new JSONObject(payload.getString("data"));
        } catch (JSONException e) {
            return null;
        }

        Command command = null;

        if (TYPE_APP_CHECK.equalsIgnoreCase(type)) {
            command = new AppCheckCommand(context, json);

        } else if (TYPE_REFRESH_CONFIG.equalsIgnoreCase(type)) {
            command = new RefreshConfigCommand(context, json);

        } else if (TYPE_SURVEY_CHECK.equalsIgnoreCase(type)) {
            command = new SurveyCheckCommand(context, json);

        } else if (TYPE_ENABLE_ZOPNOTE_PROMO.equalsIgnoreCase(type)) {
            command = new EnableZopnotePromoCommand(context, json);

        } else if (TYPE_ENABLE_MONEYTAP_PROMO.equalsIgnoreCase(type)) {
            command = new EnableMoneyTapPromoCommand(context, json);
        }

        return command;
    }
}
