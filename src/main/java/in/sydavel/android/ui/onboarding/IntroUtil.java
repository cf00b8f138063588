/*
 * Shared onboarding steps: ending the intro and moving to HomeActivity, reporting a failed
 * sign-in, and the two checks run before any network or sign-in work. Every method takes the
 * IntroActivity and works on its protected fields directly.
 */
package in.sydavel.android.ui.onboarding;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ui.HomeActivity;

import java.util.concurrent.TimeUnit;

public class IntroUtil {
    public static void launchNextActivity(IntroActivity activity, boolean isSignInRequest) {
        setIntroComplete(activity);
        activity.progressDialog.dismiss();
        // commit writes synchronously, so the nuic flag is on disk before HomeActivity starts.
        activity.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).edit().putBoolean("nuic", true).commit();
        if (isSignInRequest) {
            ((MyApplication) activity.getApplication()).trackEvent("Login", "Success", "FromOnboardingSignup", null);
            Toast.makeText(activity, activity.getString(R.string.sign_in_successful), Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent(activity.getApplicationContext(), HomeActivity.class);
        intent.putExtra("in.sydavel.extras.showOverlayActivity", true);
        activity.startActivity(intent);
        // finish removes the intro from the back stack, so Back from HomeActivity does not return
        // here.
        activity.finish();
    }

    public static void handleError(IntroActivity activity) {
        if (!activity.destroyed) {
            ((MyApplication)activity.getApplication()).trackEvent("Login", "Failed", "FromOnboardingSignup", null);
            // The dialog can be null when the failure comes before callInitAPI, such as a
            // cancelled OTP sign-up.
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
            Toast.makeText(activity, activity.getString(R.string.sign_in_failed), Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean enforceConnection(IntroActivity activity) {
        boolean isOnline = true;
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or one that is not connected, counts as offline and shows a toast;
        // callers simply skip their action on false.
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            isOnline = false;
            Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
        return isOnline;
    }

    public static boolean enforceGooglePlayServices(IntroActivity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            // Only user-fixable errors get a dialog (request code 99); other failures return false
            // silently.
            if (googleApiAvailability.isUserResolvableError(status)) {
                Dialog dialog = googleApiAvailability.getErrorDialog(activity, status, 99);
                dialog.show();
            }
            return false;
        }
        return true;
    }

    public static void setIntroComplete(IntroActivity activity) {
        // Sets the aic flag synchronously before the timing is reported.
        activity.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).edit().putBoolean("aic", true).commit();
        // Whole seconds since the last onResume, truncated: 75,400 ms gives 75.
        long totalTime = TimeUnit.SECONDS.convert(System.currentTimeMillis() - activity.startTime, TimeUnit.MILLISECONDS);
        ((MyApplication) activity.getApplication()).trackEvent("Onboarding", "Complete", String.valueOf(totalTime), null);
    }
}
