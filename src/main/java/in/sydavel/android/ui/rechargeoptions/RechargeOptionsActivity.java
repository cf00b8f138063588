/*
 * Builds a list of recharge providers from the Firebase Remote Config value
 * "recharge_partner_config", shows it through RechargeOptionsAdapter, and returns the chosen
 * provider to the caller as an activity result. onCreate creates three lists and hands them to the
 * adapter by reference, so later changes reach the screen after notifyDataSetChanged. An AsyncTask
 * then fills the offers list in the background. A choice ends in selectProvider, either straight
 * from the adapter or after the intro screen (request code 0) or the sign-in screen (request code
 * 4) reports back through onActivityResult. The result intent carries the product id and the
 * provider name.
 */
package in.sydavel.android.ui.rechargeoptions;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.AuthStatusEnum;
import in.sydavel.android.data.model.CacheControl;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.PartnerParams;
import in.sydavel.android.data.model.RechargeOffers;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.recharge.AppRechargeProvider;
import in.sydavel.android.recharge.IciciAppRechargeProvider;
import in.sydavel.android.recharge.RechargeProvider;
import in.sydavel.android.recharge.SupportedProviders;
import in.sydavel.android.ui.BaseActivity;
import in.sydavel.android.ui.OtpSignUpActivity;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.RechargeOffersList;
import in.sydavel.android.util.npalayoutmanager.NpaLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeOptionsActivity extends BaseActivity {
    private static final String LOG_TAG = "RechargeOptionsActivity";
    private static final boolean DEBUG = false;

    // request code used when starting the ICICI intro screen
    protected final int zeroValue = 0;

    /**
     * Providers shown in the list, index-aligned with partnerParamsList because onCreate adds to
     * both in the same step, and the adapter looks both up by the same position.
     */
    private List <AppRechargeProvider> appRechargeProviderList;
    /**
     * Read from the launching intent in onCreate and put back unchanged into the result intent by
     * selectProvider.
     */
    private Integer productId;
    private List <PartnerParams> partnerParamsList;
    private RechargeOptionsAdapter recyclerViewAdapter;
    /**
     * Filled by RechargeOffersListGetter; it starts empty, so the first bind shows no promos.
     */
    private List <RechargeOffers> rechargeOffersList;
    /**
     * Held so onDestroy can cancel the background fetch.
     */
    private RechargeOffersListGetter rechargeOffersListGetter;
    /**
     * Read once in onCreate from CacheControl for the saved circle and service; when true the
     * adapter builds no promo cards.
     */
    private boolean isCacheControlStale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_options);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        partnerParamsList = new ArrayList<>();
        appRechargeProviderList = new ArrayList<>();
        rechargeOffersList = new ArrayList<>();
        isCacheControlStale = CacheControl.getInstance(this, PrefsHelper.getCircle(this), PrefsHelper.getService(this)).isStale();
        // The adapter receives these same list objects, so later add and clear calls in this class
        // change what it shows.
        recyclerViewAdapter = new RechargeOptionsAdapter(this, isCacheControlStale, partnerParamsList, appRechargeProviderList, rechargeOffersList);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(this));

        // The content stays hidden behind the progress bar while the provider list is built; both
        // views flip back after the loop, whether or not parsing threw.
        findViewById(R.id.contentLayout).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        // The launching intent must carry extras, since getExtras() is dereferenced directly.
        productId = RechargeOptionsActivity.this.getIntent().getExtras().getInt("in.sydavel.android.extras.productId");

        try {
            // The value is parsed as a JSON array of objects with provider, installEnabled and
            // rechargeEnabled keys; an exception lands in the catch below and keeps whatever rows
            // were already added.
            String partnerConfigString = FirebaseRemoteConfig.getInstance().getString("recharge_partner_config");
            JSONArray partnerConfigJson = new JSONArray(partnerConfigString);

            for (int i = 0; i < partnerConfigJson.length(); i++) {
                // optJSONObject gives null for entries that are not objects, and those entries are
                // skipped.
                JSONObject partnerConfig = partnerConfigJson.optJSONObject(i);
                if (partnerConfig != null) {
                    String provider = partnerConfig.optString("provider");
                    // optBoolean gives false for a missing key, so a provider lacking the relevant
                    // flag is not listed.
                    boolean installEnabled = partnerConfig.optBoolean("installEnabled");
                    boolean rechargeEnabled = partnerConfig.optBoolean("rechargeEnabled");
                    // Each config entry is matched by name against every supported provider, so
                    // the order of the config array sets the order of the rows.
                    for (AppRechargeProvider appRechargeProvider : SupportedProviders.getProviders(this)) {
                        if (appRechargeProvider.getName().equals(provider)) {
                            // && binds tighter than ?:, so an installed, up-to-date app is gated
                            // by rechargeEnabled, and a missing or outdated one by installEnabled;
                            // e.g. installed but older, with installEnabled=true and
                            // rechargeEnabled=false, is still listed.
                            if (appRechargeProvider.isInstalled() && !appRechargeProvider.isInstalledButOlderVersion() ? rechargeEnabled : installEnabled) {
                                // Flag handed to PartnerParams; it starts false and each check
                                // below can only set it, never clear it.
                                boolean paytmLiteAndBillPayType = false;
                                // The support check runs unless the caller passed this extra as
                                // false; when the extra is absent, the default true applies.
                                if (getIntent().getBooleanExtra("in.sydavel.bundle.recharge.request.source", true)) {
                                    CircleEnum circleName = PrefsHelper.getCircle(this);
                                    ServiceEnum rechargeSubType = PrefsHelper.getService(this);
                                    String rechargeType = getIntent().getStringExtra("in.sydavel.bundle.rechargeType");
                                    // Set when the provider reports that it cannot handle the
                                    // saved service and circle with the requested recharge type.
                                    paytmLiteAndBillPayType = !appRechargeProvider.isRechargeSupported(rechargeSubType, circleName, rechargeType);
                                }
                                // For this package the flag is also set unless the caller passed
                                // the iciciEnabled extra as true.
                                if (appRechargeProvider.getPackageName().equals("com.icici.sms")){
                                    paytmLiteAndBillPayType |= !getIntent().getBooleanExtra("in.sydavel.android.extras.iciciEnabled", false);
                                }
                                // The app's own package is flagged whenever the
                                // rechargesdk_enabled remote config value is false.
                                if (appRechargeProvider.getPackageName().equals("in.sydavel.android")){
                                    if(!FirebaseRemoteConfig.getInstance().getBoolean("rechargesdk_enabled")){
                                        paytmLiteAndBillPayType |= true;
                                    }

                                }
                                // Both lists grow together, so one row position selects the
                                // matching entry in each.
                                partnerParamsList.add(new PartnerParams(provider, paytmLiteAndBillPayType));
                                appRechargeProviderList.add(appRechargeProvider);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        recyclerViewAdapter.notifyDataSetChanged();
        findViewById(R.id.contentLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar).setVisibility(View.GONE);

        rechargeOffersListGetter = new RechargeOffersListGetter();
        // doInBackground ignores the three null arguments; AsyncTask requires execute to be called
        // on the main thread.
        rechargeOffersListGetter.execute(new Void[]{null, null, null});
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the shared list and
        // adapter are not touched after the activity is gone; true also interrupts the worker
        // thread.
        if (rechargeOffersListGetter != null) {
            rechargeOffersListGetter.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The analytics start and end calls are paired across onResume and onPause under the same
     * screen name.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ((MyApplication) getApplication()).trackActivityStart(this, "rechargeOptions");
    }

    @Override
    protected void onPause() {
        super.onPause();

        ((MyApplication) getApplication()).trackActivityEnd(this, "rechargeOptions");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_recharge_options, menu);

        return true;
    }

    /**
     * Home acts as back; the info item opens a dialog whose body is inflated from
     * recharge_app_intro, and the show and each button press are logged as separate events.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resolved;

        switch (item.getItemId()) {
            case android.R.id.home:
            {
                RechargeOptionsActivity.super.onBackPressed();
                resolved = true;
                break;
            }
            case R.id.action_more_info:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setPositiveButton("Learn More", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://helpdesk.example/support/solutions/articles/237120-how-do-i-recharge-")));
                                ((MyApplication) getApplication()).trackEvent("Feature", "Recharge", "InfoLearnMore", null);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MyApplication) getApplication()).trackEvent("Feature", "Recharge", "InfoCancel", null);
                            }
                        });
                // The custom view is set on the created dialog before show, so it is in place when
                // the dialog appears.
                AlertDialog dialog = builder.create();

                View view = LayoutInflater.from(this).inflate(R.layout.recharge_app_intro, null);
                dialog.setView(view);

                dialog.show();
                ((MyApplication) getApplication()).trackEvent("Feature", "Recharge", "InfoShow", null);
                resolved = true;
                break;
            }
            default:
            {
                resolved = super.onOptionsItemSelected(item);
                break;
            }
        }

        return resolved;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Code 0 is the intro screen the adapter starts with zeroValue; on success iis is stored
        // so the adapter's showIciciIntro skips the intro from then on, and then the auth check
        // runs. Any other result leaves the user on this list.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                SharedPreferences prefsFile = getSharedPreferences("in.sydavel.android.prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefsFile.edit();
                editor.putBoolean("iis", true);
                editor.apply();

                checkAuthAndSendResult(IciciAppRechargeProvider.newInstance(this));
            }
        } else if (requestCode == 4) {
            // Code 4 is the sign-in screen; after a successful sign-in the provider is selected
            // without checking auth again.
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, getString(R.string.sign_in_successful), Toast.LENGTH_LONG).show();

                selectProvider(IciciAppRechargeProvider.newInstance(this));

                ((MyApplication) getApplication()).trackEvent("Login", "Success", "FromRechargeOptionsIcici", null);
            }
        }
    }

    /**
     * While FirebaseManager is migrating it only shows a dialog. Otherwise anonymous or
     * unauthenticated users go to sign-in with request code 4, whose result returns to
     * onActivityResult, and authenticated users get the provider selected at once.
     */
    private void checkAuthAndSendResult(RechargeProvider rechargeProvider) {
        if (FirebaseManager.getInstance().isMigrating()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                    ((MyApplication) getApplicationContext()).trackEvent("Login", "Attempt", "FromRechargeOptionsIcici", null);
                    Intent signInIntent = new Intent(getApplicationContext(), OtpSignUpActivity.class);
                    startActivityForResult(signInIntent, 4);
                    break;
                }
                case AUTH: {
                    selectProvider(rechargeProvider);
                }
            }
        }
    }

    /**
     * finish only schedules the close, so the usage count and the tracking call after it still
     * run.
     */
    protected void selectProvider(RechargeProvider provider) {
        Intent destinationIntent = new Intent();

        destinationIntent.putExtra("in.sydavel.android.extras.productId", productId);
        destinationIntent.putExtra("in.sydavel.android.extras.rechargeOption", provider.getName());
        setResult(RESULT_OK, destinationIntent);
        finish();

        provider.incrementUsageCount(this);

        String rechargeOptionValue = provider.getName();
        ((MyApplication) getApplication()).trackEvent("Recharge", "Select", rechargeOptionValue, null);
    }

    /**
     * Fetches offers on a worker thread, then copies them on the main thread into the list the
     * adapter reads.
     */
    class RechargeOffersListGetter extends AsyncTask <Void, Void, Void> {
        private ArrayList <RechargeOffers> fetchedOffers;

        @Override
        protected Void doInBackground(Void... params) {
            RechargeOffersList rechargeOffersList = RechargeOffersList.getInstance();
            ArrayList <RechargeOffers> rechargeOffers = rechargeOffersList.fetch(RechargeOptionsActivity.this);

            // Kept in a field because the task's result type is Void; onPostExecute reads it from
            // there.
            fetchedOffers = rechargeOffers;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // clear then addAll keeps the same list object the adapter holds, so the adapter sees
            // the new content after notifyDataSetChanged.
            RechargeOptionsActivity.this.rechargeOffersList.clear();
            RechargeOptionsActivity.this.rechargeOffersList.addAll(fetchedOffers);
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
