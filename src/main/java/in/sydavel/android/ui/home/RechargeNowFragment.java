/*
 * Home-screen entry point to the recharge feature. A local banner opens RechargeNowActivity after
 * recording a tracking event. When Remote Config supplies a non-empty "rechargesdk_banner" URL, a
 * network image replaces that banner, and the "rechargesdk_enabled" flag decides whether the image
 * is clickable.
 */
package in.sydavel.android.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ui.rechargenow.RechargeNowActivity;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.VolleyManager;

public class RechargeNowFragment extends Fragment {

    private static final String LOG_TAG = "RechargeNowFragment";
    private static final boolean DEBUG = false;
    private View view;
    private ImageView banner; //this is local
    private ImageLoader imageLoader;
    private NetworkImageView network_banner; //this is remote

    public static RechargeNowFragment newInstance() {
        return new RechargeNowFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_recharge_now, container, false);

        // Layout interactions
        banner = (ImageView) view.findViewById(R.id.banner_recharge_now);
        // Tracking is recorded before RechargeNowActivity starts, with the same event values the
        // remote banner uses.
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MyApplication myApplication = (MyApplication) getActivity().getApplication();
                myApplication.trackEvent("Feature", "RechargeNow", "HomePageSelect", null);

                Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                startActivity(intent);
            }
        });

        // Remote config changes
        String bannerUrl = FirebaseRemoteConfig.getInstance().getString("rechargesdk_banner");
        // Both values are read once per view creation from the Remote Config values last
        // activated.
        boolean bannerEnable = FirebaseRemoteConfig.getInstance().getBoolean("rechargesdk_enabled");

        // The remote banner loads through the shared Volley image loader and the local banner is
        // hidden, so the local listener above can no longer be reached.
        if (Utils.isStringNotEmpty(bannerUrl)) {

            network_banner = (NetworkImageView) view.findViewById(R.id.network_banner_recharge_now);
            imageLoader = VolleyManager.getInstance(getActivity()).getGenericImageLoader();
            network_banner.setImageUrl(bannerUrl, imageLoader);
            network_banner.setVisibility(View.VISIBLE);
            banner.setVisibility(View.GONE);

            // Three outcomes: with the flag off and a URL containing "disabled" in any case, the
            // listener is cleared; with the flag on, the launch listener is attached; with the
            // flag off and any other URL, no listener is set here and the view stays as the layout
            // defines it.
            if (!bannerEnable && bannerUrl.toLowerCase().contains("disabled")) {

                network_banner.setOnClickListener(null);  // disabling on click listener, making feature disabled.
            } else if (bannerEnable) {

                network_banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        MyApplication myApplication = (MyApplication) getActivity().getApplication();
                        myApplication.trackEvent("Feature", "RechargeNow", "HomePageSelect", null);

                        Intent intent = new Intent(getActivity(), RechargeNowActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }

        return view;
    }
}
