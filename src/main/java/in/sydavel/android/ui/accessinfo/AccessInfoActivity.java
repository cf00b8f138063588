/*
 * Hosts two tabs, self care and customer care, over a ViewPager with a sliding tab strip, and
 * serves data through getAccessInfo and getAdConfig. Each getter loads its whole map once per
 * activity instance from the in-process TariffProvider for the saved service and circle, then
 * returns the list under the given key. onResume refreshes the calling option and the start time.
 * The interstitial loaded in onCreate is shown on Up or Back only when the remotely configured
 * number of seconds has passed since the latest onResume.
 */
package in.sydavel.android.ui.accessinfo;

import android.content.ContentProviderClient;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.example.android.common.view.SlidingTabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ads.AdConfig;
import in.sydavel.android.data.model.AccessInfo;
import in.sydavel.android.data.provider.TariffProvider;
import in.sydavel.android.ui.BaseActivity;
import in.sydavel.android.util.CallingOptionUtil;
import in.sydavel.android.util.InterstitialAdManager;
import in.sydavel.android.util.PrefsHelper;

import java.util.List;
import java.util.Map;

public class AccessInfoActivity extends BaseActivity {
    private static final String LOG_TAG = "AccessInfoActivity";

    private static final boolean DEBUG = false;

    /**
     * Tab labels, passed to the pager adapter together with each tab's info type.
     */
    private static final String TAB_TITLE_SELF_CARE = "Self Care";
    private static final String TAB_TITLE_CUSTOMER_CARE = "Customer Care";

    private Toolbar toolbar;
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;

    /**
     * Loaded lazily on the first request and reused afterwards; keyed by the string passed to the
     * getters.
     */
    private Map<String, List<AccessInfo>> accessInfoMap;
    private Map<String, List<AdConfig>> adConfigMap;

    private String callingOption;
    /**
     * Wall-clock time of the latest onResume, which isAdActivated measures from.
     */
    private long activityStartTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_access_info);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // The title carries the selected service and circle short names, as in "USSD Codes (A,
        // B)".
        ab.setTitle("USSD Codes (" + PrefsHelper.getService(this).getShortName() + ", " + PrefsHelper.getCircle(this).getShortName() + ")");
        this.setupTabs();

        // Loaded early so it may be ready by the time the user leaves through Up or Back.
        InterstitialAdManager.getInstance(this).loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((MyApplication) getApplication()).trackActivityStart(this, "accessInfo");
        // Recomputed on every resume, so a change of service or circle made elsewhere is picked up
        // when the user returns.
        callingOption = CallingOptionUtil.getCallingOption(this, PrefsHelper.getService(this), PrefsHelper.getCircle(this));
        activityStartTime = System.currentTimeMillis();
    }

    protected void onPause() {
        super.onPause();

        ((MyApplication) getApplication()).trackActivityEnd(this, "accessInfo");
    }

    /**
     * Self care is added first, so it is the first tab. setCustomTabView must come before
     * setViewPager, which builds the tab views from the adapter's titles.
     */
    private void setupTabs() {
        AccessInfoPagerAdapter pagerAdapter = new AccessInfoPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addTab(TAB_TITLE_SELF_CARE, AccessInfo.TYPE_SELF_CARE);
        pagerAdapter.addTab(TAB_TITLE_CUSTOMER_CARE, AccessInfo.TYPE_CUSTOMER_CARE);

        this.mViewPager = (ViewPager) findViewById(R.id.viewpager);
        this.mViewPager.setAdapter(pagerAdapter);

        this.mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        this.mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.main_tab_selected_strip));
        this.mSlidingTabLayout.setDividerColors(getResources().getColor(android.R.color.transparent));

        this.mSlidingTabLayout.setCustomTabView(R.layout.main_tab_indicator, android.R.id.text1);
        this.mSlidingTabLayout.setViewPager(this.mViewPager);
    }

    /**
     * Synchronized on the activity so that concurrent first calls query the provider only once. If
     * the provider returns null, the field stays null, the method returns null, and the next call
     * queries again.
     */
    public synchronized List<AdConfig> getAdConfig(String tabTitle) {
        if (this.adConfigMap == null) {
            // getLocalContentProvider returns the provider object only when it runs in this app's
            // process, which the cast relies on; the client is released right after the map is
            // read.
            ContentProviderClient providerClient = getContentResolver()
                    .acquireContentProviderClient("in.sydavel.android.provider.TariffProvider");
            TariffProvider tariffProvider = ((TariffProvider) providerClient
                    .getLocalContentProvider());

            this.adConfigMap = tariffProvider
                    .getAdsConfigMap(PrefsHelper.getService(this).name(),
                            PrefsHelper.getCircle(this).name());
            providerClient.release();
        }

        return this.adConfigMap != null ? this.adConfigMap.get(tabTitle) : null;
    }

    /**
     * Same lazy, synchronized load as getAdConfig, here for the access info lists keyed by tab
     * title.
     */
    public synchronized List<AccessInfo> getAccessInfo(String tabTitle) {
        if (this.accessInfoMap == null) {
            ContentProviderClient providerClient = getContentResolver()
                    .acquireContentProviderClient("in.sydavel.android.provider.TariffProvider");
            TariffProvider tariffProvider = ((TariffProvider) providerClient
                    .getLocalContentProvider());

            this.accessInfoMap = tariffProvider
                    .getAccessInfoMap(PrefsHelper.getService(this).name(),
                            PrefsHelper.getCircle(this).name());
            providerClient.release();
        }

        // A key with no entry also yields null.
        return this.accessInfoMap != null ? this.accessInfoMap.get(tabTitle) : null;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }

                // The ad is shown after Up navigation has started, and only if it is loaded and
                // the activation time has passed.
                if (InterstitialAdManager.getInstance(this).isAdLoaded() && isAdActivated()) {
                    InterstitialAdManager.getInstance(this).showAd();
                }

                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public void onBackPressed() {
        // Shown before the default back handling finishes the activity.
        if (InterstitialAdManager.getInstance(this).isAdLoaded() && isAdActivated()) {
            InterstitialAdManager.getInstance(this).showAd();
        }

        super.onBackPressed();
    }

    /**
     * Compares the time since the latest onResume with the remote config value in seconds. With 30
     * configured the threshold is 30000 ms, so the check fails 20 s after resuming and passes at
     * 30 s; a value of 0 always passes.
     */
    private boolean isAdActivated() {
        // for firebase remote config integer values
        final long AD_ACTIVATION_SECS = FirebaseRemoteConfig.getInstance().getLong("access_info_ad_activation_secs");
        return (System.currentTimeMillis() - this.activityStartTime) >= AD_ACTIVATION_SECS * 1000L;
    }

    /**
     * Value computed in the latest onResume; null before the first resume.
     */
    public String getCallingOption() {
        return this.callingOption;
    }

    /**
     * Passes every result to the superclass unchanged.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
