/*
 * Broadcast receiver that, while the "drp" flag in SharedPref is set (it defaults to true), uses
 * four stored flags to decide whether to send a debug report or clear the pending flag. The
 * decision also depends on whether the default telephony manager reports a dual interface and on
 * its phone count. sendReport gathers the logger text, device details and a few settings into a
 * JSON record and saves it to the Kinesis recorder under "balance_debug". Only after that does it
 * clear "drp"; any exception leaves the flag set, so a later broadcast tries again.
 */
package in.sydavel.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;
import in.sydavel.android.multisimlib.report.DeviceInfoHelper;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.KinesisManager;
import in.sydavel.android.util.Logger;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.Utils;

import org.json.JSONObject;

public class ReportAlarm extends BroadcastReceiver {

    private static final String LOG_TAG = ReportAlarm.class.getSimpleName();
    private static final boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean dainikReportPending = SharedPref.read(context, "drp", true);
        if (dainikReportPending) {

            // The flags work in pairs, sobist with sobisu and stbist with stbisu, and a pair is
            // complete when both of its flags are true.
            boolean sobist = SharedPref.read(context, "sobist", false);
            boolean sobisu = SharedPref.read(context, "sobisu", false);
            boolean stbist = SharedPref.read(context, "stbist", false);
            boolean stbisu = SharedPref.read(context, "stbisu", false);

            CompatTelephonyManager telephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(context);

            int phoneCount = telephonyManager.getPhoneCount();

            if (telephonyManager.hasDualInterface()) {
                // With two phones, both pairs must be complete to clear the flag. For example,
                // sobist, sobisu and stbist true with stbisu false sends a report.
                if (phoneCount == 2) {

                    boolean sobisuDone = sobist && sobisu ? true : false;
                    boolean stbisuDone = stbist && stbisu ? true : false;

                    if (sobisuDone && stbisuDone) {
                        SharedPref.write(context, "drp", false);
                    } else if (sobist && !sobisu) {
                        // send report
                        sendReport(context);
                    } else if (stbist && !stbisu) {
                        // send report
                        sendReport(context);
                    }

                } else {

                    // In this branch drp is never cleared directly. A report is sent only when
                    // neither pair is complete and at least one pair has its first flag true and
                    // its second false.
                    if (!(sobist && sobisu) && !(stbist && stbisu) && ((sobist && !sobisu) || (stbist && !stbisu))) {
                        //  send report
                        sendReport(context);
                    }

                }
            } else {

                // Without a dual interface, one complete pair is enough to clear the flag without
                // sending anything.
                if ((sobist && sobisu) || (stbist && stbisu)) {
                    SharedPref.write(context, "drp", false);
                } else if ((sobist && !sobisu) || (stbist && !stbisu)) {
                    //  send report
                    sendReport(context);
                }

            }
        }
    }

    private void sendReport(Context context) {
        try {
            JSONObject data = new JSONObject();
            // The logger's whole text is captured as one string at send time.
            data.put("log", Logger.getInstance().getStringBuilder().toString());
            data.put("created", System.currentTimeMillis());
            data.put("jio4GVoiceInstalled", Utils.isAppInstalled(context, "com.jio.join"));
            String cbr = PreferenceManager.getDefaultSharedPreferences(context).getString("cbr", "");
            // The stored "cbr" value is added only when it is non-empty.
            if (!cbr.isEmpty())
                data.put("callBroadcast", cbr);
            data.put("deviceReport", DeviceInfoHelper.getDeviceInfo(context).getReport());

            JSONObject record = new JSONObject();
            record.put("uid", Installation.id(context));
            record.put("data", data.toString());

            // The record ends with a newline, and its data field is nested as a JSON string rather
            // than as an object.
            KinesisManager.getInstance(context).getRecorder().saveRecord(record.toString()+"\n", "balance_debug");

            // Cleared only after saveRecord returns; an exception in any earlier step skips this
            // line.
            SharedPref.write(context, "drp", false);
        } catch (Exception ignored) {
        }
    }
}
