/* Stand-in for Google Analytics' ecommerce ProductAction: the action name and its chainable transaction/checkout fields, turned into hit fields by HitBuilders. */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    public static final String ACTION_CHECKOUT = "checkout";
    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> fields = new HashMap<>();

    public ProductAction(String action) {
        fields.put("&pa", action);
    }

    public ProductAction setCheckoutStep(int step) {
        fields.put("&cos", Integer.toString(step));
        return this;
    }

    public ProductAction setTransactionId(String id) {
        if (id != null) {
            fields.put("&ti", id);
        }
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        fields.put("&tr", Double.toString(revenue));
        return this;
    }

    public ProductAction setTransactionTax(double tax) {
        fields.put("&tt", Double.toString(tax));
        return this;
    }

    public ProductAction setTransactionShipping(double shipping) {
        fields.put("&ts", Double.toString(shipping));
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(fields);
    }

    @Override
    public String toString() {
        return "ProductAction" + fields;
    }
}
