package in.sydavel.android.ui.home.rechargeoffers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ui.BaseActivity;

/**
 * Lists every recharge offer, opened by "View all" in RechargeOffersAdapter. It hosts one
 * RechargeOffersFragment, which reads "startedBy"="startedByActivity" from this activity's intent
 * to keep all offers of a provider, and hides loadingView once the offers are grouped.
 */
public class RechargeOffersActivity extends BaseActivity {
    private static final String LOG_TAG = RechargeOffersActivity.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final String FRAGMENT_RECHARGE_OFFERS = "rechargeOffers";

    /**
     * Shown until RechargeOffersFragment has its offers; the fragment hides it.
     */
    public View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recharge_offers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingView = findViewById(R.id.loadingView);

        // Without network the fragment hides itself and fetches nothing, so nothing would ever
        // hide the loading view.
        if (!((MyApplication) getApplicationContext()).isNetworkAvailable()) {
            loadingView.setVisibility(View.GONE);
        }

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag.
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_RECHARGE_OFFERS);
        if (fragment == null) {
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, new RechargeOffersFragment(), FRAGMENT_RECHARGE_OFFERS)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "rechargeOffers");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "rechargeOffers");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
