/*
 * Sends a text message through a chosen SIM slot and reports the outcome with a progress dialog,
 * toasts and log entries. sendSMS creates the dialog and registers a one-shot receiver for the
 * app's sent-status broadcast. It then picks a send path: the default SmsManager when the device
 * has a single interface, the per-subscription SmsManager on API 22 and up, or reflection into
 * hidden telephony classes on older dual-SIM devices. Every path hands over the same broadcast
 * PendingIntent, so the receiver sees the radio result, dismisses the dialog and unregisters
 * itself. The dialog, the receiver and the set of service names sit in static fields shared by all
 * calls.
 */
package in.sydavel.android.util;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import in.sydavel.android.R;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;

import java.lang.reflect.Method;
import java.util.HashSet;

public class SmsUtil {
    /**
     * Replaced on every sendSMS call; the receiver and showProgress both use whichever dialog is
     * current, so overlapping sends share the latest one.
     */
    private static ProgressDialog requestProgress;
    /**
     * Holds the most recently registered receiver so the catch block in sendSMS can unregister it
     * when a send path throws.
     */
    public static BroadcastReceiver smsSentBroadcastReceiver;
    /**
     * Names of binder services found by getIsmsServices; on pre-API-22 dual-SIM devices its size
     * picks the send path, and sendSMSUsingISMS maps the slot to one of these names.
     */
    public static HashSet<String> smsServicesSet = new HashSet();

