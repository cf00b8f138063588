package com.appnext.core.settings;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class is in charge of the Config mechanism.
 */
public final class Config {

    // ---------- members ----------

    private HashMap<String, String>                 settings;
    private HashMap<String, HashMap<String, String>> sections;

    // ---------- constructors and initialization ----------

    public Config(String rawData) {
        try {
            // The sections and settings maps are created before parsing, so getValue and getSetting
            // still return null instead of throwing if parsing fails.
            this.sections = new HashMap<String, HashMap<String, String>>();
            this.settings = new HashMap<String, String>();
            // rawData must be a JSON object holding "settings", "new" and "existing" objects. The
            // first one missing aborts the rest, leaving later sections unset.
            final JSONObject parsedData = new JSONObject(rawData);
            this.settings = parseSection(parsedData.getJSONObject("settings"));
            this.sections.put("new", parseSection(parsedData.getJSONObject("new")));
            this.sections.put("existing", parseSection(parsedData.getJSONObject("existing")));
        } catch (Throwable ignored) {
        }
    }

    // ---------- public methods ----------

    /**
     * Get a config value from a section.
     */
    public final String getValue(String section, String key) {
        // An unknown section or key yields null.
        return sections.containsKey(section) ? sections.get(section).get(key) : null;
    }

    /**
     * Get a setting value.
     */
    public final String getSetting(String key) {
        return settings.get(key);
    }

    // ---------- private methods ----------

    private static HashMap<String, String> parseSection(JSONObject sectionJsonObject)
            throws JSONException {
        final HashMap<String, String> data = new HashMap<String, String>();
        final Iterator<String> keys = sectionJsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every value is read with getString, so only string-convertible values are accepted.
            data.put(key, sectionJsonObject.getString(key));
        }
        return data;
    }
}
