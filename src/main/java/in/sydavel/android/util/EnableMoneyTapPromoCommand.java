/*
 * A Command that, when run, sets the boolean flag "mpe" through SharedPref and sends an analytics
 * event. The event has category "Notification", action "Received" and its own type constant as the
 * label.
 */
package in.sydavel.android.util;

import android.content.Context;

import in.sydavel.android.MyApplication;

import org.json.JSONObject;

public class EnableMoneyTapPromoCommand implements Command {

    private static String LOG_TAG = "EnableMoneytapPromoCommand";
    private static boolean DEBUG = false;

    private Context mContext;
    private JSONObject mJsonObj;

    public EnableMoneyTapPromoCommand(Context context, JSONObject jsonObj) {
        this.mContext = context;
        this.mJsonObj = jsonObj;
    }

    @Override
    public void process() {
        // The flag is written before the event is tracked; running it again leaves the flag true
        // and sends another event.
        SharedPref.write(mContext, "mpe", true);
        MyApplication application = (MyApplication) mContext.getApplicationContext();
        application.trackEvent("Notification", "Received", CommandFactory.TYPE_ENABLE_MONEYTAP_PROMO, null);
    }
}
