/*
 * Shows a horizontal list of promo cards, all set to one fixed width, with each card showing promo
 * text plus its code, a tick icon, a "view full text" link and a terms link. The caller passes in
 * checkList, whose indexes match promoList; the adapter reads it to tint each tick and writes it
 * when a card is tapped. Tapping a card's text or tick copies any non-blank code to the clipboard,
 * marks only that index as selected and rebinds every row. The terms link opens the terms URL if
 * one is set, and otherwise shows the terms text in WebViewActivity.
 */
package in.sydavel.android.ui.rechargeoptions;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.Promo;
import in.sydavel.android.ui.WebViewActivity;

import java.util.List;

public class RechargeOptionsSubAdapter extends RecyclerView.Adapter<RechargeOptionsSubAdapter.ViewHolder> {
    /**
     * Source of every row; getItemCount returns its size, so it also sets how many flags in
     * checkList are read and reset.
     */
    private List<Promo> promoList;
    /**
     * Selection flags, with index i belonging to promoList item i; it must be at least as long as
     * promoList, because the click handler calls set on each of those indexes.
     */
    private List<Boolean> checkList;
    private Context context;
    /**
     * Width in pixels given to every card's root layout when its holder is created.
     */
    private int width;
    private View parentView;
    private String provider;

    public RechargeOptionsSubAdapter(Context context, String provider, List<Promo> promoList, List<Boolean> checkList, int width, View parentView) {
        this.context = context;
        this.promoList = promoList;
        this.width = width;
        this.provider = provider;
        this.parentView = parentView;
        this.checkList = checkList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.sub_item_recharge_options, parent, false));
        // The width is set once here rather than in onBindViewHolder, because a recycled holder
        // keeps the layout params it was given.
        ViewGroup.LayoutParams layoutParams = vh.parentLayout.getLayoutParams();
        layoutParams.width = width;
        vh.parentLayout.setLayoutParams(layoutParams);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        String message = promoList.get(position).getPromoText();
        final String promoCode = promoList.get(position).getPromoCode();

        // A code is appended only when it is non-blank: text "10% off" with code "SAVE" becomes
        // "10% off\nPromo code: SAVE", while a code of "  " adds nothing.
        if (promoCode != null && promoCode.trim().length() > 0)
            message += "\nPromo code: " + promoCode;
        holder.rechargeOptionPromoText.setText(message);

        // The promo text and the tick share this listener, so tapping either one both copies the
        // code and moves the selection.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = promoList.get(position).getPromoCode();
                // A blank or null code skips only the clipboard and the toast; the selection below
                // still changes.
                if (code != null && code.trim().length() > 0) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(context.getString(R.string.recharge_offers_copied_promocode), promoList.get(position).getPromoCode());
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(context, context.getString(R.string.recharge_offers_copied_promocode), Toast.LENGTH_LONG).show();
                }

                // Every flag is cleared before the tapped one is set, so afterwards exactly one
                // index below promoList.size() is true.
                for (int i = 0; i < promoList.size(); i++) {
                    checkList.set(i, false);
                }
                checkList.set(position, true);

                // Rebinding all rows repaints the previously ticked card grey as well as the new
                // card yellow.
                notifyDataSetChanged();
            }
        };

        holder.rechargeOptionPromoText.setOnClickListener(clickListener);
        holder.rechargeOptionTick.setOnClickListener(clickListener);

        //show full text if ellipsized
        final String temp = message;
        holder.viewFullTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog shows the full text, including the appended code; its OK button does
                // nothing beyond the dialog's default dismissal.
                new AlertDialog.Builder(context).setMessage(temp)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });

        //show tnc links & text
        if (promoList.get(position).getPromoTncLink().trim().length() <= 0 && promoList.get(position).getPromoTncText().trim().length() <= 0)
            holder.tncTextView.setVisibility(View.GONE);
        else {
            holder.tncTextView.setVisibility(View.VISIBLE);
            holder.tncTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A non-blank link takes priority and goes to any app that handles
                    // ACTION_VIEW; otherwise the text is passed to WebViewActivity under the title
                    // and content extra keys.
                    if (promoList.get(position).getPromoTncLink().trim().length() > 0) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promoList.get(position).getPromoTncLink()));
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("in.sydavel.bundle.title", "T & C");
                        intent.putExtra("in.sydavel.bundle.content", promoList.get(position).getPromoTncText());
                        context.startActivity(intent);
                    }
                    ((MyApplication) context.getApplicationContext()).trackEvent("Recharge", "TnC", null, null);
                }
            });
        }

        // Both branches set a tint, because a recycled holder may still carry the other colour
        // from an earlier row.
        if (checkList.get(position)) {
            holder.rechargeOptionTick.setColorFilter(context.getResources().getColor(R.color.yellow_promotion), PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.rechargeOptionTick.setColorFilter(context.getResources().getColor(R.color.divider_dark), PorterDuff.Mode.SRC_ATOP);
        }

        String providerCampaign = provider;
        if (promoList.get(position).getCampaignId() != null)
            providerCampaign += " | " + promoList.get(position).getCampaignId();
    }

    @Override
    public int getItemCount() {
        return promoList.size();
    }

    /**
     * Looks up each child view once, so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout parentLayout;
        public TextView rechargeOptionPromoText, viewFullTextView, tncTextView;
        public ImageView rechargeOptionTick;

        public ViewHolder(View view) {
            super(view);
            parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
            rechargeOptionPromoText = (TextView) view.findViewById(R.id.rechargeOptionPromoText);
            viewFullTextView = (TextView) view.findViewById(R.id.viewFullTextView);
            tncTextView = (TextView) view.findViewById(R.id.tncTextView);
            rechargeOptionTick = (ImageView) view.findViewById(R.id.rechargeOptionTick);
        }
    }
}
