package in.sydavel.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;

/**
 * One-page intro to recharging through ICICI Bank's SMS service, shown before ICICI is first
 * picked on the recharge options screen (request code 0). "Continue" marks the intro as seen
 * (pref "iis", the key the options screen checks) and returns RESULT_OK; back or "Cancel" returns
 * RESULT_CANCELED and ICICI is not selected.
 */
public class IciciIntroActivity extends BaseActivity {

    private static final String LOG_TAG = IciciIntroActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icici_intro_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setResult(RESULT_CANCELED);

        findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefsFile = getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
                prefsFile.edit().putBoolean("iis", true).apply();
                ((MyApplication) getApplication()).trackEvent("Recharge", "IciciIntro", "Continue", null);
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyApplication) getApplication()).trackEvent("Recharge", "IciciIntro", "Cancel", null);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "iciciIntro");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "iciciIntro");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
