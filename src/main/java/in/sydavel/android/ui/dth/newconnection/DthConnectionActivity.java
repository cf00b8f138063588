/*
 * Hosts the new DTH connection screen. It sets up the toolbar with an Up arrow, places a single
 * DthConnectionFragment in the fragment container, and offers a help menu item that opens an intro
 * dialog. Up navigation behaves like the Back key. Analytics events go through the application
 * object when the help dialog is shown, confirmed or cancelled. Screen start and end are reported
 * in onResume and onPause under the same tag used to find the fragment.
 */
package in.sydavel.android.ui.dth.newconnection;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ui.BaseActivity;

public class DthConnectionActivity extends BaseActivity {
    private static final String FRAGMENT_NEW_DTH_CONNECTION = "dthConnection";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dth_connection);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // On recreation, for example after rotation, the FragmentManager restores the earlier
        // fragment under this tag, so a new one is added only when the lookup finds none. Adding
        // it every time would stack two copies in the container.
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_NEW_DTH_CONNECTION);
        if (fragment == null) {
            fragment = new DthConnectionFragment();

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, FRAGMENT_NEW_DTH_CONNECTION);
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_dth_connection, menu);
        // Returning true makes the inflated menu, including the help item, appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true; any other item falls through to the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                super.onBackPressed();
                break;

            case R.id.action_help:
                // The dialog body is a custom intro layout, set after create(). The positive
                // button opens the help search page in whatever app handles ACTION_VIEW for that
                // link, and each button logs its own event.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setPositiveButton("Learn More", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/support/search/solutions?term=New+DTH+Connection"));
                                startActivity(intent);
                                ((MyApplication) getApplication()).trackEvent("Feature", "DTHConnection", "InfoLearnMore", null);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MyApplication) getApplication()).trackEvent("Feature", "DTHConnection", "InfoCancel", null);
                            }
                        });
                AlertDialog alertDialog = dialog.create();
                LayoutInflater inflater = LayoutInflater.from(this);
                // A null parent is passed because the dialog has no parent view at inflate time;
                // the annotation silences the lint warning about that.
                @SuppressLint("InflateParams")
                View view = inflater.inflate(R.layout.dth_connection_intro, null);
                alertDialog.setView(view);
                alertDialog.show();
                ((MyApplication) getApplication()).trackEvent("Feature", "DTHConnection", "InfoShow", null);
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        // Start and end tracking use the same name so the pair can be matched; they run on every
        // resume and pause, not only when the screen is created.
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, FRAGMENT_NEW_DTH_CONNECTION);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, FRAGMENT_NEW_DTH_CONNECTION);
    }
}
