/*
 * Runtime permission helper bound to one Activity. Each request method collects the
 * not-yet-granted permissions through addPermission. If any are missing, it asks the system for
 * them and returns false. It returns true only when all are already granted. The system reports
 * the user's answer later to the activity's onRequestPermissionsResult, tagged with the request
 * code: 120 for all three, 121 phone state, 122 SMS, 123 coarse location. showMessageOKCancel and
 * openApplicationSettings support explaining a denial or sending the user to the app's system
 * settings page.
 */
package in.sydavel.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Permissions {
    private static final String LOG_TAG = "Permissions";
    private static final boolean DEBUG = false;

    /**
     * Used for the grant checks, the request calls, the dialog and starting the settings screen.
     */
    Activity activity;

    public Permissions(Activity activity) {
        this.activity = activity;
    }

    public boolean requestPhonePermission() {
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        // addPermission returns false only for a missing permission with no rationale due, which
        // marks it in permissionsNeeded.
        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add("PHONE STATE");

        // Both inner branches make the same request with the same code and return false, so only a
        // non-empty permissionsList decides the result.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                        121);
                return false;
            }
            ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                    121);
            return false;
        }

        return true;
    }

    public boolean requestSmsPermission() {
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission.READ_SMS))
            permissionsNeeded.add("SMS");

        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                        122);
                return false;
            }
            ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                    122);
            return false;
        }

        return true;
    }

    public boolean requestLocationPermission() {
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))
            permissionsNeeded.add("LOCATION");

        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                        123);
                return false;
            }
            ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                    123);
            return false;
        }

        return true;
    }

    public boolean requestAllPermissions() {
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        // The checks run in this order, so the array sent to the system, and the result arrays
        // that come back with code 120, keep phone, SMS, location order. For example, if only SMS
        // is missing, the array is [READ_SMS].
        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add("PHONE STATE");
        if (!addPermission(permissionsList, Manifest.permission.READ_SMS))
            permissionsNeeded.add("SMS");
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))
            permissionsNeeded.add("LOCATION");

        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                        120);
                return false;
            }
            ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                    120);
            return false;
        }

        return true;
    }

    /**
     * Appends the permission to the caller's list when it is not granted. It returns false only
     * when the permission is not granted and Android says no rationale should be shown, which is
     * the case before the first request or after "don't ask again". It returns true when the
     * permission is granted or a rationale is due.
     */
    public boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                return false;
        }
        return true;
    }


    /**
     * A null listener lets that button just dismiss the dialog.
     */
    public void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", cancelListener)
                .create()
                .show();
    }

    public void openApplicationSettings() {
        Intent appSettingsIntent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI opens the settings page of this app rather than a general list.
        appSettingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        // These flags keep the settings screen out of the back stack and out of the recent-apps
        // list.
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(appSettingsIntent);
    }
}
