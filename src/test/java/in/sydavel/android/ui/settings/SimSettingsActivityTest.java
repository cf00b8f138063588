package in.sydavel.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.util.SimInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import standin.AppTestCase;

/**
 * A Robolectric test of SIM settings on a dual-SIM device. It gives the telephony shadows two
 * device ids and two active subscriptions in slots 1 and 2. It stores the app's record for the
 * slot-1 SIM under key st in its preferences, then checks that only one SIM row is shown. It also
 * checks that choosing a circle in the dialog updates both the stored record and the row's text.
 */
@RunWith(RobolectricTestRunner.class)
public class SimSettingsActivityTest extends AppTestCase {

    /** Two SIMs, neither in slot 0: the one in slot 1 is shown once; its circle is set from the dialog. */
    @Test
    public void showsEachSimOnceAndSetsItsCircle() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Device ids are set for slots 0 and 1.
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId(0, "356938035643809");
        shadowOf(tm).setDeviceId(1, "356938035643817");
        // Neither active subscription is in slot 0.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(1).setIccId("8991101200003204510").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(2).setIccId("8991101200003204528").buildSubscriptionInfo());
        // the SIM in slot 1 as the app registered it (SimInfo.processSims), circle Delhi
        String simId = SimInfo.getKey("8991101200003204510");
        // The SIM record holds the operator service, the circle and the SIM operator code and
        // name.
        JSONObject sim = new JSONObject().put("service", "Airtel").put("circle", "Delhi")
                .put("simOperator", "40410").put("simOperatorName", "airtel");
        // Records are a JSON object keyed by SimInfo.getKey of the ICCID and are stored as one
        // string.
        app.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).edit()
                .putString("st", new JSONObject().put(simId, sim).toString()).commit();

        Activity simSettings = Robolectric.buildActivity(SimSettingsActivity.class).setup().get();
        // Only the first SIM row is shown, even though two subscriptions are active.
        assertEquals(View.VISIBLE, simSettings.findViewById(R.id.sim1Layout).getVisibility());
        assertEquals(View.GONE, simSettings.findViewById(R.id.sim2Layout).getVisibility());
        // The label is SIM 1 followed by the long name of the service read back through SimInfo.
        assertEquals("SIM 1 - " + SimInfo.fromSimId(simId, app).getService().getLongName(),
                ((TextView) simSettings.findViewById(R.id.sim1LabelTextView)).getText().toString());

        // Tapping the circle row opens a list dialog, fetched here as the latest dialog.
        simSettings.findViewById(R.id.sim1CircleLayout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // the list leaves out NorthEast1 and NorthEast2, which come after Karnataka
        dialog.getListView().performItemClick(null, CircleEnum.Karnataka.ordinal(), 0);
        // Idling lets the selection be saved and the row refreshed.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The stored record and the row's text both now show Karnataka.
        assertEquals(CircleEnum.Karnataka, SimInfo.fromSimId(simId, app).getCircle());
        assertEquals("Karnataka", ((TextView) simSettings.findViewById(R.id.sim1CircleTextView)).getText().toString());
    }
}