    /**
     * simSlot is a zero-based SIM index. Exceptions from any send path are caught here: the dialog
     * is dismissed, the receiver unregistered, a failure toast shown and the message logged, so
     * nothing reaches the caller.
     */
    public static void sendSMS(Context context, String phoneNumber, String message, int simSlot) {
        requestProgress = new ProgressDialog(context);
        requestProgress.setIndeterminate(true);
        smsSentBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Unregistering first makes the receiver handle only one broadcast per send.
                context.unregisterReceiver(this);
                SmsUtil.requestProgress.dismiss();
                // The result code is the one the platform sets on the sent PendingIntent; -1 is
                // success, codes 2 and 4 get the no-network toast and every other failure gets the
                // generic one, each logged under its own name.
                switch (getResultCode()) {
                    case -1:
                        Toast.makeText(context, "Please wait for reply.", Toast.LENGTH_SHORT).show();
                        SmsUtil.report("RESULT_OK");
                        return;
                    case 0:
                        Toast.makeText(context, context.getString(R.string.sms_sending_failed_toast), Toast.LENGTH_SHORT).show();
                        SmsUtil.report("RESULT_CANCELED");
                        return;
                    case 1:
                        Toast.makeText(context, context.getString(R.string.sms_sending_failed_toast), Toast.LENGTH_SHORT).show();
                        SmsUtil.report("RESULT_ERROR_GENERIC_FAILURE");
                        return;
                    case 2:
                        Toast.makeText(context, context.getString(R.string.sms_sending_failed_no_network_toast), Toast.LENGTH_SHORT).show();
                        SmsUtil.report("RESULT_ERROR_RADIO_OFF");
                        return;
                    case 3:
                        Toast.makeText(context, context.getString(R.string.sms_sending_failed_toast), Toast.LENGTH_SHORT).show();
                        SmsUtil.report("RESULT_ERROR_NULL_PDU");
                        return;
                    case 4:
                        Toast.makeText(context, context.getString(R.string.sms_sending_failed_no_network_toast), Toast.LENGTH_SHORT).show();
                        SmsUtil.report("RESULT_ERROR_NO_SERVICE");
                        return;
                    default:
                        Toast.makeText(context, context.getString(R.string.sms_sending_failed_toast), Toast.LENGTH_SHORT).show();
                        // Codes not listed above are logged with their number, for example
                        // "DEFAULT 5".
                        SmsUtil.report("DEFAULT " + getResultCode());
                        return;
                }
            }
        };
        // The filter's action matches the Intent wrapped in every PendingIntent below; registering
        // before sending means an early result cannot arrive with no receiver in place.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("in.sydavel.android.SMS_SENT_INTENT");
        intentFilter.setPriority(Integer.MAX_VALUE);
        context.registerReceiver(smsSentBroadcastReceiver, intentFilter);
        try {
            if (CompatTelephonyHelper.getDefaultTelephonyManager(context).hasDualInterface()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // API 22 and up: the platform maps the slot to a subscription, see sendSMSMR1.
                    sendSMSMR1(context, phoneNumber, null, message, PendingIntent.getBroadcast(context, 0, new Intent("in.sydavel.android.SMS_SENT_INTENT"), 0), null, simSlot);
                } else {
                    // Older dual-SIM devices: one registered service name means the
                    // per-subscription SmsManager is reached by reflection, two or more means the
                    // ISms binder is called directly.
                    smsServicesSet = getIsmsServices();
                    // When no isms service is found, the send fails.
                    if (smsServicesSet.size() == 1) {
                        sendSMSPreMR1(context, phoneNumber, null, message, PendingIntent.getBroadcast(context, 0, new Intent("in.sydavel.android.SMS_SENT_INTENT"), 0), null, simSlot);
                    } else if (smsServicesSet.size() >= 2) {
                        sendSMSUsingISMS(context, phoneNumber, null, message, PendingIntent.getBroadcast(context, 0, new Intent("in.sydavel.android.SMS_SENT_INTENT"), 0), null, simSlot);
                    } else {
                        // Goes to the catch below so the user still sees the failure toast.
                        throw new Exception("no isms service");
                    }
                }
            } else {
                // Single-interface devices send through the default manager and ignore simSlot.
                SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, PendingIntent.getBroadcast(context, 0, new Intent("in.sydavel.android.SMS_SENT_INTENT"), 0), null);
                showProgress(context, message, phoneNumber);
            }
        } catch (Exception e) {
            if (requestProgress != null) {
                requestProgress.dismiss();
            }
            if (smsSentBroadcastReceiver != null) {
                context.unregisterReceiver(smsSentBroadcastReceiver);
                Toast.makeText(context, context.getString(R.string.sms_sending_failed_toast), Toast.LENGTH_SHORT).show();
            }
            report(e.getMessage());
        }
    }

    @TargetApi(22)
    private static void sendSMSMR1(Context context, String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int simSlot) throws Exception {
        // A null result means the slot has no active subscription; the bare exception sends
        // control to the catch in sendSMS.
        SubscriptionInfo subInfo = SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(simSlot);
        if (subInfo == null) {
            throw new Exception();
        }
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subInfo.getSubscriptionId());
        smsManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        // Reached only if sendTextMessage returned without throwing, so the dialog never shows for
        // a send that failed at once.
        showProgress(context, text, destinationAddress);
    }

    private static void sendSMSPreMR1(Context context, String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int simSlot) throws Exception {
        CompatTelephonyManager mCompatTM = CompatTelephonyHelper.getDefaultTelephonyManager(context);
        // A negative id means no subscription could be found for the slot.
        long subID = mCompatTM.getSubIdForSlot(simSlot);
        if (subID < 0) {
            throw new Exception();
        }
        Object smsBase;
        try {
            // Looks up a hidden factory that takes a long subscriber id; on builds without it, the
            // fallback takes an int and the id is narrowed by the cast.
            Method getSimManagerMethod = Class.forName("android.telephony.SmsManager").getDeclaredMethod("getSmsManagerForSubscriber", new Class[]{Long.TYPE});
            getSimManagerMethod.setAccessible(true);
            smsBase = getSimManagerMethod.invoke(null, new Object[]{Long.valueOf(subID)});
        } catch (NoSuchMethodException e) {
            Method getSimManagerMethodGB = Class.forName("android.telephony.SmsManager").getDeclaredMethod("getSmsManagerForSubscriptionId", new Class[]{Integer.TYPE});
            getSimManagerMethodGB.setAccessible(true);
            smsBase = getSimManagerMethodGB.invoke(null, new Object[]{Integer.valueOf((int) subID)});
        }
        // sendTextMessage is found and invoked by reflection on the per-subscription instance;
        // anything thrown by invoke propagates to sendSMS.
        Method invokeMethod = Class.forName("android.telephony.SmsManager").getDeclaredMethod("sendTextMessage", new Class[]{String.class, String.class, String.class, PendingIntent.class, PendingIntent.class});
        invokeMethod.setAccessible(true);
        invokeMethod.invoke(smsBase, new Object[]{destinationAddress, scAddress, text, sentIntent, deliveryIntent});
        showProgress(context, text, destinationAddress);
    }

    private static void sendSMSUsingISMS(Context context, String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int simSlot) throws Exception {
        // Stays "isms" when simSlot is neither 0 nor 1.
        String serviceStr = "isms";
        if (simSlot == 0) {
            // With exactly two services, slot 0 maps to "isms" and slot 1 to "isms2", swapped for
            // one manufacturer; with three or more, the numbered names are used. Example: set
            // {isms, isms2} and slot 1 give "isms2"; set {isms, isms0, isms1} and slot 0 give
            // "isms0".
            if (smsServicesSet.size() == 2) {
                if (smsServicesSet.contains(serviceStr)) {
                    serviceStr = Build.MANUFACTURER.equalsIgnoreCase("asus") ? "isms2" : "isms";
                } else {
                    throw new Exception("can not get service for sim '" + simSlot);
                }
            } else if (smsServicesSet.contains("isms0")) {
                serviceStr = "isms0";
            } else {
                throw new Exception("can not get service for sim '" + simSlot);
            }
        } else if (simSlot == 1) {
            if (smsServicesSet.size() == 2) {
                if (smsServicesSet.contains("isms2")) {
                    serviceStr = Build.MANUFACTURER.equalsIgnoreCase("asus") ? "isms" : "isms2";
                } else {
                    throw new Exception("can not get service for sim '" + simSlot);
                }
            } else if (smsServicesSet.contains("isms1")) {
                serviceStr = "isms1";
            } else {
                throw new Exception("can not get service for sim '" + simSlot);
            }
        }
        // Fetches the binder by name from the hidden ServiceManager, and ISms.Stub.asInterface
        // wraps it in a proxy whose methods are then called by reflection.
        Method service = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", new Class[]{String.class});
        service.setAccessible(true);
        Object s = service.invoke(null, new Object[]{serviceStr});
        Method isms = Class.forName("com.android.internal.telephony.ISms$Stub").getDeclaredMethod("asInterface", new Class[]{IBinder.class});
        isms.setAccessible(true);
        Object ismService = isms.invoke(null, new Object[]{s});
        // Below API 18 sendText takes five arguments; from API 18 on it also takes the calling
        // package name first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ismService.getClass().getMethod("sendText", new Class[]{String.class, String.class, String.class, PendingIntent.class, PendingIntent.class}).invoke(ismService, new Object[]{destinationAddress, scAddress, text, sentIntent, deliveryIntent});
            showProgress(context, text, destinationAddress);
            return;
        }
        ismService.getClass().getMethod("sendText", new Class[]{String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class}).invoke(ismService, new Object[]{context.getPackageName(), destinationAddress, scAddress, text, sentIntent, deliveryIntent});
        showProgress(context, text, destinationAddress);
    }

    /**
     * Asks ServiceManager for each candidate name and keeps those it returns non-null for. Names
     * are added to the shared static set and never removed, so the set only grows across calls.
     * Any reflection failure is swallowed and the set is returned as it stands; an empty set makes
     * sendSMS throw "no isms service".
     */
    private static HashSet<String> getIsmsServices() {
        try {
            Method service = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", new Class[]{String.class});
            service.setAccessible(true);
            String[] possibleNames = new String[]{"isms", "isms0", "isms1", "isms2"};
            for (String name : possibleNames) {
                if (service.invoke(null, new Object[]{name}) != null) {
                    smsServicesSet.add(name);
                }
            }
        } catch (Exception e) {
        }
        return smsServicesSet;
    }

    private static void showProgress(Context context, String message, String number) {
        // message and number are trimmed for display only; the text already sent is unchanged.
        requestProgress.setMessage(String.format("Sending SMS '%s' to %s", new Object[]{message.trim(), number.trim()}));
        // Below API 19 the dialog is always shown; from API 19 on it is skipped and only logged
        // when the default SMS app is one particular package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            requestProgress.show();
            return;
        }
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
        if (defaultSmsPackage == null || !defaultSmsPackage.equals("com.jio.join")) {
            requestProgress.show();
        } else {
            report("Jio4GVoice default");
        }
    }

    private static void report(String msg) {
        // The "SU:" prefix marks every entry written by this class.
        Logger.getInstance().saveInfo("SU:" + msg);
    }
}
