package in.sydavel.android.ui;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.recharge.AppRechargeProvider;
import in.sydavel.android.recharge.SupportedProviders;
import in.sydavel.android.ui.rechargenow.orders.OrdersActivity;

/**
 * Shown on a product page once a recharge has been handed to a provider (the partner app was
 * opened, the ICICI SMS was sent, or the in-app recharge started). It thanks the user, says where
 * the recharge completes, and offers the next steps: open the provider again to finish or follow
 * the recharge (the in-app orders for "sydavel"), pick another recharge option, or share the plan.
 * The buttons that act on the page call ProductDetailActivity, so it must be hosted there.
 */
public class PostRechargeFragment extends Fragment {

    private static final String LOG_TAG = PostRechargeFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    private String rechargeProvider;

    public static PostRechargeFragment newInstance(String rechargeProvider) {
        PostRechargeFragment fragment = new PostRechargeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("in.sydavel.bundle.rechargeProvider", rechargeProvider);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state wins over the arguments after recreation; both use the same key.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        rechargeProvider = savedInstanceState != null ? savedInstanceState.getString("in.sydavel.bundle.rechargeProvider") : null;

        View v = inflater.inflate(R.layout.post_recharge_fragment, container, false);

        final AppRechargeProvider provider = rechargeProvider != null
                ? SupportedProviders.newInstance(getActivity(), rechargeProvider) : null;
        String providerTitle = provider != null ? provider.getTitle() : getString(R.string.post_recharge_default_provider);
        boolean icici = "icici".equals(rechargeProvider);
        boolean sydavel = "sydavel".equals(rechargeProvider);

        TextView title = (TextView) v.findViewById(R.id.postRechargeTitle);
        TextView message = (TextView) v.findViewById(R.id.postRechargeMessage);
        Button openProviderButton = (Button) v.findViewById(R.id.openProviderButton);

        if (icici) {
            title.setText(R.string.post_recharge_title_icici);
            message.setText(R.string.post_recharge_message_icici);
        } else {
            title.setText(getString(R.string.post_recharge_title, providerTitle));
            message.setText(getString(sydavel ? R.string.post_recharge_message_sydavel : R.string.post_recharge_message_app, providerTitle));
        }

        if (sydavel) {
            // The in-app recharge is followed on the orders screen.
            openProviderButton.setText(R.string.post_recharge_view_orders);
            openProviderButton.setVisibility(View.VISIBLE);
            openProviderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), OrdersActivity.class));
                    track("PostRechargeOrders");
                }
            });
        } else {
            final Intent supportIntent = getSupportIntent(provider);
            if (supportIntent != null) {
                openProviderButton.setText(getString(R.string.post_recharge_open_provider, providerTitle));
                openProviderButton.setVisibility(View.VISIBLE);
                openProviderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(supportIntent);
                        track("PostRechargeOpenApp");
                    }
                });
            } else {
                openProviderButton.setVisibility(View.GONE);
            }
        }

        v.findViewById(R.id.rechargeAgainButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof ProductDetailActivity) {
                    track("PostRechargeAgain");
                    // Same choice as the recharge button of RechargeCTAFragment.
                    if (FirebaseRemoteConfig.getInstance().getBoolean("rechargesdk_enabled") && FirebaseRemoteConfig.getInstance().getBoolean("override_recharge_partners"))
                        ((ProductDetailActivity) getActivity()).onClickSydavelRecharge();
                    else
                        ((ProductDetailActivity) getActivity()).onClickRecharge();
                }
            }
        });

        v.findViewById(R.id.postRechargeShareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof ProductDetailActivity) {
                    ((ProductDetailActivity) getActivity()).onClickShare();
                }
            }
        });
        return v;
    }

    /**
     * The provider's own app, when it is installed and is not this app; null otherwise (ICICI has
     * none).
     */
    private Intent getSupportIntent(AppRechargeProvider provider) {
        if (provider == null || getActivity() == null) {
            return null;
        }
        Intent intent = provider.getSupportIntent(getActivity());
        if (intent == null) {
            return null;
        }
        ResolveInfo resolveInfo = getActivity().getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo == null || resolveInfo.activityInfo == null
                || getActivity().getPackageName().equals(resolveInfo.activityInfo.packageName)) {
            return null;
        }
        return intent;
    }

    private void track(String action) {
        if (getActivity() != null) {
            ((MyApplication) getActivity().getApplication()).trackEvent("Recharge", action, rechargeProvider, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("in.sydavel.bundle.rechargeProvider", rechargeProvider);
    }
}
