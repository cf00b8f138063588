/*
 * Forwards each received broadcast to BalanceUpdateService by starting it with the intent's
 * extras, and logs the receipt. A null intent is only logged as an error, and no service is
 * started.
 */
package in.sydavel.android.multisimlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.sydavel.android.util.Logger;

public class BalanceBroadcastReceiver extends BroadcastReceiver {
    public BalanceBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Intent startIntent = new Intent(context, BalanceUpdateService.class);
            startIntent.putExtras(intent.getExtras());
            context.startService(startIntent);
            Logger.getInstance().saveInfo("BBR onReceive() intent received");
        } else {
            Logger.getInstance().saveError("BBR onReceive() intent NULL");
        }
    }
}
