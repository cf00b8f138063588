/*
 * Reuses WebViewActivity to show announcement notifications, with a clear icon in place of the up
 * arrow. It reports screen start and end to the tracker under its own screen name.
 */
package in.sydavel.android.ui;

import android.os.Bundle;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;

public class AnnouncementNotificationActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar()
                .setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication)getApplication()).trackActivityStart(this, "announcementNotification");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication)getApplication()).trackActivityEnd(this, "announcementNotification");
    }
}
