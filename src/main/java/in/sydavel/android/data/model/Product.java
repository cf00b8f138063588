/*
 * Represents one tariff product loaded from a database row. fromCursor reads id, service, circle
 * and price from their own columns and passes the JSON text in the other-attributes column to
 * JsonProductUtil to fill the remaining fields. The has... checks test a field for null and for
 * real content (non-blank text, a positive number, a non-empty array or list), so callers can
 * decide what to display. getDetailStr and the activation string methods turn detail lines and
 * activation lists into readable text.
 */
package in.sydavel.android.data.model;

import android.database.Cursor;

import in.sydavel.android.data.provider.TariffContent;
import in.sydavel.android.util.JsonProductUtil;

import java.util.List;

import org.json.JSONException;

public class Product {

    public Integer id;

    public String pid;

    public String pmid;

    public Double price;

    public Double talktime;

    public String[] keywords;

    public String[] detail;

    public String notes;

    public String validity;

    public Integer packWeight;

    public String category;

    public String subCategory;

    public Boolean rechargeDisabled;

    public String rechargeDisabledReason;

    public List<Activation> activationList;

    public List<Activation> deActivationList;

    public String query;

    public String modQuery;

    public boolean iciciEnabled;

    public String restrictedChannel;

    public String rechargeType;

    public String promotionLabel;


    public String service;

    public String circle;

    public long updated;

    public String sourceUri;

    public boolean hasValidity() {
        return this.validity != null && this.validity.trim().length() > 0;
    }

    public boolean hasTalktime() {
        // Zero and negative talktime both count as having no talktime.
        return this.talktime != null && this.talktime.compareTo(0d) > 0;
    }

    public boolean hasKeywords() {
        return this.keywords != null && this.keywords.length > 0;
    }

    public boolean hasPackWeight() {
        return this.packWeight != null && this.packWeight > 0;
    }

    public boolean isTopupOnly() {
        // Needs exactly one keyword equal to "topup" with exact case, plus positive talktime:
        // keywords ["topup"] with talktime 10 gives true, while ["topup","data"] or ["TopUp"]
        // gives false. isTopupKeyword below ignores case, so the two checks can disagree.
        return hasKeywords() && this.keywords.length == 1 && this.keywords[0].equals("topup") && hasTalktime();
    }

    public static boolean isTopupKeyword(String keyword) {
        return "topup".equalsIgnoreCase(keyword);
    }

    public boolean hasDetail() {
        // Only the first line is checked for content; blank lines after it still count as detail.
        return this.detail != null && this.detail.length > 0 && this.detail[0].trim().length() > 0;
    }

    public boolean hasNotes() {
        return this.notes != null && this.notes.trim().length() > 0;
    }

    public boolean hasActivation() {
        return this.activationList != null && this.activationList.size() > 0;
    }

    public boolean hasDeActivation() {
        return this.deActivationList != null && this.deActivationList.size() > 0;
    }

    public boolean hasRestrictedChannel() {
        return this.restrictedChannel != null && this.restrictedChannel.trim().length() > 0;
    }

    public boolean hasRechargeType() {
        return this.rechargeType != null && this.rechargeType.trim().length() > 0;
    }

    public boolean hasPromotion() {
        return this.promotionLabel != null && this.promotionLabel.trim().length() > 0;
    }

    public boolean isIciciEnabled() {
        return this.iciciEnabled;
    }

    /**
     * Joins the detail lines with newlines, so ["Line a","Line b"] becomes "Line a\nLine b"; it
     * returns null whenever hasDetail is false.
     */
    public String getDetailStr() {
        if (!hasDetail()) return null;
        StringBuilder detailBuilder = new StringBuilder();
        for (String dline : detail) {
            if (detailBuilder.length() > 0) detailBuilder.append("\n");
            detailBuilder.append(dline);
        }
        return detailBuilder.toString();
    }

    public List<Activation> getActivationList() {
        return this.activationList;
    }

    public List<Activation> getDeActivationList() {
        return this.deActivationList;
    }

    public String getActivationStr() {
        return parseActivationCodes(this.activationList);
    }

    public String getDeActivationStr() {
        return parseActivationCodes(this.deActivationList);
    }

    /**
     * Builds one display string from the activations. Entries with a null type are skipped. A
     * "ussd" entry contributes its code as is, and an "sms" entry becomes "SMS 'code' to number",
     * with either type matched ignoring case. Entries of any other type, or missing a needed
     * field, add nothing. Parts are joined with " or ": a ussd code *123# followed by sms code
     * START to 12345 gives "*123# or SMS 'START' to 12345". It returns null for a null list or
     * when nothing readable is found.
     */
    private String parseActivationCodes(List<Activation> activations) {
        if (activations == null) return null;
        StringBuilder actBuilder = new StringBuilder();
        for (Activation activation : activations) {
            if (activation.type == null) continue;
            String readableStr = null;
            if (activation.type.equalsIgnoreCase("ussd")) {
                if (activation.code == null) continue;
                readableStr = activation.code;
            } else if (activation.type.equalsIgnoreCase("sms")) {
                if (activation.code == null || activation.number == null) continue;
                readableStr = "SMS '" + activation.code + "' to " + activation.number;
            }
            if (readableStr != null) {
                if (actBuilder.length() > 0) actBuilder.append(" or ");
                actBuilder.append(readableStr);
            }
        }
        return actBuilder.length() > 0 ? actBuilder.toString() : null;
    }

    public static Product fromCursor(Cursor cur) {
        Product product = new Product();
        // Column names come from TariffContent.DbProduct.Columns; every other field is set only by
        // JsonProductUtil.
        product.id = cur.getInt(cur.getColumnIndex(TariffContent.DbProduct.Columns.ID.getName()));
        product.service = cur.getString(cur.getColumnIndex(TariffContent.DbProduct.Columns.SERVICE.getName()));
        product.circle = cur.getString(cur.getColumnIndex(TariffContent.DbProduct.Columns.CIRCLE.getName()));
        product.price = cur.getDouble(cur.getColumnIndex(TariffContent.DbProduct.Columns.PRICE.getName()));

        // When the JSON cannot be parsed, the product is still returned with id, service, circle
        // and price already set.
        try {
            JsonProductUtil.setOtherAttributes(product, cur.getString(cur.getColumnIndex(TariffContent.DbProduct.Columns.OTHER_ATTRIBUTES.getName())));
        } catch (JSONException e) {
            // malformed extra attributes are skipped
        }
        return product;
    }
}
