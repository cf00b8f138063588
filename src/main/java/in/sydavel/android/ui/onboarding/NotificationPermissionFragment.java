/*
 * Shows the notification-permission prompt and decides how the user leaves this onboarding step.
 * The enable button either launches the POST_NOTIFICATIONS request through the launcher registered
 * in onCreateView or, once enough denials are recorded, opens the app's system settings page. The
 * launcher callback finishes the host activity on grant and otherwise records the denial. onResume
 * finishes the activity whenever the permission is already held, and otherwise reveals the skip
 * link after a delay. Denial state lives in the preferences file the host activity also writes.
 */
package in.sydavel.android.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import in.sydavel.android.AppConstants;
import in.sydavel.android.R;

public class NotificationPermissionFragment extends Fragment {

    private static final String LOG_TAG = "NPF";
    private static final boolean DEBUG = false;

    private Button enablePermissionButton;
    private TextView skipButton;

    /**
     * Assigned in onCreateView before the click listener that launches it is attached, so a tap
     * always finds it set.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;

    /**
     * These helpers go through getActivity(), so they are only usable while the fragment is
     * attached to its activity.
     */
    private boolean getPref(String key) {
        SharedPreferences prefs = getActivity().getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    private int getPref(String key, int defaultValue) {
        SharedPreferences prefs = getActivity().getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    void setPrefInt(String key, int value) {
        SharedPreferences prefs = getActivity().getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt(key, value).apply();
    }

    void setPrefBoolean(String key, boolean value) {
        SharedPreferences prefs = getActivity().getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(key, value).apply();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_notification_permission, container, false);

        // Register the permissions callback, which handles the user's response to the
        // system permissions dialog. Save the return value, an instance of
        // ActivityResultLauncher, as an instance variable.
        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    // A refusal leaves the screen open and raises the denial count, for example
                    // from 1 to 2, which makes the next tap open settings instead of the prompt.
                    if (isGranted) {
                        // move on if granted
                        getActivity().finish();
                    } else {
                        setPrefBoolean(AppConstants.PREFS_NOTIFICATION_PERMISSION_DENIED, true);
                        setPrefInt(AppConstants.PREFS_NPC_DENIED, getPref(AppConstants.PREFS_NPC_DENIED, 0) + 1);
                    }
                });

        enablePermissionButton = (Button) root.findViewById(R.id.enablePermissionButton);
        enablePermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both conditions must hold: with the flag true and a count of 1 the system prompt
                // is still shown, while a count of 2 or more opens settings. Nothing in these
                // classes lowers the counter.
                if (getPref(AppConstants.PREFS_NOTIFICATION_PERMISSION_DENIED) && getPref(AppConstants.PREFS_NPC_DENIED, 0) >= 2) {
                    // deep link into settings -- if user already denied at least 2 times
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package-scheme URI makes the details screen open for this app
                    // specifically.
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        });

        skipButton = (TextView) root.findViewById(R.id.skipPermissionButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping records nothing, so the denial flag and counter keep their values.
                getActivity().finish();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Back from the app's settings page with the permission granted there: move on.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // Clearing the flag means a later revocation leads back to the system prompt first,
            // even if the counter is already 2 or more.
            setPrefBoolean(AppConstants.PREFS_NOTIFICATION_PERMISSION_DENIED, false);
            getActivity().finish();
            return;
        }

        // Each resume that finds the permission missing schedules a reveal of the skip link 10000
        // ms later on this thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                skipButton.setVisibility(View.VISIBLE);
            }
        }, 10000);
    }

}
