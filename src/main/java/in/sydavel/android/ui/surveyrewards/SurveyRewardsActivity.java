/*
 * Runs the survey rewards screen: it wires a back button and a notification switch, shows an
 * offline panel or the survey offer, and on creation uploads any rewards buffered in shared
 * preferences. When no survey is loaded yet, it starts a load through a SurveyPresenter and shows
 * the "no survey" state until a SurveyFetchSuccessEvent arrives. EventBus delivery only reaches
 * this activity between onResume and onPause. Both a RewardListNotEmptyEvent and a RESULT_OK
 * return from the mobile-number activity rebuild the mobile-number section from the stored "rmn"
 * value.
 */
package in.sydavel.android.ui.surveyrewards;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.survey.SurveyManager;
import in.sydavel.android.survey.SurveyPresenter;
import in.sydavel.android.ui.surveyrewards.mobilenumber.SurveyRewardsMobileNumberActivity;
import in.sydavel.android.ui.surveyrewards.rv.SurveyRewardsRvFragment;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.UploadRewardBgTask;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.eventBusEvents.SurveyFetchSuccessEvent;
import in.sydavel.android.util.eventBusEvents.SurveyRewardUploadFailedEvent;
import in.sydavel.android.util.eventBusEvents.SurveyRewardUploadSuccessEvent;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class SurveyRewardsActivity extends AppCompatActivity {

    public static final int BANNER_HEIGHT = 50;
    public static final int BANNER_WIDTH = 320;
    private static final String inMobiAccountID = "YOUR_INMOBI_ACCOUNT_ID";
    private static final String LOG_TAG = "SurveyRewardsActivity";
    private static final boolean DEBUG = false;
    private static final int REQUEST_CODE = 100;

    private SurveyPresenter surveyPresenter;
    private Request mVolleyRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_rewards_activity);
        setupToolbar();
        checkNetworkAndSetupUi();
        uploadSurveyBuffer();

    }

    private void setupToolbar() {
        setupBackButtonOnClick();
        setupSwitchState();
        setupSwitchOnClick();
    }

    private void setupBackButtonOnClick() {
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void setupSwitchState() {
        // The default of true means the switch starts checked when the preference has never been
        // written.
        if (SharedPref.read(SurveyRewardsActivity.this, "pusoi", true)) {
            ((SwitchCompat)findViewById(R.id.notifySwitch)).setChecked(true);
        } else {
            ((SwitchCompat)findViewById(R.id.notifySwitch)).setChecked(false);
        }
    }

    private void setupSwitchOnClick() {
        ((SwitchCompat)findViewById(R.id.notifySwitch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CompoundButton toggles before its click listener runs, so this reads the new
                // state, and that new state is what gets persisted.
                boolean enabled = ((SwitchCompat)SurveyRewardsActivity.this.findViewById(R.id.notifySwitch)).isChecked();
                SharedPref.write(SurveyRewardsActivity.this, "pusoi", enabled);

            }
        });
    }

    /**
     * Only the online branch creates surveyPresenter, which the offer button's click handler later
     * uses.
     */
    private void checkNetworkAndSetupUi() {
        boolean networkAvailable = ((MyApplication) getApplication()).isNetworkAvailable();
        if (networkAvailable) {
            findViewById(R.id.noNetworkLayout).setVisibility(View.GONE);
            findViewById(R.id.contentLayout).setVisibility(View.VISIBLE);
            surveyPresenter = new SurveyPresenter(SurveyRewardsActivity.this);
            if (SurveyManager.getInstance(this).isLoaded()) {
                setSurveyAvailableLayout();
            } else {
                // The load runs asynchronously, so the empty state is shown at once and is
                // replaced when onSurveyFetchSuccessEvent fires.
                SurveyManager.getInstance(SurveyRewardsActivity.this).load(surveyPresenter);
                setNoSurveyAvailableLayout();
            }

        } else {
            findViewById(R.id.noNetworkLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.contentLayout).setVisibility(View.GONE);
        }
    }

    private void setSurveyAvailableLayout() {
        // The survey_available_title format string gets the provider's reward amount filled in as
        // its argument.
        String amount = getResources().getString(R.string.survey_available_title,SurveyManager.getInstance(SurveyRewardsActivity.this).getSurveyProvider().getRewardAmount());
        ((TextView)findViewById(R.id.titleTextView)).setText(amount);
        ((TextView)findViewById(R.id.descTextView)).setText("Complete survey to get free money added to your Paytm wallet.");
        findViewById(R.id.button).setVisibility(View.VISIBLE);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The offer is reset to the empty state before the survey opens, so the button
                // stays hidden until the next fetch success.
                setNoSurveyAvailableLayout();
                surveyPresenter.show();
            }
        });
    }

    private void setNoSurveyAvailableLayout() {
        ((TextView)findViewById(R.id.titleTextView)).setText("No survey available at this time.");
        ((TextView)findViewById(R.id.descTextView)).setText("Check back again later.");
        findViewById(R.id.button).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the register call in onResume, so the activity is never registered twice
        // and is not registered while paused.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * No thread mode is given, so EventBus calls this on whichever thread posted the event, unlike
     * the MAIN-mode fetch handler below.
     */
    @Subscribe
    public void onRewardListNotEmptyEvent(RewardListNotEmptyEvent rEvent) {
        setupMobileNumberLayout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveyFetchSuccessEvent(SurveyFetchSuccessEvent surveyFetchSuccessEvent) {
        setSurveyAvailableLayout();
    }

    private void setupMobileNumberLayout() {
        // Both variants are hidden first, and then only the one matching the stored number is
        // shown, so repeated calls never leave both visible.
        findViewById(R.id.mobileParentLayout).setVisibility(View.GONE);
        findViewById(R.id.mobileEditParentLayout).setVisibility(View.GONE);

        SharedPreferences sp = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        // An empty string, the default, means no mobile number has been saved yet.
        String mobileNumber = sp.getString("rmn", "");

        if (mobileNumber.equals("")) {
            findViewById(R.id.mobileParentLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.mobileTextViewButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        /*
                        start update mobile number activity
                         */
                    Intent enterMobileNumberIntent = new Intent(SurveyRewardsActivity.this, SurveyRewardsMobileNumberActivity.class);
                    // The result comes back in onActivityResult under REQUEST_CODE.
                    startActivityForResult(enterMobileNumberIntent, REQUEST_CODE);
                }
            });
        } else {
                /*
                set the mobile number and onclick listener
                 */
            findViewById(R.id.mobileEditParentLayout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.mobileEditTextView)).setText(getResources().getString(R.string.payments_will_be_sent_to_your_paytm_mobile_number) + " " + mobileNumber);
            findViewById(R.id.mobileEditTextViewButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent enterMobileNumberIntent = new Intent(SurveyRewardsActivity.this, SurveyRewardsMobileNumberActivity.class);
                    startActivityForResult(enterMobileNumberIntent, REQUEST_CODE);
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The fragment is found by a tag taken from a string resource and then cast, so anything
        // stored under that tag must be a SurveyRewardsRvFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.survey_fragment_rv));
        if (fragment != null) {
            ((SurveyRewardsRvFragment) fragment).setupUi();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The mobile-number activity sets RESULT_OK only after the server has accepted the number
        // and it has been stored, so a cancelled edit leaves this section unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                setupMobileNumberLayout();
            }
        }
    }

    /**
     * The buffer is a JSON object whose keys are provider keys and whose values are reward
     * objects, and one upload is started for each key. For example, {"a":{…},"b":{…}} starts two
     * requests. A success for "a" leaves {"b":{…}} stored. A failed upload keeps its entry, so it
     * is tried again on the next onCreate.
     */
    private void uploadSurveyBuffer() {
        SharedPreferences sp = getSharedPreferences("in.sydavel.android.prefs", MODE_PRIVATE);

        String json = sp.getString("surveyBuffer", "");
        if (Utils.isStringNotEmpty(json)) {
            try {
                JSONObject bufObject = new JSONObject(json);
                Iterator<String> iterator = bufObject.keys();
                while (iterator.hasNext()) {
                    final String providerKey = iterator.next();
                    // A value that is not a JSON object throws ClassCastException; the catch below
                    // takes it, which skips the remaining keys.
                    final JSONObject rewardJson = (JSONObject) bufObject.get(providerKey);
                    // Each pass overwrites mVolleyRequest, so only the last request started stays
                    // referenced.
                    mVolleyRequest = UploadRewardBgTask.uploadReward(this, rewardJson, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            clearSurveyInfo(providerKey);
                            EventBus.getDefault().post(new SurveyRewardUploadSuccessEvent());
                            ((MyApplication) getApplicationContext()).trackEvent("Survey", rewardJson.optString("provider", ""), "Rewarded", null);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            EventBus.getDefault().post(new SurveyRewardUploadFailedEvent());
                            ((MyApplication) getApplicationContext()).trackEvent("Survey", rewardJson.optString("provider", ""), "RewardUploadFailed", null);
                        }
                    }, 10000, 0);
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * Removes one provider's entry from the buffer after its upload succeeds.
     */
    private void clearSurveyInfo(String providerKey) {
        SharedPreferences sp = getSharedPreferences("in.sydavel.android.prefs", MODE_PRIVATE);
        // The buffer is read again rather than using the snapshot from uploadSurveyBuffer, so
        // removals made by earlier success callbacks are not written back.
        String json = sp.getString("surveyBuffer", "");
        if (Utils.isStringNotEmpty(json)) {

            try {
                JSONObject bufObj = new JSONObject(json);

                if (bufObj.has(providerKey)) {
                    bufObj.remove(providerKey);
                    sp.edit().putString("surveyBuffer", bufObj.toString()).apply();
                }
            } catch (Exception e) {

            }
        }
    }
}
