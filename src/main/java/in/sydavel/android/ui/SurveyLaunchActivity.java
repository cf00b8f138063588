/*
 * Shows a waiting dialog while the survey loads and opens HomeActivity once it is ready. If the
 * survey is not loaded, onCreate starts a load and listens on EventBus. A success event leads to
 * HomeActivity, while a failure event swaps the text and turns cancel into close. Registration is
 * dropped in onPause and restored in onResume, which also re-checks isLoaded. That re-check
 * catches a load that finished while the activity was paused and its event went unheard. Each
 * outcome is tracked with the campaign extra from the intent.
 */
package in.sydavel.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.survey.SurveyManager;
import in.sydavel.android.util.eventBusEvents.SurveyFetchFailedEvent;
import in.sydavel.android.util.eventBusEvents.SurveyFetchSuccessEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SurveyLaunchActivity extends Activity {

    private static final String LOG_TAG = "SurveyLaunchActivity";
    private static final boolean DEBUG = false;

    private TextView mTitle, mButton;
    private ProgressBar mProgressBar;

    private SurveyManager mSurveyManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.survey_check_dialog);

        mTitle = (TextView) findViewById(R.id.title);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mButton = (TextView) findViewById(R.id.button);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mTitle.setText(getResources().getString(R.string.survey_check_message));
        mProgressBar.setVisibility(View.VISIBLE);
        mButton.setVisibility(View.GONE);

        mSurveyManager = SurveyManager.getInstance(this);

        // When already loaded, the button stays hidden and onResume goes straight to HomeActivity.
        if (!mSurveyManager.isLoaded()) {
            EventBus.getDefault().register(this);
            mSurveyManager.load(null);

            mButton.setText(getResources().getString(R.string.cancel_label));
            mButton.setVisibility(View.VISIBLE);

            // track event
            MyApplication myApplication = (MyApplication) getApplication();
            myApplication.trackEvent("Survey", "Reloading", getIntent().getStringExtra("in.sydavel.bundle.campaign"), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Covers a load that completed while unregistered, since its success event would have been
        // missed.
        if(mSurveyManager.isLoaded()) {
            if(EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            launchHomeActivity();
            return;
        }

        // EventBus rejects registering the same subscriber twice, so the check avoids failing
        // after the registration made in onCreate.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * MAIN delivery lets both handlers touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveyFetchSuccessEvent(SurveyFetchSuccessEvent event) {
        launchHomeActivity();

        // track event
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.trackEvent("Survey", "ReloadingSuccess", getIntent().getStringExtra("in.sydavel.bundle.campaign"), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveyFetchFailedEvent(SurveyFetchFailedEvent event) {
        mTitle.setText(getResources().getString(R.string.survey_check_not_available_message));
        mProgressBar.setVisibility(View.GONE);
        mButton.setText(getResources().getString(R.string.close_label));

        // track event
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.trackEvent("Survey", "ReloadingFailed", getIntent().getStringExtra("in.sydavel.bundle.campaign"), null);
    }

    /**
     * Finishes this activity so back from HomeActivity does not return to the dialog.
     */
    private void launchHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();

        // track event
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.trackEvent("Notification", "Opened", getIntent().getStringExtra("in.sydavel.bundle.campaign"), null);
    }
}
