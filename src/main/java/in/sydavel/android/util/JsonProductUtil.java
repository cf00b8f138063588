/*
 * Converts product JSON from the server into database rows and back into Product objects.
 * getContentValues turns each product in a JSON array into ContentValues. A few fields get their
 * own columns, and the rest are packed into one JSON string kept in the OTHER_ATTRIBUTES column.
 * setOtherAttributes, getAdConfigMap and getAccessInfoMap each re-parse that stored string and
 * take different keys from it: product fields, ad placements grouped by category, and access info
 * grouped by type. Writing and reading share the ATTR_ keys, so a key renamed on one side must
 * change on the other.
 */
package in.sydavel.android.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import in.sydavel.android.ads.AdConfig;
import in.sydavel.android.ads.AdSize;
import in.sydavel.android.data.model.AccessInfo;
import in.sydavel.android.data.model.Activation;
import in.sydavel.android.data.model.Product;
import in.sydavel.android.data.provider.TariffContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonProductUtil {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "JsonProductUtil";

    private static final String ATTR_SERVICE = "service";
    private static final String ATTR_CIRCLE = "circle";
    private static final String ATTR_PRICE = "price";
    private static final String ATTR_CATEGORY = "category";
    private static final String ATTR_SUB_CATEGORY = "subCategory";
    private static final String ATTR_QUERY = "query";
    private static final String ATTR_MOD_QUERY = "modQuery";
    public static final String ATTR_VALIDITY = "validity";
    private static final String ATTR_DETAIL = "detail";
    private static final String ATTR_TALKTIME = "talktime";
    private static final String ATTR_KEYWORDS = "keywords";
    private static final String ATTR_RESTRICTEDCHANNEL = "restrictedChannel";
    private static final String ATTR_NOTES = "notes";
    private static final String ATTR_ACTIVATION = "activation";
    private static final String ATTR_DEACTIVATION = "deActivation";
    private static final String ATTR_VALIDITY_DAYS = "validityDays";
    private static final String ATTR_RECHARGETYPE = "rechargeType";
    private static final String ATTR_RECHARGEDISABLED = "rechargeDisabled";
    private static final String ATTR_RECHARGEDISABLEDREASON = "rechargeDisabledReason";
    private static final String ATTR_SOURCE_URI = "sourceUri";
    private static final String ATTR_UPDATED = "updated";
    private static final String ATTR_ID = "id";
    private static final String ATTR_PMID = "pmid";
    private static final String ATTR_ADS = "ads";
    private static final String ATTR_SIZE = "size";
    private static final String ATTR_POSITION = "position";
    private static final String ATTR_ACCESS_INFO = "accessInfo";
    private static final String ATTR_PROMOTION_LABEL = "promoLabel";
    private static final String ATTR_CODE = "code";
    private static final String ATTR_NUMBER = "number";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_PACK_WEIGHT = "pack_weight";
    private static final String ATTR_RECHARGE_CONFIGS = "rechargeConfigs";

    private static final String ATTR_ICICI_ENABLED = "iciciEnabled";

    /**
     * Used only when setOtherAttributes reads "updated" back. No time zone is set, so parsing uses
     * the device's default zone.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat jsonDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S"); // 2014-11-02 10:34:12.0

    /**
     * Returns null for an empty array, not an empty array of values. A product missing service,
     * circle or price, or with a non-numeric price, throws JSONException and the whole batch
     * fails. Every other key is optional and is skipped when missing or JSON null.
     */
    public static ContentValues[] getContentValues(String source) throws JSONException {
        JSONArray jsonProductsArray = new JSONArray(source);
        if (jsonProductsArray.length() <= 0) {
            return null;
        }
        int count = jsonProductsArray.length();
        ContentValues values[] = new ContentValues[count];
        for (int i = 0; i < count; i++) {
            JSONObject jsonProduct = jsonProductsArray.getJSONObject(i);
            ContentValues product = new ContentValues();
            product.put(TariffContent.DbProduct.Columns.SERVICE.getName(),
                    jsonProduct.getString(ATTR_SERVICE));
            product.put(TariffContent.DbProduct.Columns.CIRCLE.getName(),
                    jsonProduct.getString(ATTR_CIRCLE));
            product.put(TariffContent.DbProduct.Columns.PRICE.getName(),
                    jsonProduct.getDouble(ATTR_PRICE));
            // Absent optional keys are left out of the row entirely rather than put as null.
            if (!jsonProduct.isNull(ATTR_CATEGORY)) {
                product.put(TariffContent.DbProduct.Columns.CATEGORY.getName(),
                        jsonProduct.getString(ATTR_CATEGORY));
            }
            if (!jsonProduct.isNull(ATTR_SUB_CATEGORY)) {
                product.put(TariffContent.DbProduct.Columns.SUB_CATEGORY.getName(),
                        jsonProduct.getString(ATTR_SUB_CATEGORY));
            }
            if (!jsonProduct.isNull(ATTR_QUERY)) {
                product.put(TariffContent.DbProduct.Columns.QUERY.getName(),
                        jsonProduct.getString(ATTR_QUERY));
            }
            if (!jsonProduct.isNull(ATTR_VALIDITY_DAYS)) {
                product.put(TariffContent.DbProduct.Columns.VALIDITY_DAYS.getName(),
                        jsonProduct.getDouble(ATTR_VALIDITY_DAYS));
            }
            // Everything without its own column is gathered here. Values taken with get() keep
            // their JSON type, so a detail array stays an array and toString() writes it as nested
            // JSON.
            JSONObject otherAttributes = new JSONObject();
            if (!jsonProduct.isNull(ATTR_MOD_QUERY)) {
                otherAttributes.put(ATTR_MOD_QUERY, jsonProduct.getString(ATTR_MOD_QUERY));
            }
            if (!jsonProduct.isNull(ATTR_VALIDITY)) {
                otherAttributes.put(ATTR_VALIDITY, jsonProduct.getString(ATTR_VALIDITY));
            }
            if (!jsonProduct.isNull(ATTR_DETAIL)) {
                otherAttributes.put(ATTR_DETAIL, jsonProduct.get(ATTR_DETAIL));
            }
            if (!jsonProduct.isNull(ATTR_TALKTIME)) {
                otherAttributes.put(ATTR_TALKTIME, jsonProduct.getDouble(ATTR_TALKTIME));
            }
            if (!jsonProduct.isNull(ATTR_KEYWORDS)) {
                otherAttributes.put(ATTR_KEYWORDS, jsonProduct.get(ATTR_KEYWORDS));
            }
            if (!jsonProduct.isNull(ATTR_RESTRICTEDCHANNEL)) {
                otherAttributes.put(ATTR_RESTRICTEDCHANNEL,
                        jsonProduct.getString(ATTR_RESTRICTEDCHANNEL));
            }
            if (!jsonProduct.isNull(ATTR_NOTES)) {
                otherAttributes.put(ATTR_NOTES, jsonProduct.getString(ATTR_NOTES));
            }
            if (!jsonProduct.isNull(ATTR_ACTIVATION)) {
                otherAttributes.put(ATTR_ACTIVATION, jsonProduct.get(ATTR_ACTIVATION));
            }
            if (!jsonProduct.isNull(ATTR_DEACTIVATION)) {
                otherAttributes.put(ATTR_DEACTIVATION, jsonProduct.get(ATTR_DEACTIVATION));
            }
            if (!jsonProduct.isNull(ATTR_RECHARGETYPE)) {
                otherAttributes.put(ATTR_RECHARGETYPE, jsonProduct.getString(ATTR_RECHARGETYPE));
            }
            if (!jsonProduct.isNull(ATTR_RECHARGEDISABLED)) {
                otherAttributes.put(
                        ATTR_RECHARGEDISABLED, jsonProduct.getBoolean(ATTR_RECHARGEDISABLED));
            }
            if (!jsonProduct.isNull(ATTR_RECHARGEDISABLEDREASON)) {
                otherAttributes.put(
                        ATTR_RECHARGEDISABLEDREASON, jsonProduct.getString(ATTR_RECHARGEDISABLEDREASON));
            }
            if (!jsonProduct.isNull(ATTR_SOURCE_URI)) {
                otherAttributes.put(ATTR_SOURCE_URI, jsonProduct.getString(ATTR_SOURCE_URI));
            }
            if (!jsonProduct.isNull(ATTR_UPDATED)) {
                otherAttributes.put(ATTR_UPDATED, jsonProduct.get(ATTR_UPDATED));
            }
            if (!jsonProduct.isNull(ATTR_ID)) {
                otherAttributes.put(ATTR_ID, jsonProduct.getString(ATTR_ID));
            }
            if (!jsonProduct.isNull(ATTR_PMID)) {
                otherAttributes.put(ATTR_PMID, jsonProduct.getString(ATTR_PMID));
            }
            // ads, accessInfo and rechargeConfigs are copied as their JSON text. getAdConfigMap
            // and getAccessInfoMap later parse the ads and accessInfo text again.
            if(!jsonProduct.isNull(ATTR_ADS)) {
                otherAttributes.put(ATTR_ADS, jsonProduct.getString(ATTR_ADS));
            }
            if(!jsonProduct.isNull(ATTR_RECHARGE_CONFIGS)) {
                otherAttributes.put(ATTR_RECHARGE_CONFIGS, jsonProduct.getString(ATTR_RECHARGE_CONFIGS));
            }
            if(!jsonProduct.isNull(ATTR_ACCESS_INFO)) {
                otherAttributes.put(ATTR_ACCESS_INFO, jsonProduct.getString(ATTR_ACCESS_INFO));
            }
            if(!jsonProduct.isNull(ATTR_PROMOTION_LABEL)) {
                otherAttributes.put(ATTR_PROMOTION_LABEL, jsonProduct.getString(ATTR_PROMOTION_LABEL));
            }
            // Stored through getString but read back with getBoolean, which in org.json also
            // accepts the strings "true" and "false".
            if(!jsonProduct.isNull(ATTR_ICICI_ENABLED)) {
                otherAttributes.put(ATTR_ICICI_ENABLED, jsonProduct.getString(ATTR_ICICI_ENABLED));
            }
            // getInt truncates a fractional weight, so 2.7 becomes 2, and throws for non-numeric
            // text.
            if(!jsonProduct.isNull(ATTR_PACK_WEIGHT)) {
                otherAttributes.put(ATTR_PACK_WEIGHT, jsonProduct.getInt(ATTR_PACK_WEIGHT));
            }
            product.put(TariffContent.DbProduct.Columns.OTHER_ATTRIBUTES.getName(), otherAttributes.toString());
            values[i] = product;
        }
        return values;
    }

    /**
     * Fills a Product from the string built by getContentValues. A field whose key is missing or
     * null keeps its previous value. A key holding the wrong type throws JSONException and leaves
     * the product partly filled.
     */
    public static void setOtherAttributes(Product product, String attrs) throws JSONException {
        JSONObject otherAttrs = new JSONObject(attrs);
        if (!otherAttrs.isNull(ATTR_MOD_QUERY)) {
            product.modQuery = otherAttrs.getString(ATTR_MOD_QUERY);
        }
        if (!otherAttrs.isNull(ATTR_VALIDITY)) {
            // Newlines become spaces, so "30 days\nunlimited" reads "30 days unlimited".
            product.validity = otherAttrs.getString(ATTR_VALIDITY).replace('\n', ' ');
        }
        if (!otherAttrs.isNull(ATTR_DETAIL)) {
            // detail and keywords were stored as arrays. getString returns their JSON text, which
            // jsonArraytoStringArray parses again, and a non-array value throws there.
            product.detail = jsonArraytoStringArray(otherAttrs.getString(ATTR_DETAIL));
        }
        if (!otherAttrs.isNull(ATTR_TALKTIME)) {
            product.talktime = otherAttrs.getDouble(ATTR_TALKTIME);
        }
        if (!otherAttrs.isNull(ATTR_KEYWORDS)) {
            product.keywords = jsonArraytoStringArray(otherAttrs.getString(ATTR_KEYWORDS));
        }
        if (!otherAttrs.isNull(ATTR_RESTRICTEDCHANNEL)) {
            product.restrictedChannel = otherAttrs.getString(ATTR_RESTRICTEDCHANNEL);
        }
        if (!otherAttrs.isNull(ATTR_NOTES)) {
            product.notes = otherAttrs.getString(ATTR_NOTES);
        }
        if (!otherAttrs.isNull(ATTR_ACTIVATION)) {
            // getJSONArray expects the array that get() preserved on write.
            product.activationList = convertToActivationList(otherAttrs.getJSONArray(ATTR_ACTIVATION));
        }
        if (!otherAttrs.isNull(ATTR_DEACTIVATION)) {
            product.deActivationList = convertToActivationList(otherAttrs.getJSONArray(ATTR_DEACTIVATION));
        }
        if (!otherAttrs.isNull(ATTR_RECHARGETYPE)) {
            product.rechargeType = otherAttrs.getString(ATTR_RECHARGETYPE);
        }
        if (!otherAttrs.isNull(ATTR_RECHARGEDISABLED)) {
            product.rechargeDisabled = otherAttrs.getBoolean(ATTR_RECHARGEDISABLED);
        }
        if (!otherAttrs.isNull(ATTR_RECHARGEDISABLEDREASON)) {
            product.rechargeDisabledReason = otherAttrs.getString(ATTR_RECHARGEDISABLEDREASON);
        }
        if (!otherAttrs.isNull(ATTR_SOURCE_URI)) {
            product.sourceUri = otherAttrs.getString(ATTR_SOURCE_URI);
        }
        if (!otherAttrs.isNull(ATTR_UPDATED)) {
            // An unparseable date is ignored and updated keeps its old value; a match is stored as
            // milliseconds since the epoch.
            try {
                product.updated = (jsonDateFormat.parse(otherAttrs.getString(ATTR_UPDATED))).getTime();
            } catch (ParseException ignored) {

            }
        }
        if (!otherAttrs.isNull(ATTR_ID)) {
            product.pid = otherAttrs.getString(ATTR_ID);
        }
        if (!otherAttrs.isNull(ATTR_PMID)) {
            product.pmid = otherAttrs.getString(ATTR_PMID);
        }
        if (!otherAttrs.isNull(ATTR_PROMOTION_LABEL)) {
            product.promotionLabel = otherAttrs.getString(ATTR_PROMOTION_LABEL);
        }
        if(!otherAttrs.isNull(ATTR_ICICI_ENABLED)) {
            product.iciciEnabled = otherAttrs.getBoolean(ATTR_ICICI_ENABLED);
        }
        if(!otherAttrs.isNull(ATTR_PACK_WEIGHT)) {
            product.packWeight = otherAttrs.getInt(ATTR_PACK_WEIGHT);
        }
    }

    /**
     * Maps each ad entry's category to its AdConfigs in array order. For example, entries
     * (category "A", position 2) and (category "A", position 5) give "A" -> [2, 5]. Returns an
     * empty map when there are no ads, and null on malformed JSON or a missing position, size or
     * category. A size name that AdSize lacks throws IllegalArgumentException, which this method
     * doesn't catch.
     */
    public static Map<String, List<AdConfig>> getAdConfigMap(String otherAttr) {
        try {
            Map<String, List<AdConfig>> adConfigMap = new HashMap<String, List<AdConfig>>();
            JSONObject otherAttrObj = new JSONObject(otherAttr);
            if(!otherAttrObj.isNull(ATTR_ADS)) {
                JSONArray adArray = new JSONArray(otherAttrObj.getString(ATTR_ADS));
                for (int i = 0; i < adArray.length(); i++) {
                    JSONObject obj = adArray.getJSONObject(i);
                    int pos = obj.getInt(ATTR_POSITION);
                    AdSize adSize = AdSize.valueOf(obj.getString(ATTR_SIZE));
                    AdConfig adConfig = new AdConfig(pos,adSize);

                    String categoryPidAd = obj.getString(ATTR_CATEGORY);

                    List<AdConfig> adConfigs;
                    if(adConfigMap.containsKey(categoryPidAd))
                        adConfigs = adConfigMap.get(categoryPidAd);
                    else
                        adConfigs = new ArrayList<AdConfig>();

                    adConfigs.add(adConfig);
                    // Needed for a category's first entry; for later entries it just puts back the
                    // same list.
                    adConfigMap.put(categoryPidAd,adConfigs);
                }
            }
            return adConfigMap;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * When accessInfo is present, the map holds both the self-care and the customer-care key, each
     * possibly with an empty list. Entries of any other type are dropped. With no accessInfo the
     * map is empty, and malformed JSON gives null.
     */
    public static Map<String, List<AccessInfo>> getAccessInfoMap(String otherAttr) {
        try {
            Map<String, List<AccessInfo>> accessInfoMap = new HashMap<>();
            JSONObject otherAttrObj = new JSONObject(otherAttr);
            if(!otherAttrObj.isNull(ATTR_ACCESS_INFO)) {
                JSONArray accessInfoArr = new JSONArray(otherAttrObj.getString(ATTR_ACCESS_INFO));
                List<AccessInfo> accessInfoList = new ArrayList<AccessInfo>();
                List<AccessInfo> customerCarList = new ArrayList<AccessInfo>();
                for(int i = 0; i < accessInfoArr.length(); i++) {
                    AccessInfo accessInfo = new AccessInfo(accessInfoArr.getJSONObject(i));
                    if(accessInfo.getType().equals(AccessInfo.TYPE_SELF_CARE)){
                        accessInfoList.add(accessInfo);
                    }
                    else if(accessInfo.getType().equals(AccessInfo.TYPE_CUSTOMER_CARE)) {
                        customerCarList.add(accessInfo);
                    }
                }
                accessInfoMap.put(AccessInfo.TYPE_SELF_CARE,accessInfoList);
                accessInfoMap.put(AccessInfo.TYPE_CUSTOMER_CARE,customerCarList);
            }

            return accessInfoMap;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Each element goes through getString, so numbers come out as their text form; an empty array
     * gives a zero-length array.
     */
    private static String[] jsonArraytoStringArray(String source) throws JSONException {
        JSONArray jsonArray = new JSONArray(source);
        String array[] = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            array[i] = jsonArray.getString(i);
        }
        return array;
    }

    /**
     * Returns null rather than an empty list for an empty array. Objects with no keys are skipped,
     * so [{}, {"code":"X"}] gives one Activation with only code set.
     */
    private static List<Activation> convertToActivationList(JSONArray array) throws JSONException {
        List<Activation> result = null;
        if (array.length() != 0) {
            result = new ArrayList<Activation>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject temp = array.getJSONObject(i);
                if (temp.names() != null) {
                    Activation tempMapping = new Activation();
                    if (!temp.isNull(ATTR_TYPE)) {
                        tempMapping.type = temp.getString(ATTR_TYPE);
                    }
                    if (!temp.isNull(ATTR_CODE)) {
                        tempMapping.code = temp.getString(ATTR_CODE);
                    }
                    if (!temp.isNull(ATTR_NUMBER)) {
                        tempMapping.number = temp.getString(ATTR_NUMBER);
                    }
                    result.add(tempMapping);
                }
            }
        }
        return result;
    }
}
