/*
 * Runs the onboarding screen: a three-slide pager that advances itself on a timer, plus one of
 * three sign-in button layouts picked by a remote config value. Skip buttons go straight to the
 * init API call in IntroInitApiUtil. Sign-in buttons first open OtpSignUpActivity and call the
 * same API once it returns RESULT_OK. The helper classes in this package share state with the
 * activity through its protected fields: the timer, the progress dialog, the dots, the slide list
 * and the destroyed flag. Completion comes either from the init response itself or, while the
 * activity is resumed, from Firebase auth events on the EventBus; both end in
 * IntroUtil.launchNextActivity or IntroUtil.handleError.
 */
package in.sydavel.android.ui.onboarding;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.events.FirebaseAuthFailedEvent;
import in.sydavel.android.events.FirebaseAuthSuccessEvent;
import in.sydavel.android.ui.BaseActivity;
import in.sydavel.android.ui.OtpSignUpActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IntroActivity extends BaseActivity {
    private static final String LOG_TAG = "IntroActivity";
    private static final boolean DEBUG = false;

    /**
     * These fields are protected, which in Java also gives package access, so IntroUtil,
     * IntroInitApiUtil and IntroViewPagerUtil read and write them directly.
     */
    protected LinearLayout dotsLayout;
    protected TextView[] dots;
    private IntroViewPagerUtil.MyViewPagerAdapter myViewPagerAdapter;
    private ViewPager viewPager;
    protected Timer timer;
    /**
     * Set once the first touch or the init call cancels the timer; it is never reset, so
     * auto-scroll does not restart.
     */
    protected boolean scrollingStopped;
    protected int[] slideLayouts;
    /**
     * Reset on each onResume; IntroUtil.setIntroComplete reports the seconds elapsed since this
     * value.
     */
    protected long startTime;
    protected ProgressDialog progressDialog;
    /**
     * Set in onDestroy; callInitAPI and handleError check it, so late callbacks do not show a
     * dialog or toast on a dead activity.
     */
    protected boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        viewPager = (ViewPager) findViewById(R.id.viewPagerLayout);
        dotsLayout = (LinearLayout) findViewById(R.id.dotsLayout);

        // Must run after setContentView because it looks up the three variant containers in the
        // inflated layout.
        setIntroPageLoginVariation();

        // Filled before addBottomDots and the adapter, since both take the slide count from this
        // array's length.
        slideLayouts = new int[] {R.layout.intro_slide,
                                R.layout.intro_slide,
                                R.layout.intro_slide};

        IntroViewPagerUtil.addBottomDots(this, 0);

        // initiating view pager

        myViewPagerAdapter = new IntroViewPagerUtil.MyViewPagerAdapter(this);
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Rebuilds the dots so only the dot at the selected position is highlighted.
                IntroViewPagerUtil.addBottomDots(IntroActivity.this, position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // The task runs on the Timer's own thread. Only setCurrentItem is posted to the UI thread.
        // With 3 slides the pages go 0→1→2→0. IntroViewPagerUtil.stopViewPagerScrolling and
        // onDestroy cancel this timer.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                final int nextPage = (viewPager.getCurrentItem() == (myViewPagerAdapter.getCount() - 1))
                        ? 0 : (viewPager.getCurrentItem() + 1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(nextPage);
                    }
                });
            }
        }, 0, 5 * 1000); // first time delay, recurring interval
        // Selects the last slide (index 2 with three slides) when the screen opens.
        viewPager.setCurrentItem(myViewPagerAdapter.getCount() - 1);
    }

    private void setIntroPageLoginVariation() {
        View introDefault = findViewById(R.id.introDefault);
        View introOnlySignIn = findViewById(R.id.introOnlySignIn);
        View introNoSignIn = findViewById(R.id.introNoSignIn);

        // All three variants are hidden first, so exactly one is visible after the branch below.
        introDefault.setVisibility(View.GONE);
        introOnlySignIn.setVisibility(View.GONE);
        introNoSignIn.setVisibility(View.GONE);

        String experimentKey = FirebaseRemoteConfig.getInstance().getString("intro_screen_experiment");
        // Matching ignores case; any value other than the two known keys falls through to the
        // default layout.
        if (experimentKey.equalsIgnoreCase("only-sign-in")) {
            setOnlySignInIntroPage();
        } else if (experimentKey.equalsIgnoreCase("no-sign-in")) {
            setNoSignInIntroPage();
        } else {
            setDefaultIntroPage();
        }
    }

    private void setDefaultIntroPage() {
        findViewById(R.id.introDefault).setVisibility(View.VISIBLE);
        // In the default layout, both the main button and the login text start OTP sign-up, and
        // the skip text skips it.
        View loginTextView = findViewById(R.id.loginTextView);
        Button getStartedButton = (Button) findViewById(R.id.getStartedButton);
        TextView getStartedTextView = (TextView) findViewById(R.id.skipTextView);

        getStartedButton.setOnClickListener(getSignInOnClickListener());
        loginTextView.setOnClickListener(getSignInOnClickListener());
        getStartedTextView.setOnClickListener(getSkipSignInOnClickListener());
    }

    private void setOnlySignInIntroPage() {
        findViewById(R.id.introOnlySignIn).setVisibility(View.VISIBLE);
        View signInButton = findViewById(R.id.signInButton);
        TextView skipTextView = (TextView) findViewById(R.id.skipSignInTextView);

        signInButton.setOnClickListener(getSignInOnClickListener());
        skipTextView.setOnClickListener(getSkipSignInOnClickListener());
    }

    private void setNoSignInIntroPage() {
        findViewById(R.id.introNoSignIn).setVisibility(View.VISIBLE);
        Button getStartedButton = (Button) findViewById(R.id.getStartedButtonNoSignIn);

        getStartedButton.setOnClickListener(getSkipSignInOnClickListener());
    }

    /**
     * Shared by every skip control; when offline, enforceConnection shows its own toast and
     * nothing else happens.
     */
    private View.OnClickListener getSkipSignInOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IntroUtil.enforceConnection(IntroActivity.this)) {
                    ((MyApplication)getApplication()).trackEvent("Login", "Skip", "FromOnboardingSignup", null);
                    ((MyApplication)getApplication()).trackEvent("Onboarding", "LoginSkip", null, null);
                    // A null auth code is passed because no sign-in took place.
                    IntroInitApiUtil.callInitAPI(IntroActivity.this, null);
                }
            }
        };
    }

    private View.OnClickListener getSignInOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateSignUp();
            }
        };
    }

    private void initiateSignUp() {
        if (IntroUtil.enforceConnection(this)) {
            // On a false result, enforceGooglePlayServices has already shown its dialog if the
            // problem is user-fixable; here only the error event is logged.
            if (!IntroUtil.enforceGooglePlayServices(this)) {
                ((MyApplication)getApplication()).trackEvent("Login", "Error", "GooglePlayServicesBroken", null);
            } else {
                ((MyApplication)getApplication()).trackEvent("Login", "Attempt", "FromOnboardingSignup", null);
                ((MyApplication)getApplication()).trackEvent("Onboarding", "Login", null, null);
                Intent signUpIntent = new Intent(this, OtpSignUpActivity.class);
                // Request code 12 must match the check in onActivityResult.
                startActivityForResult(signUpIntent, 12);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            // Any other result, including the user backing out, is reported as a sign-in failure.
            if (resultCode == Activity.RESULT_OK) {
                IntroInitApiUtil.callInitAPI(this, null);
            } else {
                IntroUtil.handleError(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before cleanup so that callbacks arriving during teardown already see
        // it.
        destroyed = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        if (timer != null) {
            // Cancels the timer even if stopViewPagerScrolling never ran, so no page change is
            // posted after destruction.
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication)getApplication()).trackActivityStart(this, "intro");
        AppEventsLogger.activateApp(this);
        startTime = System.currentTimeMillis();
        // Registration is paired with unregister in onPause, so auth events reach this screen only
        // while it is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication)getApplication()).trackActivityEnd(this, "intro");
        AppEventsLogger.deactivateApp(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirebaseAuthSuccess(FirebaseAuthSuccessEvent event) {
        ((MyApplication) getApplicationContext()).startInboxSmsProcessingService();
        // Passing true marks a sign-in, which adds the success event and toast in
        // launchNextActivity.
        IntroUtil.launchNextActivity(this, true);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirebaseAuthFailed(FirebaseAuthFailedEvent event) {
        IntroUtil.handleError(this);
    }
}
