/*
 * Shows one provider's offers inside a row of RechargeOffersAdapter. Each item shows the promo
 * text, an optional clickable "T&C" suffix, and the promo code, whose container is hidden when
 * there is none. Tapping an item opens the offer's call-to-action link; with no link, it opens the
 * provider's recharge flow from SupportedProviders. The promo code is copied to the clipboard when
 * a link exists or the provider app is available. The intent starts only if some activity can
 * handle it, and every tap is tracked through MyApplication.
 */
package in.sydavel.android.ui.home.rechargeoffers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.RechargeOffersProviderData;
import in.sydavel.android.recharge.AppRechargeProvider;
import in.sydavel.android.recharge.SupportedProviders;
import in.sydavel.android.ui.WebViewActivity;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class RechargeOffersSubAdapter extends RecyclerView.Adapter<RechargeOffersSubAdapter.ViewHolder> {

    /**
     * Offers for one provider. The constructor replaces this empty list with the outer adapter's
     * list for that provider.
     */
    List<RechargeOffersProviderData> items = new ArrayList<>();
    /**
     * Must be an Activity, since the click handler casts it for the provider app check.
     * RechargeOffersAdapter passes its Activity.
     */
    Context context;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout offersOperatorItemParent;
        public TextView textView;
        public View promoCodeContainer;
        public TextView promoCode;

        public ViewHolder(View itemView) {
            super(itemView);

            offersOperatorItemParent = (LinearLayout) itemView.findViewById(R.id.offersOperatorItemParent);
            textView = (TextView) itemView.findViewById(R.id.textView);
            promoCode = (TextView) itemView.findViewById(R.id.promoCode);
            promoCodeContainer = itemView.findViewById(R.id.promoCodeContainer);
        }
    }

    public RechargeOffersSubAdapter(Context context, List<RechargeOffersProviderData> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.offers_recharge_sub_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final RechargeOffersProviderData data = items.get(position);
        // A new listener is set on each bind and captures this position's data, so a recycled row
        // acts on the offer it now shows.
        holder.offersOperatorItemParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = null;

                if (Utils.isStringNotEmpty(data.ctaLink)) {
                    // UTM values are substituted into the link first. If that throws, the raw link
                    // is used.
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.substituteUtmValues(data.ctaLink, context)));
                    } catch (Exception e) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.ctaLink));
                    }
                    // The code is copied whether or not the link later resolves to an activity.
                    if (Utils.isStringNotEmpty(data.promoCode)) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(context.getString(R.string.recharge_offers_copied_promocode), data.promoCode);
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(context, context.getString(R.string.recharge_offers_copied_promocode), Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    // Without a link, the provider name selects an AppRechargeProvider. If that is
                    // null or its app check fails, intent stays null and no code is copied, but
                    // the tap is still tracked.
                    AppRechargeProvider provider = SupportedProviders.newInstance(context, data.provider);
                    if ((provider != null) && provider.enforceAppAvailability((Activity) context)) {
                        intent = provider.getGenericIntent(context,
                                PrefsHelper.getService(context),
                                PrefsHelper.getCircle(context));

                        if (Utils.isStringNotEmpty(data.promoCode)) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(context.getString(R.string.recharge_offers_copied_promocode), data.promoCode);
                            clipboard.setPrimaryClip(clip);
                            Toast toast = Toast.makeText(context, context.getString(R.string.recharge_offers_copied_promocode), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                // resolveActivity skips intents no installed app can handle, for which
                // startActivity would throw ActivityNotFoundException.
                if ((intent != null) && (intent.resolveActivity(context.getPackageManager()) != null)) {
                    context.startActivity(intent);
                }

                ((MyApplication) context.getApplicationContext()).trackEvent("Offers", "Recharge", data.provider, null);
            }
        });

        // The T&C suffix appears when either a T&C text or a link exists. The promo text, or an
        // empty string when there is none, goes before it.
        if (Utils.isStringNotEmpty(data.tncText) || Utils.isStringNotEmpty(data.tncLink)) {
            String text = "";
            if (Utils.isStringNotEmpty(data.promoText)) {
                text += data.promoText;
            }

            final String tncTextTemp = "T&C";
            // For example, promoText "10% off" gives "10% off T&C" of length 11, and both spans
            // cover 8 to 11, just "T&C". With no promo text the content is " T&C" and the spans
            // cover 1 to 4.
            SpannableString content = new SpannableString(text+" "+tncTextTemp);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // A T&C link takes precedence over the text. Otherwise the text is shown in
                    // WebViewActivity through the title and content extras.
                    if (Utils.isStringNotEmpty(data.tncLink)) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.tncLink)));
                    } else {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("in.sydavel.bundle.title", "T & C");
                        intent.putExtra("in.sydavel.bundle.content", data.tncText);
                        context.startActivity(intent);
                    }

                    ((MyApplication) context.getApplicationContext()).trackEvent("Recharge", "TnC", "FromOffers", null);
                }
            };
            content.setSpan(clickableSpan, content.length()-tncTextTemp.length(), content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.text_hint));
            content.setSpan(foregroundSpan, content.length()-tncTextTemp.length(), content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.textView.setText(content);
            // LinkMovementMethod lets the ClickableSpan receive taps. The text view's own click
            // listener forwards clicks to the item handler through performClick.
            holder.textView.setMovementMethod(LinkMovementMethod.getInstance());
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.offersOperatorItemParent.performClick();
                }
            });
        } else if (Utils.isStringNotEmpty(data.promoText)) {
            holder.textView.setText(data.promoText);
        }

        if(Utils.isStringNotEmpty(data.promoCode)) {
            holder.promoCode.setText(data.promoCode);
        } else {
            holder.promoCodeContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
