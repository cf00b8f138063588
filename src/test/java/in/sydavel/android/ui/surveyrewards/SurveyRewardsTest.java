package in.sydavel.android.ui.surveyrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.jaldevel.sdk.EncryptionKeyManager;
import com.jaldevel.sdk.JaldevelWebActivity;

import in.sydavel.android.R;
import in.sydavel.android.ui.SurveyCheckActivity;
import in.sydavel.android.ui.SurveyLaunchActivity;
import in.sydavel.android.ui.surveyrewards.mobilenumber.SurveyRewardsMobileNumberActivity;
import in.sydavel.android.util.Installation;
import in.sydavel.android.util.SurveyCheckingService;
import in.sydavel.android.util.SurveyExpiredAlarmReceiver;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.AppTestCase;
import standin.Servers;
import standin.survey.SurveyPage;

@RunWith(RobolectricTestRunner.class)
public class SurveyRewardsTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new process: the survey singletons of the last test's process are gone. */
    @Before
    public void newProcess() throws Exception {
        // an installation the init call has registered
        Installation.setNewId(app, Servers.api().users().create().getString("uid"));
        // These are static, so they would otherwise carry the previous test's web view and bridge.
        JaldevelWebActivity.webView = null;
        JaldevelWebActivity.jsBridge = null;
        // surveyOpen is a private static of the SDK's survey manager. It is reached by reflection
        // and reset to false.
        Field open = Class.forName("com.jaldevel.sdk.SurveyManager2").getDeclaredField("surveyOpen");
        open.setAccessible(true);
        open.set(null, false);
    }

    /**
     * The sleep comes first, so work from background threads has posted before the main looper
     * runs.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This returns this installation's user record on the api server, or null when there is none.
     */
    private JSONObject serverUser() {
        return Servers.api().users().get(Installation.id(app));
    }

    /** Opens the rewards screen and the survey's page. */
    private SurveyRewardsActivity openSurvey() throws Exception {
        // The screen must load the survey page. Its button then has to start the SDK's web
        // activity, which is built with setup. The photo test later calls
        // JaldevelWebActivity.jsBridge.
        SurveyRewardsActivity screen = Robolectric.buildActivity(SurveyRewardsActivity.class).setup().get();
        assertTrue(SurveyPage.load());
        idle();
        screen.findViewById(R.id.button).performClick();
        idle();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(JaldevelWebActivity.class.getName(), web.getComponent().getClassName());
        Robolectric.buildActivity(JaldevelWebActivity.class, web).setup();
        return screen;
    }

    /** Opens the rewards screen, takes the survey with these answers, closes it. */
    private SurveyRewardsActivity takeSurvey(String... answers) throws Exception {
        SurveyRewardsActivity screen = openSurvey();
        SurveyPage.answer(answers);
        return screen;
    }

    /**
     * The helper idles up to 50 times until the adapter exists and holds count items. It returns
     * the actual count, or -1 when there is no adapter, so a failed assertion shows what was
     * found.
     */
    private static int waitForCount(RecyclerView rv, int count) throws InterruptedException {
        for (int i = 0; i < 50 && (rv.getAdapter() == null || rv.getAdapter().getItemCount() != count); i++) idle();
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    @Test
    public void completedSurveyIsRewardedAndListed() throws Exception {
        takeSurvey("q1a", "q2b");
        // The helper waits until the server's user record has a rewards array.
        for (int i = 0; i < 50 && (serverUser() == null || !serverUser().has("rewards")); i++) idle();
        JSONArray rewards = serverUser().getJSONArray("rewards");
        // One completed survey earns one reward worth 10.
        assertEquals(1, rewards.length());
        assertEquals(10, rewards.getJSONObject(0).getInt("reward"));

        // A freshly opened rewards screen lists that reward as one row.
        SurveyRewardsActivity again = Robolectric.buildActivity(SurveyRewardsActivity.class).setup().get();
        assertEquals(1, waitForCount(again.findViewById(R.id.rv), 1));
    }

    @Test
    public void disqualifyingAnswerEndsWithoutReward() throws Exception {
        takeSurvey("q1c", "q2a");
        // The helper waits for an onDisqualified entry in the user's survey status, and no reward
        // may be recorded.
        for (int i = 0; i < 50 && (serverUser() == null || !serverUser().toString().contains("onDisqualified")); i++) idle();
        assertTrue(serverUser().getJSONArray("surveyStatus").toString().contains("onDisqualified"));
        assertFalse(serverUser().has("rewards"));
        // the server took the response as a disqualification
        JSONObject last = Servers.survey().uploads.get(Servers.survey().uploads.size() - 1);
        assertEquals(0, last.getInt("status"));
    }

    @Test
    public void aPhotoAnswerHandsTheCameraAUriOfTheAppsFileProvider() throws Exception {
        openSurvey();
        // a device's shared storage holds the public Pictures folder (Robolectric keeps the two apart)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // The camera and storage permissions are granted, and a camera activity is registered for
        // ACTION_IMAGE_CAPTURE, so the capture intent resolves.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The test calls the bridge as the page's script would, choosing Camera for question q3.
        JaldevelWebActivity.jsBridge.choseOption("Camera", "q3");
        idle();
        // The capture intent is taken from the application, and its output extra holds the target
        // URI.
        Intent capture = shadowOf(app).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // a file:// URI may not leave the app from Android 7 on; the camera writes through the app's provider
        assertTrue(output.toString(), output.toString().startsWith("content://sydavel/pictures/"));
    }

    @Test
    public void surveyLoadsWhenTheKeyIsKeptButNoLocationYet() throws Exception {
        // the last run stored the server's key but ended before the location came back
        EncryptionKeyManager.getEncryptionKey(app, "543", "NOT_SET");
        // Asking for the key with location NOT_SET stores the server's key. The test then waits
        // until isKeyExpired turns false.
        for (int i = 0; i < 50 && EncryptionKeyManager.isKeyExpired(app); i++) idle();
        Robolectric.buildActivity(SurveyRewardsActivity.class).setup();
        // With that key and no location, the survey page still loads.
        assertTrue(SurveyPage.load());
    }

    @Test
    public void payoutNumberIsSavedAndABadOneRefused() throws Exception {
        Activity numberScreen = Robolectric.buildActivity(SurveyRewardsMobileNumberActivity.class).setup().get();
        EditText number = numberScreen.findViewById(R.id.mobileEditText);
        // A five-digit number sets an error on the field and leaves the screen open.
        number.setText("98765");
        numberScreen.findViewById(R.id.saveButton).performClick();
        assertNotNull(number.getError());
        assertFalse(numberScreen.isFinishing());

        // A ten-digit number finishes the screen with RESULT_OK. It is stored under key rmn and on
        // the server as rewardMobile.
        number.setText("9876543210");
        numberScreen.findViewById(R.id.saveButton).performClick();
        for (int i = 0; i < 50 && !numberScreen.isFinishing(); i++) idle();
        assertEquals(Activity.RESULT_OK, shadowOf(numberScreen).getResultCode());
        assertEquals("9876543210", app.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE).getString("rmn", ""));
        assertEquals("9876543210", serverUser().getString("rewardMobile"));
    }

    @Test
    public void surveyCheckNotifiesOpensLaunchScreenAndExpires() throws Exception {
        // The intent names campaign survey-7 and an expiry of 600 in the surveyExpirySecs extra.
        Intent check = new Intent(app, SurveyCheckingService.class)
                .putExtra("in.sydavel.bundle.campaign", "survey-7").putExtra("in.sydavel.android.extras.surveyExpirySecs", 600);
        // The service is only created. Its onHandleIntent is reached by reflection and run on its
        // own thread.
        SurveyCheckingService service = Robolectric.buildService(SurveyCheckingService.class, check).create().get();
        java.lang.reflect.Method handle = SurveyCheckingService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(service, check);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // While the worker runs, the test idles the main looper, waits for SurveyCheckActivity to
        // start, builds it and loads its survey page. It then gives the worker up to 50 idles to
        // end.
        worker.start();
        Intent activity = null;
        for (int i = 0; i < 50 && activity == null; i++) {
            idle();
            activity = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(SurveyCheckActivity.class.getName(), activity.getComponent().getClassName());
        Robolectric.buildActivity(SurveyCheckActivity.class, activity).setup();
        assertTrue(SurveyPage.load());
        for (int i = 0; i < 50 && worker.isAlive(); i++) idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 98765.
        Notification posted = shadowOf(nm).getNotification(98765);
        // The notification's content intent opens SurveyLaunchActivity with the same campaign. The
        // last saved intent is the one checked.
        Intent[] opens = shadowOf(posted.contentIntent).getSavedIntents();
        assertEquals(SurveyLaunchActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertEquals("survey-7", opens[opens.length - 1].getStringExtra("in.sydavel.bundle.campaign"));

        Intent expired = null;
        // This scans every scheduled alarm for one whose intent targets the expiry receiver. If
        // several match, the last one wins.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (saved.getComponent() != null && saved.getComponent().getClassName().equals(SurveyExpiredAlarmReceiver.class.getName())) expired = saved;
        }
        assertEquals(SurveyExpiredAlarmReceiver.class.getName(), expired.getComponent().getClassName());
        // The alarm is delivered by calling onReceive directly. It must cancel the survey
        // notification.
        new SurveyExpiredAlarmReceiver().onReceive(app, expired);
        assertNull(shadowOf(nm).getNotification(98765));
    }
}
