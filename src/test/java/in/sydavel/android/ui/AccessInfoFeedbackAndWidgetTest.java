/*
 * Drives the code report and suggestion screens and the favourites widget under Robolectric, and
 * checks what reaches AccessInfoRoutes.received(). The two form tests save a service and circle
 * pair, fill a screen and press submit. They then call waitForReceived, which idles the main
 * looper until the submission arrives and the screen finishes; counts are measured from the list
 * size at the start. The widget test turns on telephony and the call permission, resets the
 * TelephonyUtil singleton, signs in to Firebase and stores a favourite under that user. It then
 * opens the widget's screen and taps a row to dial it.
 */
package in.sydavel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.sydavel.android.MyWidgetProvider;
import in.sydavel.android.R;
import in.sydavel.android.data.model.AccessInfo;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.data.model.USSDWidgetFavorites;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.TelephonyUtil;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import standin.AppTestCase;
import standin.api.AccessInfoRoutes;

/** Reporting and suggesting codes (with the screens' empty-field checks) and the widget of favourite codes. */
@RunWith(RobolectricTestRunner.class)
public class AccessInfoFeedbackAndWidgetTest extends AppTestCase {

    @Test
    public void reportsACodeWithAndWithoutRemarks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.savePrefs(app, CircleEnum.Delhi, ServiceEnum.Airtel);
        // Counts are taken relative to this size, so entries already in the list do not affect the
        // checks.
        int before = AccessInfoRoutes.received().size();
        Activity report = report();
        report.findViewById(R.id.submitButton).performClick();
        // With no reason chosen the screen only shows a toast, and the next assertion confirms
        // nothing was sent.
        assertEquals("Please select a reason", ShadowToast.getTextOfLatestToast());
        assertEquals(before, AccessInfoRoutes.received().size());

        ((RadioButton) report.findViewById(R.id.radioButton1)).setChecked(true);
        report.findViewById(R.id.submitButton).performClick();
        // The id comes from the "id" extra that report() puts on the intent; with no remarks
        // typed, the field is sent as an empty string.
        JSONObject sent = waitForReceived(before + 1, report);
        assertEquals("AIR-DL-AI-1", sent.getString("id"));
        assertEquals("", sent.getString("remarks"));

