package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import standin.device.SmsInboxProvider;

/**
 * The device's part, played by the host for the start and the tests: two SIMs (slot 0 Airtel Delhi
 * 404/10, slot 1 Jio Karnataka 405/861) with a phone account each, the SMS inbox (SmsInboxProvider)
 * and an incoming SMS as the radio delivers it (a GSM SMS-DELIVER PDU, 7-bit text), kept in the inbox.
 */
public final class Device {
    public static final String AIRTEL_ICCID = "8991101200003204510";
    public static final String JIO_ICCID = "8991861200003204520";

    private Device() {
    }

    /** Two SIMs with a phone account each, the SMS inbox and, when asked, the app's accessibility service switched on. */
    public static void twoSims(boolean accessibilityOn) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SubscriptionManager sm = (SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        shadowOf(sm).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setIccId(AIRTEL_ICCID)
                        .setCarrierName("Airtel").setDisplayName("Airtel").setMcc("404").setMnc("10")
                        .buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setIccId(JIO_ICCID)
                        .setCarrierName("Jio 4G").setDisplayName("Jio 4G").setMcc("405").setMnc("861")
                        .buildSubscriptionInfo());
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneCount(2);
        shadowOf(tm).setDeviceId(0, "358240051111110");
        shadowOf(tm).setDeviceId(1, "358240051111128");
        // the phone app's call account of each SIM, in slot order, as a dual-SIM phone has them
        TelecomManager telecom = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
        for (String iccId : new String[] {AIRTEL_ICCID, JIO_ICCID}) {
            PhoneAccountHandle handle = new PhoneAccountHandle(new android.content.ComponentName("com.android.phone",
                    "com.android.services.telephony.TelephonyConnectionService"), iccId);
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, iccId)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION).build());
            shadowOf(telecom).enablePhoneAccount(handle, true);
        }
        // The app keeps its telephony helpers for the life of the process; a test is a new process.
        reset("in.sydavel.android.multisimlib.CompatTelephonyHelper", "mCompatTelephonyManager");
        reset("in.sydavel.android.util.SimUtil", "simUtil");
        SmsInboxProvider.clear();
        ussdService = null;
        Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
        if (accessibilityOn) {
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    app.getPackageName() + "/in.sydavel.android.multisimlib.UssdAccessibilityService");
        }
    }

    /**
     * One device action for the start (-Ddevice=... and steps device:...): "sims" (twoSims and an
     * inbox with two recharge SMS and an offer), "accessibility" (the user turns the app's service
     * on and the system runs it), "ussd=text" (the phone app shows a USSD reply), "sms0=from:text"
     * or "sms1=from:text" (an SMS arrives on that slot and stays in the inbox).
     */
    public static void step(String action) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] kv = action.split("=", 2);
        if (kv[0].equals("sims")) {
            twoSims(false);
            long now = System.currentTimeMillis(), day = 24 * 60 * 60 * 1000L;
            SmsInboxProvider.add("AD-AIRTEL", "Recharge of Rs.299 is successful on "
                    + new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.ENGLISH).format(now - 27 * day)
                    + ". Validity 28 days. Thank you.", now - 27 * day, 0);
            SmsInboxProvider.add("JM-JIOINF", "Your Jio number has been recharged with Rs 239 plan. Plan expires on "
                    + new java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale.ENGLISH).format(now + 20 * day) + ".",
                    now - day, 1);
            SmsInboxProvider.add("VM-SHOPPE", "Flat 50 off on shoes this weekend only", now - 2 * day, 0);
        } else if (kv[0].equals("accessibility")) {
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    app.getPackageName() + "/in.sydavel.android.multisimlib.UssdAccessibilityService");
            ussdService = accessibilityService();
        } else if (kv[0].equals("ussd")) {
            if (ussdService == null) ussdService = accessibilityService();
            android.view.accessibility.AccessibilityEvent event = android.view.accessibility.AccessibilityEvent
                    .obtain(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName("com.android.phone");
            event.getText().add(kv[1]);
            ussdService.onAccessibilityEvent(event);
        } else if (kv[0].startsWith("sms")) {
            String[] fromText = kv[1].split(":", 2);
            SmsInboxProvider.add(fromText[0], fromText[1], System.currentTimeMillis(), Integer.parseInt(kv[0].substring(3)));
            app.sendBroadcast(smsReceived(fromText[0], fromText[1], Integer.parseInt(kv[0].substring(3))));
        } else {
            throw new IllegalArgumentException("unknown device action " + action);
        }
    }

    private static android.accessibilityservice.AccessibilityService ussdService;

    /** The app's accessibility service as the system runs it once the user has switched it on. */
    public static in.sydavel.android.multisimlib.UssdAccessibilityService accessibilityService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        in.sydavel.android.multisimlib.UssdAccessibilityService service =
                Robolectric.setupService(in.sydavel.android.multisimlib.UssdAccessibilityService.class);
        java.lang.reflect.Method connected = service.getClass().getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app, service.getClass());
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(java.util.Collections.singletonList(running));
        return service;
    }

    private static void reset(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The SMS_RECEIVED broadcast the radio makes for a message from address on the SIM in slot. */
    public static Intent smsReceived(String address, String body, int slot) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                      // no SMSC
        pdu.write(0x04);                      // SMS-DELIVER, no more messages
        byte[] oa = pack(address);
        pdu.write((address.length() * 7 + 3) / 4);  // address length in semi-octets
        pdu.write(0xD0);                      // alphanumeric address
        pdu.write(oa, 0, oa.length);
        pdu.write(0x00);                      // protocol id
        pdu.write(0x00);                      // GSM 7-bit
        pdu.write(new byte[] {0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        byte[] ud = pack(body);
        pdu.write(body.length());
        pdu.write(ud, 0, ud.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        intent.putExtra("simSlot", slot);
        return intent;
    }

    /** GSM 7-bit packing; letters, digits, space and . , - : / are the same as ASCII. */
    private static byte[] pack(String text) {
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i) & 0x7f;
            int bit = i * 7;
            out[bit / 8] |= (byte) (c << (bit % 8));
            if (bit % 8 > 1) out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
        }
        return out;
    }
}
