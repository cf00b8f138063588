/*
 * Supplies the product-specific parts that ShareProvider needs to share a recharge product. These
 * are a file name taken from pid, a URL with pmid filled in, a title and text built from price,
 * service and circle, and the view to share. getText picks the body by key.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.view.View;

import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.Product;
import in.sydavel.android.data.model.ServiceEnum;

public class ProductShareProvider extends ShareProvider {

    public static final String SHARE_TYPE_PRODUCT = "Product";
    public static final String ATTR_PRODUCT_SHARE = "product_share";
    private Product mProduct;
    private View mShareView;

    public ProductShareProvider(Context context, Product product, View v) {
        super(context);
        mProduct = product;
        mShareView = v;
    }

    @Override
    protected String getShareFilenameWithoutExtension() {
        return mProduct.pid;
    }

    @Override
    protected String getConfigAttr() {
        return ATTR_PRODUCT_SHARE;
    }

    @Override
    protected String getUrl(String urlTemplate) {
        // Replaces every "{pmid}" in the template. A template without the placeholder comes back
        // unchanged.
        return urlTemplate.replace("{pmid}", mProduct.pmid);
    }

    @Override
    protected String getText(String key) {
        // An unknown key is returned as given and becomes the text itself. "short" reuses the
        // title, and "default" gives the full multi-line description.
        String text = key;
        if (key.equals("short")) {
            text = getTitle(key);
        } else if (key.equals("default")) {
            text = getProductText();
        }
        return text;
    }

    @Override
    protected String getTitle(String key) {
        // The product's service and circle hold enum names, and valueOf throws if either does not
        // match a constant.
        String title = String.format("Check out Rs.%s recharge for %s, %s", FormatUtil.valueFormat.format(mProduct.price)
                , ServiceEnum.valueOf(mProduct.service).getShortName()
                , CircleEnum.valueOf(mProduct.circle).getShortName());
        return title;
    }

    @Override
    public String getShareType() {
        return SHARE_TYPE_PRODUCT;
    }

    @Override
    protected View getView() {
        return mShareView;
    }

    private String getProductText() {
        StringBuffer sb = new StringBuffer();
        sb.append("Rs." + FormatUtil.valueFormat.format(mProduct.price));
        sb.append(", "+ServiceEnum.valueOf(mProduct.service).getShortName());
        sb.append(", "+CircleEnum.valueOf(mProduct.circle).getShortName());
        // Each optional field gets its own line only when its has-check passes. A product with
        // none of them yields the single line "Rs.<price>, <service>, <circle>".
        if (mProduct.hasValidity()) {
            sb.append("\n");
            sb.append("Validity: " + mProduct.validity);
        }
        if (mProduct.hasTalktime()) {
            sb.append("\n");
            sb.append("Talktime: " + FormatUtil.valueFormat.format(mProduct.talktime));
        }
        if (mProduct.hasDetail()) {
            sb.append("\n");
            sb.append("Detail: " + mProduct.getDetailStr());
        }
        if (mProduct.hasActivation()) {
            sb.append("\n");
            sb.append("Activation: " + mProduct.getActivationStr());
        }
        if (mProduct.hasDeActivation()) {
            sb.append("\n");
            sb.append("De-Activation: " + mProduct.getDeActivationStr());
        }
        if (mProduct.hasRestrictedChannel()) {
            sb.append("\n");
            sb.append(mProduct.restrictedChannel);
        }
        if (mProduct.hasNotes()) {
            sb.append("\n");
            sb.append(mProduct.notes);
        }
        return sb.toString();
    }
}
