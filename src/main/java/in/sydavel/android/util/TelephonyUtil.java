/*
 * Groups telephony helpers. A lazily created singleton records whether the device has telephony
 * hardware and reports the service and circle of the first SIM whose serial resolves. Static
 * helpers send an SMS on the default manager, place a call or open the dialer. sendSMS pairs a
 * progress dialog with a one-shot receiver for the app's sent-status broadcast, without SIM slot
 * choice. The call and dial helpers build a tel: URI with '#' encoded.
 */
package in.sydavel.android.util;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.Toast;

import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;
import in.sydavel.android.multisimlib.SimServiceCircle;

public class TelephonyUtil {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "TelephonyUtil";
    /**
     * Keeps the context from the first getInstance call; contexts passed later are ignored.
     */
    private static TelephonyUtil instance;
    private final Context mContext;
    private boolean hasTelephony;

    private TelephonyUtil(Context context) {
        this.mContext = context;
        // Read once at creation; hasTelephony returns this stored value.
        this.hasTelephony = context.getPackageManager().hasSystemFeature("android.hardware.telephony");
        if (!this.hasTelephony) {
        }
    }

    /**
     * Created on first use under the class lock, so concurrent first calls build one instance.
     */
    public static synchronized TelephonyUtil getInstance(Context context) {
        TelephonyUtil telephonyUtil;
        synchronized (TelephonyUtil.class) {
            if (instance == null) {
                instance = new TelephonyUtil(context);
            }
            telephonyUtil = instance;
        }
        return telephonyUtil;
    }

    public boolean hasTelephony() {
        return this.hasTelephony;
    }

    public static void sendSMS(Context context, String phoneNo, String msg) {
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context smsContext, Intent intent) {
                smsContext.unregisterReceiver(this);
                pd.dismiss();
                // -1 (success) and 0 (cancelled) pass silently; any other result code shows the
                // wrong-SIM toast.
                switch (getResultCode()) {
                    case -1:
                    case 0:
                        return;
                    default:
                        Toast.makeText(smsContext, "Failed to send SMS. Make sure you are using the correct SIM.", Toast.LENGTH_SHORT).show();
                        return;
                }
            }
        };
        // Registered before sending so the result broadcast always has a receiver waiting.
        context.registerReceiver(receiver, new IntentFilter("in.sydavel.android.SMS_SENT_INTENT"));
        // Set only after sendTextMessage returns, so an exception in the dialog step leaves the
        // receiver registered to consume the pending result.
        boolean started = false;
        try {
            SmsManager.getDefault().sendTextMessage(phoneNo, null, msg, PendingIntent.getBroadcast(context, 0, new Intent("in.sydavel.android.SMS_SENT_INTENT"), 0), null);
            started = true;
            pd.setMessage(String.format("Sending SMS %s to %s", new Object[]{msg, phoneNo}));
            pd.show();
        } catch (Exception e) {
            if (!started) {
                context.unregisterReceiver(receiver);
                Toast.makeText(context, context.getString(R.string.sms_sending_failed_toast), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void callNumber(Context context, String number) {
        callNumber(context, new Intent("android.intent.action.CALL"), number);
    }

    /**
     * Lets callers supply their own intent with extras or flags; failures such as no handler or a
     * missing permission are swallowed.
     */
    public static void callNumber(Context context, Intent intent, String number) {
        try {
            intent.setData(getNumberUri(number));
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike callNumber, exceptions here reach the caller.
     */
    public static void dialNumber(Context context, String number) {
        Intent intent = new Intent("android.intent.action.DIAL");
        intent.setData(getNumberUri(number));
        context.startActivity(intent);
    }

    private static Uri getNumberUri(String number) {
        // '#' would otherwise start a URI fragment and drop from the number; "*123#" becomes
        // "tel:*123%23".
        return Uri.parse("tel:" + number.replaceAll("#", Uri.encode("#")));
    }

    /**
     * Tries slot 0 then slot 1 and returns the first SIM with a known service, its circle possibly
     * null. Returns null when no SIM matches or anything throws.
     */
    public SimServiceCircle getSimServiceCircle() {
        try {
            CompatTelephonyManager telephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(this.mContext);
            SimServiceCircle simServiceCircle;
            if (telephonyManager.hasDualInterface()) {
                int[] slots = {0, 1};
                for (int slot : slots) {
                    int subId = telephonyManager.getSubIdForSlot(slot);
                    // -1 means the slot has no subscription and is skipped.
                    if (subId != -1) {
                        String simSerialNumber = telephonyManager.getSimSerialNumber(subId);
                        if (simSerialNumber != null && !simSerialNumber.isEmpty()) {
                            SimInfo simInfo = SimInfo.fromSimSerial(simSerialNumber, this.mContext);
                            if (simInfo != null) {
                                ServiceEnum service = simInfo.getService();
                                CircleEnum circle = simInfo.getCircle();
                                if (service != null) {
                                    simServiceCircle = new SimServiceCircle();
                                    simServiceCircle.setSimService(service);
                                    simServiceCircle.setSimCircle(circle);
                                    return simServiceCircle;
                                }
                            }
                        }
                    }
                }
            } else {
                // Single-interface devices have one serial, read without a subscription id.
                SimInfo simInfo = SimInfo.fromSimSerial(telephonyManager.getSimSerialNumber(), this.mContext);
                if (simInfo != null) {
                    ServiceEnum service = simInfo.getService();
                    CircleEnum circle = simInfo.getCircle();
                    if (service != null) {
                        simServiceCircle = new SimServiceCircle();
                        simServiceCircle.setSimService(service);
                        simServiceCircle.setSimCircle(circle);
                        return simServiceCircle;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
