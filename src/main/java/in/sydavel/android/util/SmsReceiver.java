package in.sydavel.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * The live SMS path: hands each received message to SmsProcessor (fromInbox false) with the SIM it
 * arrived on (SimUtil.getSimId(Bundle)), so a balance reply by SMS reaches
 * SmsBalanceProcessingService and a recharge SMS goes straight to the recharge history. The parts
 * of a long message are joined. SmsProcessor waits for Firebase, so it runs off the main thread.
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = SmsReceiver.class.getSimpleName();
    private static final boolean DEBUG = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages;
        try {
            messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } catch (Exception e) {
            Logger.getInstance().saveException("SR " + e.getMessage());
            return;
        }
        if (messages == null || messages.length == 0 || messages[0] == null) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        final String address = messages[0].getOriginatingAddress();
        final String text = body.toString();
        final String timestamp = Long.toString(System.currentTimeMillis());
        final String simId = SimUtil.getInstance(context.getApplicationContext()).getSimId(intent.getExtras());
        final Context appContext = context.getApplicationContext();
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SmsProcessor.process(appContext, simId, address, text, timestamp, false);
                } catch (Exception e) {
                    if (DEBUG) Log.e(LOG_TAG, "process() failed", e);
                    Logger.getInstance().saveException("SR process " + e.getMessage());
                } finally {
                    pendingResult.finish();
                }
            }
        }, LOG_TAG).start();
    }
}