        // The first screen finished after sending, so a fresh one is built for the second report.
        report = report();
        ((RadioButton) report.findViewById(R.id.radioButton2)).setChecked(true);
        ((EditText) report.findViewById(R.id.remarks)).setText("The reply shows last month's balance");
        report.findViewById(R.id.submitButton).performClick();
        sent = waitForReceived(before + 2, report);
        assertEquals("The reply shows last month's balance", sent.getString("remarks"));
    }

    @Test
    public void suggestionNeedsACodeAndWhatItIsFor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.savePrefs(app, CircleEnum.Delhi, ServiceEnum.Vodafone);
        int before = AccessInfoRoutes.received().size();
        Activity suggest = Robolectric.buildActivity(SuggestAccessInfoActivity.class, new Intent(app, SuggestAccessInfoActivity.class)
                .putExtra("in.sydavel.bundle.accessInfoType", AccessInfo.TYPE_SELF_CARE)).setup().get();
        // Each submit stops at the first empty field: first the code layout gets its error, then,
        // once a code is typed, the description layout; neither press sends anything.
        suggest.findViewById(R.id.submitButton).performClick();
        assertEquals("Please enter code", ((TextInputLayout) suggest.findViewById(R.id.codeTextInputLayout)).getError().toString());
        ((EditText) suggest.findViewById(R.id.code)).setText("*111*5#");
        suggest.findViewById(R.id.submitButton).performClick();
        assertNotNull(((TextInputLayout) suggest.findViewById(R.id.descTextInputLayout)).getError());
        assertEquals(before, AccessInfoRoutes.received().size());

        ((EditText) suggest.findViewById(R.id.description)).setText("Night data pack balance");
        suggest.findViewById(R.id.submitButton).performClick();
        JSONObject sent = waitForReceived(before + 1, suggest);
        // The service is the one saved in prefs at the start of this test, not an extra on the
        // intent.
        assertEquals("Vodafone", sent.getString("service"));
        assertEquals("*111*5#", sent.getString("code"));
    }

    @Test
    public void widgetListsTheFavouritesAndDialsOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // The reset comes after the feature and permission are set, so the helper built next sees
        // both.
        Field instance = TelephonyUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the process-wide helper reads the feature when first made
        // The uid in the token must match the users/uid-fav path the favourite is written to.
        FirebaseAuth.getInstance().signInWithCustomToken("uid-fav");
        app.getSharedPreferences("in.sydavel.android.prefs", 0).edit().putString("lt", "vau").commit();
        // what "add to widget" stores for a code
        USSDWidgetFavorites favorite = new USSDWidgetFavorites();
        favorite.setId("AIR-DL-AI-1");
        favorite.setService("Airtel");
        favorite.setCircle("Delhi");
        favorite.setTitle("Main balance");
        favorite.setCodeId("AIR-DL-AI-1.1");
        favorite.setNumber("*123#");
        favorite.setCallingOption("0");
        DatabaseReference widgets = FirebaseDatabase.getInstance().getReference("users/uid-fav/widgets");
        // Firebase's setValue(value, priority) stores the favourite with priority 1, and idle()
        // lets the write's callbacks run.
        widgets.child("AIR-DL-AI-1").setValue(favorite, 1L);
        idle();

        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        int id = home.createWidget(MyWidgetProvider.class, R.layout.widget_provider);
        // Tapping the widget's root view starts the widget screen, which is read back from the
        // application's queue of started intents.
        home.getViewFor(id).findViewById(R.id.parentId).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(USSDWidgetActivity.class.getName(), open.getComponent().getClassName());
        Activity widget = Robolectric.buildActivity(USSDWidgetActivity.class, open).setup().get();
        RecyclerView list = widget.findViewById(R.id.recyclerView);
        // Polls for up to 50 rounds of 20 ms until the list has laid out a row, since the
        // favourites arrive asynchronously.
        for (int i = 0; i < 50 && list.getChildCount() == 0; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("Main balance", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        list.getChildAt(0).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The data string carries the "#" percent-encoded, so it is decoded before it is compared
        // with the plain code.
        assertEquals("tel:*123#", Uri.decode(call.getDataString()));
        // Dialing a favourite also closes the widget screen.
        assertTrue(widget.isFinishing());
    }

    /**
     * Builds a report screen for one self-care code; its "id" extra is the value the report later
     * sends.
     */
    private static Activity report() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(ReportAccessInfoActivity.class, new Intent(app, ReportAccessInfoActivity.class)
                .putExtra("in.sydavel.bundle.accessInfoType", AccessInfo.TYPE_SELF_CARE)
                .putExtra("id", "AIR-DL-AI-1").putExtra("code", "*123#").putExtra("title", "Main balance")
                .putExtra("desc", "")).setup().get();
    }

    /** Waits until the stand-in holds count items and the screen has closed; returns the last one. */
    private static JSONObject waitForReceived(int count, Activity screen) throws InterruptedException {
        // Keeps waiting while the count is short or the screen is still open, for at most 100
        // rounds of 50 ms. The exact-count assertion then also fails if too many entries arrived.
        for (int i = 0; i < 100 && (AccessInfoRoutes.received().size() < count || !screen.isFinishing()); i++) {
            idle();
            Thread.sleep(50);
        }
        List<JSONObject> received = AccessInfoRoutes.received();
        assertEquals(count, received.size());
        assertTrue("the screen closes once sent", screen.isFinishing());
        // The newest entry is at index count - 1; for example, with 3 entries at the start, the
        // second report is at index 4.
        return received.get(count - 1);
    }

    /**
     * Runs every task queued on the main looper, so posted callbacks take effect before the next
     * check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
