/*
 * Tests the OTP sign-in screen against AuthRoutes on Servers.api(), and sendCode moves the screen
 * to its code entry. The main path delivers the SMS text AuthRoutes recorded through the SMS
 * Retriever broadcast. It then expects a finished screen with RESULT_OK, the number saved under
 * "pmn", and the installation id both registered on the server and used as the Firebase uid. The
 * other tests cover an empty number, a failing send, a wrong code, and a screen stopped in the
 * middle of sign-in; waitFor idles the main looper between steps.
 */
package in.sydavel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import in.sydavel.android.R;
import in.sydavel.android.ui.onboarding.IntroActivity;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.SharedPref;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.AppTestCase;
import standin.Servers;
import standin.api.ApiServer;
import standin.api.AuthRoutes;

@RunWith(RobolectricTestRunner.class)
public class OtpSignUpActivityTest extends AppTestCase {
    /**
     * Ten digits, the number every test here types into the number entry.
     */
    private static final String MOBILE = "9876543210";

    @Test
    public void signInFromOnboardingEndsOnHomeSignedIn() throws Exception {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.loginTextView).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(intro).getNextStartedActivityForResult();
        // The intro screen must start sign-in for a result with request code 12, and the same
        // request is replayed at the end.
        assertEquals(12, forResult.requestCode);
        Activity signUp = Robolectric.buildActivity(OtpSignUpActivity.class, forResult.intent).setup().get();

        sendCode(signUp, MOBILE);
        // the SMS Retriever, which holds the permission its broadcast is sent under, hands the SMS the server sent to the app
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        // The message is the exact text AuthRoutes recorded for this number, so the screen has to
        // find the code in it by itself.
        signUp.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", AuthRoutes.lastSmsTo(MOBILE)));
        waitFor(signUp::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals(MOBILE, SharedPref.read(signUp, "pmn", ""));
        String uid = Installation.id(signUp);
        // Both checks use Installation.id, so the server account and the Firebase user share the
        // installation id.
        assertTrue(Servers.api().users().has(uid));
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());

        // what was started before the result comes back (the sign-in screen itself) is not what follows it
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        // Hands the sign-up result back to the intro screen, which must then start HomeActivity.
        shadowOf(intro).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
        AppStartTest.next(intro, HomeActivity.class);
    }

    @Test
    public void emptyNumberWrongCodeAndServerErrorLeaveUserSignedOut() throws Exception {
        Intent intent = new Intent().putExtra(OtpSignUpActivity.EXTRA_SIGNUP_AUTO_PROCEED, true);
        OtpSignUpActivity signUp = Robolectric.buildActivity(OtpSignUpActivity.class, intent).setup().get();
        TextView message = signUp.findViewById(R.id.messageTextView);

        signUp.findViewById(R.id.sendOtpButton).performClick();
        assertEquals(signUp.getString(R.string.otp_sign_in_mobile_empty), message.getText().toString());

        // Replaces the send route with a 503 reply. The finally block registers the normal routes
        // again, so later steps and tests are unaffected.
        Servers.api().route("POST", AuthRoutes.AUTH, call -> ApiServer.Reply.error(503, "SMS gateway down"));
        try {
            ((TextView) signUp.findViewById(R.id.mobileNumberEditText)).setText(MOBILE);
            signUp.findViewById(R.id.sendOtpButton).performClick();
            waitFor(() -> message.getText().length() > 0);
            assertEquals(signUp.getString(R.string.otp_sign_in_send_failed), message.getText().toString());
            // After a failed send the code entry stays hidden.
            assertEquals(View.GONE, signUp.findViewById(R.id.otpLayout).getVisibility());
        } finally {
            AuthRoutes.register(Servers.api());
        }

        sendCode(signUp, MOBILE);
        // Replaces every run of non-digits with a space and keeps the first run of digits; for a
        // text such as "Code 482913 is valid" this gives "482913".
        String code = AuthRoutes.lastSmsTo(MOBILE).replaceAll("\\D+", " ").trim().split(" ")[0];
        // Adding one and wrapping at a million gives a different number of at most six digits,
        // e.g. 482913 becomes 482914 and 999999 becomes 0.
        String wrong = String.valueOf((Integer.parseInt(code) + 1) % 1000000);
        ((TextView) signUp.findViewById(R.id.otpEditText)).setText(wrong);
        signUp.findViewById(R.id.verifyOtpButton).performClick();
        waitFor(() -> message.getText().length() > 0);

        assertEquals(signUp.getString(R.string.otp_sign_in_otp_wrong), message.getText().toString());
        assertFalse(signUp.isFinishing());
        // A wrong code leaves no number saved and no Firebase user.
        assertEquals("", SharedPref.read(signUp, "pmn", ""));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void leavingTheScreenWhileSigningInStillEndsSignedIn() throws Exception {
        Intent intent = new Intent().putExtra(OtpSignUpActivity.EXTRA_SIGNUP_AUTO_PROCEED, true);
        ActivityController<OtpSignUpActivity> controller = Robolectric.buildActivity(OtpSignUpActivity.class, intent).setup();
        OtpSignUpActivity signUp = controller.get();

        sendCode(signUp, MOBILE);
        String code = AuthRoutes.lastSmsTo(MOBILE).replaceAll("\\D+", " ").trim().split(" ")[0];
        ((TextView) signUp.findViewById(R.id.otpEditText)).setText(code);
        signUp.findViewById(R.id.verifyOtpButton).performClick();
        // the user leaves the screen before the Firebase sign-in ends
        controller.pause().stop();
        // The screen still finishing after stop shows that the sign-in result is delivered even
        // once the screen is no longer visible.
        waitFor(signUp::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals(Installation.id(signUp), FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /** Types the number on the number entry, sends it and waits for the code entry. */
    private static void sendCode(Activity signUp, String mobile) throws InterruptedException {
        // The start button is clicked only when its layout is shown, so the helper works whichever
        // entry the screen opens on.
        if (signUp.findViewById(R.id.startLayout).getVisibility() == View.VISIBLE) {
            signUp.findViewById(R.id.startButton).performClick();
        }
        ((TextView) signUp.findViewById(R.id.mobileNumberEditText)).setText(mobile);
        signUp.findViewById(R.id.sendOtpButton).performClick();
        waitFor(() -> signUp.findViewById(R.id.otpLayout).getVisibility() == View.VISIBLE);
        // Confirms the send reached AuthRoutes, which the callers then read the code from.
        assertNotNull(AuthRoutes.lastSmsTo(mobile));
    }

    /** Idles the main looper until the condition holds (answers come from the loopback stand-ins). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 200 rounds of 25 ms; the extra idle after the loop runs work posted in the
        // last round before the final check.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
