package in.sydavel.android.otplogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the sign-in SMS the way the SMS Retriever hands it over (action
 * {@link #SMS_RETRIEVED_ACTION}, the whole message text in {@link #EXTRA_SMS_MESSAGE}), takes the
 * verification code out of it and gives it to the {@link OtpReceivedInterface}.
 * <p>
 * The SMS carries the app hash of {@link AppSignatureHelper} on its last line; the hash is removed
 * before the code is looked for, so digits inside the hash are never taken for the code. A
 * broadcast without a message is the retriever's timeout, and so is no broadcast within
 * {@link #TIMEOUT_MILLIS} of {@link #register}.
 * <p>
 * Registered at run time by the screen that waits for the code, so it needs no manifest entry.
 */
public class OtpSmsReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = OtpSmsReceiver.class.getSimpleName();

    private static final boolean DEBUG = false;

    /** The broadcast the SMS Retriever sends when a matching SMS arrived or the wait timed out. */
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    /** String extra: the full text of the retrieved SMS. Absent on a timeout. */
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    /** The permission the SMS Retriever holds when it sends {@link #SMS_RETRIEVED_ACTION}. */
    private static final String SMS_RETRIEVER_SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND";

    /** The retriever waits five minutes for the SMS. */
    public static final long TIMEOUT_MILLIS = 5 * 60 * 1000L;

    /** The first run of 4 to 8 digits not joined to other digits. */
    private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            finishWaiting();
            if (otpReceivedInterface != null) {
                otpReceivedInterface.onOtpTimeout();
            }
        }
    };

    private OtpReceivedInterface otpReceivedInterface;
    private Context registeredContext;
    private boolean delivered;

    public void setOtpReceivedInterface(OtpReceivedInterface otpReceivedInterface) {
        this.otpReceivedInterface = otpReceivedInterface;
    }

    /**
     * Starts listening for the SMS and starts the timeout. A second call while registered only
     * restarts the timeout (a new code was requested).
     */
    public void register(Context context) {
        delivered = false;
        handler.removeCallbacks(timeoutRunnable);
        if (registeredContext == null) {
            registeredContext = context;
            context.registerReceiver(this, new IntentFilter(SMS_RETRIEVED_ACTION), SMS_RETRIEVER_SEND_PERMISSION, null);
        }
        handler.postDelayed(timeoutRunnable, TIMEOUT_MILLIS);
    }

    /** Stops listening; no callback follows. Safe to call when not registered. */
    public void unregister() {
        handler.removeCallbacks(timeoutRunnable);
        if (registeredContext != null) {
            try {
                registeredContext.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                if (DEBUG) Log.w(LOG_TAG, "Receiver was not registered", e);
            }
            registeredContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !SMS_RETRIEVED_ACTION.equals(intent.getAction()) || delivered) {
            return;
        }
        Bundle extras = intent.getExtras();
        String message = extras == null ? null : extras.getString(EXTRA_SMS_MESSAGE);
        if (DEBUG) Log.d(LOG_TAG, "SMS retrieved: " + message);

        if (message == null) {
            // The retriever's timeout broadcast carries no message.
            timeoutRunnable.run();
            return;
        }

        String code = extractCode(message, new AppSignatureHelper(context));
        if (code != null) {
            finishWaiting();
            if (otpReceivedInterface != null) {
                otpReceivedInterface.onOtpReceived(code);
            }
        }
        // A message without a code is not the sign-in SMS; keep waiting.
    }

    private void finishWaiting() {
        delivered = true;
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * The code in the SMS text, or null. The app hashes are removed first.
     */
    static String extractCode(String message, AppSignatureHelper signatureHelper) {
        String text = message;
        List<String> hashes = null;
        try {
            hashes = signatureHelper.getAppSignatures();
        } catch (RuntimeException e) {
            // A package without signature records; only the last-line rule below applies then.
            if (DEBUG) Log.w(LOG_TAG, "No app signatures", e);
        }
        if (hashes != null) {
            for (String hash : hashes) {
                if (hash != null && !hash.isEmpty()) {
                    text = text.replace(hash, " ");
                }
            }
        }
        // The retriever format puts the 11-character hash alone on the last line.
        int lastBreak = text.lastIndexOf('\n');
        if (lastBreak >= 0 && text.substring(lastBreak + 1).trim().length() == AppSignatureHelper.NUM_BASE64_CHAR) {
            text = text.substring(0, lastBreak);
        }
        Matcher matcher = CODE_PATTERN.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
