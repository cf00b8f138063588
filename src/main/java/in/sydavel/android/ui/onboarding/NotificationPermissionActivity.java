/*
 * Hosts the notification-permission onboarding screen by swapping a NotificationPermissionFragment
 * into the layout's container in onCreate. The fragment drives the request and decides when to
 * finish. Both classes read and write the same private preferences file. A denial seen here in
 * onRequestPermissionsResult sets the same denied flag and bumps the same counter the fragment
 * checks when it chooses between the system prompt and the settings page.
 */
package in.sydavel.android.ui.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import in.sydavel.android.AppConstants;
import in.sydavel.android.R;

public class NotificationPermissionActivity extends AppCompatActivity {

    private static final String LOG_TAG = "NPA";
    private static final boolean DEBUG = false;

    /**
     * Missing keys read as false or as the given default, so a first launch counts as no denial
     * and zero denials.
     */
    private boolean getPref(String key) {
        SharedPreferences prefs = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    private int getPref(String key, int defaultValue) {
        SharedPreferences prefs = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    void setPrefInt(String key, int value) {
        SharedPreferences prefs = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt(key, value).apply();
    }

    void setPrefBoolean(String key, boolean value) {
        SharedPreferences prefs = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(key, value).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_permission);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_fragment, new NotificationPermissionFragment())
                .commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results for request code 124 are counted. Any outcome other than a first result of
        // granted counts as a denial, including an empty grantResults array. That sets the flag
        // and adds one to the counter, for example from 1 to 2.
        if (requestCode == 124) {
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setPrefBoolean(AppConstants.PREFS_NOTIFICATION_PERMISSION_DENIED, true);
                setPrefInt(AppConstants.PREFS_NPC_DENIED, getPref(AppConstants.PREFS_NPC_DENIED, 0)+1);
            }
        }
    }

    /**
     * Not calling super swallows back presses, so the screen closes only when the fragment calls
     * finish.
     */
    @Override
    public void onBackPressed() {
        // force not go back
    }
}
