package in.sydavel.android.survey;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import in.sydavel.android.R;
import in.sydavel.android.util.eventBusEvents.SurveyDisqualifiedEvent;
import in.sydavel.android.util.eventBusEvents.SurveyFetchFailedEvent;
import in.sydavel.android.util.eventBusEvents.SurveyFetchSuccessEvent;
import in.sydavel.android.util.eventBusEvents.SurveyRewardUploadFailedEvent;
import in.sydavel.android.util.eventBusEvents.SurveyRewardUploadStartEvent;
import in.sydavel.android.util.eventBusEvents.SurveyRewardUploadSuccessEvent;
import in.sydavel.android.util.eventBusEvents.SurveyRewardingFailedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The survey UI of one screen: shows the loaded survey, and tells the user how it went (a progress
 * dialog while the reward uploads, toasts for the outcome).
 *
 * It subscribes to the survey events when built. Only a presenter whose show() was called reacts
 * to them: it waits for a survey that was still loading, then follows that survey to its end. So
 * several screens can each hold a presenter without the user seeing the same toast twice.
 * It unsubscribes when its Activity is destroyed, or, if its survey is still running then, when
 * that survey ends (toasts then use the application context).
 */
public class SurveyPresenter {

    private static final String LOG_TAG = SurveyPresenter.class.getSimpleName();
    private static final boolean DEBUG = false;

    private Activity mActivity;
    private final Application mApplication;
    private ProgressDialog mProgressDialog;

    /**
     * show() was called while no survey was loaded; the survey opens once the fetch succeeds.
     */
    private boolean mShowPending;

    /**
     * A survey opened by this presenter has not reached its end (reward uploaded or refused,
     * user disqualified).
     */
    private boolean mActive;

    private boolean mActivityDestroyed;

    private final Application.ActivityLifecycleCallbacks mLifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (activity == mActivity) {
                        onHostDestroyed();
                    }
                }
            };

    public SurveyPresenter(Activity activity) {
        mActivity = activity;
        mApplication = activity.getApplication();
        mApplication.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
        EventBus.getDefault().register(this);
    }

    /**
     * @return true while this presenter is opening a survey or following one it opened
     */
    public boolean isActive() {
        return mShowPending || mActive;
    }

    /**
     * Opens the loaded survey. If none is loaded yet, a progress dialog shows while one loads
     * and the survey opens when it arrives.
     */
    public void show() {
        SurveyManager surveyManager = SurveyManager.getInstance(mActivity);

        if (surveyManager.isLoaded()) {
            openSurvey(surveyManager);
            return;
        }

        mShowPending = true;
        showProgress(R.string.survey_presenter_loading_message);
        if (!surveyManager.isLoading()) {
            // Passing this presenter would stop the load, as it is active now.
            surveyManager.load(null);
        }

        if (!surveyManager.isLoading() && !surveyManager.isLoaded()) {
            // No provider could start a load (none configured, or one failed under a minute ago).
            onSurveyFetchFailedEvent(null);
        }
    }

    private void openSurvey(SurveyManager surveyManager) {
        mShowPending = false;
        mActive = true;
        dismissProgress();
        surveyManager.showSurvey();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveyFetchSuccessEvent(SurveyFetchSuccessEvent event) {
        if (!mShowPending) {
            return;
        }

        SurveyManager surveyManager = SurveyManager.getInstance(mActivity);
        if (surveyManager.isLoaded()) {
            openSurvey(surveyManager);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveyFetchFailedEvent(SurveyFetchFailedEvent event) {
        if (!mShowPending) {
            return;
        }

        mShowPending = false;
        dismissProgress();
        toast(R.string.survey_presenter_not_available_message);
        unregisterIfDone();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveyRewardUploadStartEvent(SurveyRewardUploadStartEvent event) {
        if (!mActive) {
            return;
        }

        showProgress(R.string.survey_presenter_reward_upload_message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveyRewardUploadSuccessEvent(SurveyRewardUploadSuccessEvent event) {
        if (!mActive) {
            return;
        }

        endSurvey(R.string.survey_presenter_reward_upload_success);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveyRewardUploadFailedEvent(SurveyRewardUploadFailedEvent event) {
        if (!mActive) {
            return;
        }

        endSurvey(R.string.survey_presenter_reward_upload_failed);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveyDisqualifiedEvent(SurveyDisqualifiedEvent event) {
        if (!mActive) {
            return;
        }

        endSurvey(R.string.survey_presenter_disqualified_message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveyRewardingFailedEvent(SurveyRewardingFailedEvent event) {
        if (!mActive) {
            return;
        }

        endSurvey(R.string.survey_presenter_rewarding_failed_message);
    }

    private void endSurvey(int messageResId) {
        mActive = false;
        dismissProgress();
        toast(messageResId);
        unregisterIfDone();
    }

    private void onHostDestroyed() {
        if (DEBUG) Log.d(LOG_TAG, "Host destroyed, active: " + isActive());
        mActivityDestroyed = true;
        dismissProgress();
        mProgressDialog = null;
        mApplication.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        // A survey still loading for this screen is no longer wanted.
        mShowPending = false;
        unregisterIfDone();
    }

    private void unregisterIfDone() {
        if (mActivityDestroyed && !isActive()) {
            mActivity = null;
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }
    }

    private void showProgress(int messageResId) {
        if (mActivityDestroyed || mActivity == null || mActivity.isFinishing()) {
            return;
        }

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Back hides the dialog; a survey still loading then no longer opens by itself.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    mShowPending = false;
                }
            });
        }
        mProgressDialog.setMessage(mActivity.getString(messageResId));
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window is already gone with its Activity.
                if (DEBUG) Log.d(LOG_TAG, "dismiss failed", e);
            }
        }
    }

    private void toast(int messageResId) {
        Toast.makeText(mApplication, mApplication.getString(messageResId), Toast.LENGTH_LONG).show();
    }
}
