/*
 * Shows one SMS (sender, timestamp and body, read from intent extras) in a screen that closes from
 * its close button or a touch outside its window. Resume and pause report the start and end of the
 * "rechargeHistoryViewSms" screen to the application object.
 */
package in.sydavel.android.ui.rechargehistory;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ui.BaseActivity;

public class RechargeHistoryViewSmsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_history_view_sms);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // A touch outside the activity's window finishes it, just as the close button does.
        setFinishOnTouchOutside(true);

        if (getIntent() != null) {
            final String senderId = getIntent().getStringExtra("in.sydavel.extras.viewSmsSenderId");
            final String body = getIntent().getStringExtra("in.sydavel.extras.viewSmsBody");
            final String timestamp = getIntent().getStringExtra("in.sydavel.extras.viewSmsTimestamp");
            // Each extra is applied only when non-null and non-empty; otherwise the view keeps
            // whatever text the layout gives it.
            if(senderId != null && !senderId.equals("")) {
                ((TextView) findViewById(R.id.senderIdTextView)).setText(senderId);
            }
            if(timestamp != null && !timestamp.equals("")) {
                ((TextView) findViewById(R.id.timeStampTextView)).setText(timestamp);
            }
            if(body != null && !body.equals("")) {
                ((TextView) findViewById(R.id.bodyTextView)).setText(body);
            }

        }
    }

    @Override
    protected void onResume() {
        // Pairs with trackActivityEnd in onPause, so each visible period is reported as one start
        // and one end.
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "rechargeHistoryViewSms");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "rechargeHistoryViewSms");
    }
}
