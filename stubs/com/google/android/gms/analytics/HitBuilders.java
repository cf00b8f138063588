/* Stand-in for Google Analytics (v4) HitBuilders: chainable builders whose build() gives the hit's fields as a Map keyed by measurement-protocol names. */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> map = new HashMap<>();
        private final List<Product> products = new ArrayList<>();
        private ProductAction productAction;

        @SuppressWarnings("unchecked")
        protected T self() {
            return (T) this;
        }

        public T set(String key, String value) {
            if (key != null) {
                if (value == null) {
                    map.remove(key);
                } else {
                    map.put(key, value);
                }
            }
            return self();
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public T addProduct(Product product) {
            if (product != null) {
                products.add(product);
            }
            return self();
        }

        public T setProductAction(ProductAction action) {
            productAction = action;
            return self();
        }

        public Map<String, String> build() {
            Map<String, String> out = new HashMap<>(map);
            if (productAction != null) {
                out.putAll(productAction.build());
            }
            for (int i = 0; i < products.size(); i++) {
                out.putAll(products.get(i).build("&pr" + (i + 1)));
            }
            return out;
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
