/*
 * Shows one row per PartnerParams entry plus a trailing footer, with a horizontal list of promo
 * cards under each unblocked row. It reads the lists the activity fills, matches partnerParamsList
 * and appRechargeProviderList by position, and builds promos from rechargeOffersList only while
 * the cache is not stale. A tap goes through initiateRecharge, which selects the provider on the
 * host activity, starts the intro screen, or runs the auth check. For that reason the context must
 * be a RechargeOptionsActivity.
 */
package in.sydavel.android.ui.rechargeoptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.AuthStatusEnum;
import in.sydavel.android.data.model.PartnerParams;
import in.sydavel.android.data.model.Promo;
import in.sydavel.android.data.model.RechargeOffers;
import in.sydavel.android.recharge.AppRechargeProvider;
import in.sydavel.android.recharge.IciciAppRechargeProvider;
import in.sydavel.android.recharge.RechargeProvider;
import in.sydavel.android.ui.IciciIntroActivity;
import in.sydavel.android.ui.OtpSignUpActivity;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.npalayoutmanager.NpaLinearLayoutManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class RechargeOptionsAdapter extends RecyclerView.Adapter <RechargeOptionsAdapter.ViewHolder> {
    private static final String LOG_TAG = "BulkReportAdapter";
    private static final boolean DEBUG = false;

    /**
     * The last position uses the footer type and every other position uses the content type.
     */
    private final static int TYPE_FOOTER = 0;
    private final static int TYPE_CONTENT = 1;

    private List <AppRechargeProvider> appRechargeProviderList;
    private Context context;
    private List <PartnerParams> partnerParamsList;
    /**
     * Fixed at construction; when true, no bind builds any promo cards.
     */
    private boolean isCacheStale;
    private List<RechargeOffers> rechargeOffersList;

    /**
     * Used for both footer and row layouts; a field whose id is absent from the inflated layout is
     * null, and footer positions are never bound, so those fields go unused there.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rechargeOptionLayout;
        public ImageView rechargeOptionLogo;
        public RecyclerView recyclerView;
        public ImageView chevronRight;
        public LinearLayout overlay;
        public ImageView blockIcon;
        public LinearLayout paymentOptionsLayout;


        public ViewHolder(View view) {
            super(view);

            rechargeOptionLayout = (LinearLayout) view.findViewById(R.id.rechargeOptionLayout);
            rechargeOptionLogo = (ImageView) view.findViewById(R.id.rechargeOptionLogo);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            chevronRight = (ImageView) view.findViewById(R.id.chevronRight);
            overlay = (LinearLayout) view.findViewById(R.id.overlay);
            blockIcon = (ImageView) view.findViewById(R.id.blockIcon);
            paymentOptionsLayout = (LinearLayout) view.findViewById(R.id.paymentOptionsLayout);

        }
    }

    /**
     * Stores the given lists themselves, so additions the activity makes show up once it calls
     * notifyDataSetChanged.
     */
    public RechargeOptionsAdapter(Context context, boolean isCacheControlStale, List <PartnerParams> partnerParamsList, List <AppRechargeProvider> appRechargeProviderList, List<RechargeOffers> rechargeOffersList) {
        this.context = context;
        this.isCacheStale = isCacheControlStale;
        this.partnerParamsList = partnerParamsList;
        this.appRechargeProviderList = appRechargeProviderList;
        this.rechargeOffersList = rechargeOffersList;
    }

    @Override
    public RechargeOptionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View footerItem = LayoutInflater.from(context).inflate(R.layout.item_recharge_options_footer, parent, false);
            return new RechargeOptionsAdapter.ViewHolder(footerItem);
        }
        else {
            View rechargeOptionsItem = LayoutInflater.from(context).inflate(R.layout.item_recharge_options, parent, false);
            return new RechargeOptionsAdapter.ViewHolder(rechargeOptionsItem);
        }
    }

    @Override
    public void onBindViewHolder(final RechargeOptionsAdapter.ViewHolder holder, final int position) {
        // Skips the footer: with 3 providers getItemCount is 4, so position 3 gets no binding and
        // no listeners.
        if (position != getItemCount() - 1) {
            // Payment options are shown only for "sydavel", compared without case.
            if (setPaymentOptions(partnerParamsList.get(position).getName())) {
                holder.paymentOptionsLayout.setVisibility(View.VISIBLE);
            } else {
                holder.paymentOptionsLayout.setVisibility(View.GONE);
            }
            // Names unknown to getLogoImageId give 0, and the logo view is then left as it was.
            int logoImageId = getLogoImageId(partnerParamsList.get(position).getName());
            if (logoImageId != 0) {
                holder.rechargeOptionLogo.setImageResource(logoImageId);
            }
            boolean isBlocked = partnerParamsList.get(position).isBlocked();
            // The promo list is hidden on every bind and shown only when a promo is added, so a
            // recycled row does not keep an earlier row's visibility.
            holder.recyclerView.setVisibility(View.GONE);
            if (isBlocked) {
                // A blocked row shows the overlay and block icon, hides the chevron and builds no
                // promos, but it still gets the click listeners below.
                holder.overlay.setVisibility(View.VISIBLE);
                holder.blockIcon.setVisibility(View.VISIBLE);
                holder.chevronRight.setVisibility(View.GONE);
            } else {
                holder.overlay.setVisibility(View.GONE);
                holder.blockIcon.setVisibility(View.GONE);
                holder.chevronRight.setVisibility(View.VISIBLE);
                RecyclerView recyclerView = holder.recyclerView;
                List <Promo> promos = new ArrayList <>();

                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Each promo card is 80% of the screen width; e.g. a width of 1080 px gives 864
                // px.
                int cardWidth = (int) (metrics.widthPixels * 0.8);
                List <Boolean> promoTncExpansionStates = new ArrayList <>();
                // The loop below fills the two lists passed here and calls notifyDataSetChanged on
                // this sub-adapter after each addition.
                RechargeOptionsSubAdapter recyclerViewAdapter = new RechargeOptionsSubAdapter(context, partnerParamsList.get(position).getName(), promos, promoTncExpansionStates, cardWidth, holder.rechargeOptionLayout);
                recyclerView.setAdapter(recyclerViewAdapter);
                recyclerView.setLayoutManager(new NpaLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

                if (!isCacheStale) {
                    // An offer matches a row by exact provider name; each match adds a promo and a
                    // false expansion state together, so the two lists stay the same length.
                    for (RechargeOffers data: rechargeOffersList) {
                        if (data.provider.equals(partnerParamsList.get(position).getName())){
                            Calendar nowCalendar = Calendar.getInstance();
                            nowCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // getTimeInMillis is an epoch millisecond count that the time zone set
                            // above does not alter; an offer is shown while now is at or before
                            // endDate, so one ending exactly now still appears.
                            if (nowCalendar.getTimeInMillis() <= data.endDate) {
                                promos.add(new Promo(data.promoText, data.tncLink, data.tncText, data.endDate, data.campaignId, data.promoCode, data.ctaLink));
                                promoTncExpansionStates.add(false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                if (recyclerView.getVisibility() != View.VISIBLE) recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

            // The row and its payment options area both start the same recharge flow for the
            // position captured at bind time.
            holder.rechargeOptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initiateRecharge(position);
                }
            });

            holder.paymentOptionsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initiateRecharge(position);
                }
            });

        }
    }

    /**
     * Does nothing when enforceAppAvailability returns false. The row whose name equals the
     * special-cased literal shows the intro screen once, tracked by the iis preference, and then
     * runs the auth check; every other row is selected at once.
     */
    private void initiateRecharge(final int position) {
        AppRechargeProvider rechargeOption = appRechargeProviderList.get(position);

        if (rechargeOption.enforceAppAvailability((Activity) context)) {
            if (partnerParamsList.get(position).getName().equals("icici")) {
                if(showIciciIntro()) {
                    // The result arrives in RechargeOptionsActivity.onActivityResult under request
                    // code 0, which stores iis and then runs the auth check.
                    Intent iciciIntroIntent = new Intent(context, IciciIntroActivity.class);
                    ((Activity) context).startActivityForResult(iciciIntroIntent, ((RechargeOptionsActivity) context).zeroValue);
                } else {
                    // The provider passed on is a fresh newInstance object rather than the list
                    // entry at this position.
                    checkAuthAndSendResult(IciciAppRechargeProvider.newInstance(context));
                }
            } else {
                ((RechargeOptionsActivity) context).selectProvider(appRechargeProviderList.get(position));
            }
        }
    }

    /**
     * An empty provider list gives 0, so no lone footer appears; otherwise one extra position
     * holds the footer.
     */
    @Override
    public int getItemCount() {
        if (partnerParamsList.size() == 0) {
            return 0;
        } else {
            return partnerParamsList.size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is the last position; e.g. two providers give a count of 3, so position 2 is
        // the footer.
        if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_CONTENT;
    }

    /**
     * Matches names exactly and case-sensitively; any other name returns 0, which onBindViewHolder
     * treats as no logo.
     */
    private int getLogoImageId(String rechargeOption) {
        int logoImageId = 0;

        switch (rechargeOption) {
            case "sydavel":
                logoImageId = R.drawable.sydavel_logo;
                break;
            case "icici":
                logoImageId = R.drawable.icici_bank_logo;
                break;
            case "airtel":
                logoImageId = R.drawable.airtel_logo;
                break;
            case "paytm":
                logoImageId = R.drawable.paytm_logo;
                break;
            case "mobikwik":
                logoImageId = R.drawable.mobikwik_logo;
                break;
            case "freecharge":
                logoImageId = R.drawable.freecharge_logo;
                break;
            case "niki":
                logoImageId = R.drawable.niki_logo;
                break;
        }

        return logoImageId;
    }

    private boolean setPaymentOptions(String s) {
        if (s.equalsIgnoreCase("sydavel")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true until the activity stores iis=true after a successful intro result; the file
     * name must match the one the activity writes to.
     */
    private boolean showIciciIntro() {
        SharedPreferences prefsFile = context.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        boolean shown = prefsFile.getBoolean("iis", false);
        return !shown;
    }

    /**
     * Mirrors the activity's checkAuthAndSendResult from the adapter's context. Sign-in is started
     * on the host activity with request code 4 so its result reaches that activity's
     * onActivityResult, and the authenticated case calls the activity's selectProvider.
     */
    private void checkAuthAndSendResult(RechargeProvider rechargeProvider) {
        if (FirebaseManager.getInstance().isMigrating()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("Setup pending")
                    .setMessage(R.string.network_connection_required_for_firebase_migration)
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } else {
            AuthStatusEnum authStatusEnum = FirebaseManager.getInstance().getAuthStatus();
            switch (authStatusEnum) {
                case ANON_WITH_DATA:
                case ANON_WITHOUT_DATA:
                case UNAUTH: {
                    ((MyApplication) context.getApplicationContext()).trackEvent("Login", "Attempt", "FromRechargeOptionsIcici", null);
                    Intent signInIntent = new Intent(context.getApplicationContext(), OtpSignUpActivity.class);
                    ((Activity)context).startActivityForResult(signInIntent, 4);
                    break;
                }
                case AUTH: {
                    ((RechargeOptionsActivity)context).selectProvider(rechargeProvider);
                }
            }
        }
    }



}
