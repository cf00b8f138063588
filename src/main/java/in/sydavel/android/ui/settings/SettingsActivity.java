package in.sydavel.android.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.util.SharedPref;

/**
 * Settings screen with the survey notification switch and the entry to SIM settings.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupNotifySurveySwitch();
        // Read by AccessCodeWidget and USSDWidgetActivity; on until the user turns it off.
        ((SwitchCompat) findViewById(R.id.autoDialSwitch)).setChecked(PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_auto_dial), true));
    }


    private void setupNotifySurveySwitch() {
        // The "pusoi" preference defaults to true when it has never been written, so the switch
        // starts on.
        if (SharedPref.read(this, "pusoi", true)) {
            ((SwitchCompat) findViewById(R.id.notifySurveySwitch)).setChecked(true);
        } else {
            ((SwitchCompat) findViewById(R.id.notifySurveySwitch)).setChecked(false);
        }
    }

    public void simSetupOnClick(View v) {
        startActivity(new Intent(this, SimSettingsActivity.class));
    }

    public void notifySurveyOnClick(View view) {
        changeNotifySurveySwitch();
    }

    private void changeNotifySurveySwitch() {
        // Stores the opposite of what the switch currently shows, then reloads the switch from the
        // stored value so the view always mirrors the preference.
        SharedPref.write(this, "pusoi", !((SwitchCompat) findViewById(R.id.notifySurveySwitch)).isChecked());
        setupNotifySurveySwitch();
    }

    public void autoDialOnClick(View view) {
        SwitchCompat autoDialSwitch = (SwitchCompat) findViewById(R.id.autoDialSwitch);
        autoDialSwitch.setChecked(!autoDialSwitch.isChecked());
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(getString(R.string.pref_key_auto_dial), autoDialSwitch.isChecked()).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = false;
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "settings");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "settings");
    }
}
