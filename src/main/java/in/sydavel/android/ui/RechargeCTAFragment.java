/*
 * Shows the recharge call-to-action area of a product screen: either a recharge button or, when
 * recharge is turned off, a message in its place, plus a share button. newInstance packs the two
 * settings into the arguments bundle. onCreateView reads them from saved state when there is one,
 * otherwise from the arguments. onSaveInstanceState writes them back under the same keys, so a
 * recreated fragment shows the same state. Every click is passed on to the host, which must be a
 * ProductDetailActivity.
 */
package in.sydavel.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.R;

public class RechargeCTAFragment extends Fragment {

    private static final String LOG_TAG = RechargeCTAFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Filled in onCreateView and written out again by onSaveInstanceState; the bundle keys used in
     * newInstance, onCreateView and onSaveInstanceState must all match.
     */
    private boolean rechargeDisabled;
    private String rechargeDisabledReason;

    /**
     * Create the fragment through this factory rather than the constructor, because onCreateView
     * reads its state from the arguments set here when there is no saved state.
     */
    public static final RechargeCTAFragment newInstance(boolean rechargeDisabled, String rechargeDisabledReason) {
        RechargeCTAFragment fragment = new RechargeCTAFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("in.sydavel.bundle.rechargeDisabled", rechargeDisabled);
        bundle.putString("in.sydavel.bundle.rechargeDisabledReason", rechargeDisabledReason);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved state takes priority over the arguments, so after recreation the fragment shows
        // the values that were last saved.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        rechargeDisabled = savedInstanceState.getBoolean("in.sydavel.bundle.rechargeDisabled");
        rechargeDisabledReason = savedInstanceState.getString("in.sydavel.bundle.rechargeDisabledReason");

        View v = inflater.inflate(R.layout.recharge_cta_fragment, container, false);
        // The two states exclude each other: exactly one of the disabled message and the recharge
        // button is visible.
        if (rechargeDisabled) {
            StringBuilder message = new StringBuilder();
            message.append("Recharge option not available.");
            // For example, the reason "Under maintenance" gives "Recharge option not available.
            // Under maintenance"; a null reason leaves only the first sentence.
            if (rechargeDisabledReason != null) {
                message.append(" " + rechargeDisabledReason);
            }
            ((TextView)v.findViewById(R.id.rechargeDisabledMessage)).setText(message.toString());
            v.findViewById(R.id.rechargeDisabledMessage).setVisibility(View.VISIBLE);
            v.findViewById(R.id.rechargeButton).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.rechargeDisabledMessage).setVisibility(View.GONE);
            v.findViewById(R.id.rechargeButton).setVisibility(View.VISIBLE);
            v.findViewById(R.id.rechargeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both remote flags must be true to route to onClickSydavelRecharge. The flags
                    // are read on each click, so the latest activated config applies.
                    if (FirebaseRemoteConfig.getInstance().getBoolean("rechargesdk_enabled") && FirebaseRemoteConfig.getInstance().getBoolean("override_recharge_partners"))
                        ((ProductDetailActivity)getActivity()).onClickSydavelRecharge();
                    else
                        ((ProductDetailActivity)getActivity()).onClickRecharge();
                }
            });
        }

        // The share button is wired in both states; the cast throws at click time if the host is
        // not a ProductDetailActivity.
        v.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ProductDetailActivity)getActivity()).onClickShare();
            }
        });
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("in.sydavel.bundle.rechargeDisabled", rechargeDisabled);
        outState.putString("in.sydavel.bundle.rechargeDisabledReason", rechargeDisabledReason);
    }
}
