/*
 * Tests how push messages handed to MyGcmListenerService are posted as notifications, dropped, or
 * run as commands, and that inbox types are stored in NotificationDataSource. push builds a
 * RECEIVE intent with "sydavel" set to "1" plus key/value extras and starts the service. It then
 * sleeps and idles the main looper 20 times, about one second, so background work can post.
 * posted, titled and target read back what the notification manager shadow holds. Token refresh is
 * checked separately for starting registration.
 */
package in.sydavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.sydavel.android.data.dataSource.NotificationDataSource;
import in.sydavel.android.ui.AnnouncementNotificationActivity;
import in.sydavel.android.ui.AppUpdateLaunchActivity;
import in.sydavel.android.ui.notificationinbox.NotificationInboxActivity;
import in.sydavel.android.ui.settings.SettingsActivity;
import in.sydavel.android.util.SurveyCheckingService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestCase;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends AppTestCase {

    /** Delivers a message as GCM would: the listener service started with the message as extras. */
    static void push(String... keyValues) throws Exception {
        // keyValues are read two at a time as key then value, so they must come in pairs.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("sydavel", "1");
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        // 20 rounds of a 50 ms sleep and a main-looper idle give asynchronous handling about a
        // second to finish.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<Notification> posted() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns the first posted notification whose title extra matches, or null if none does.
     */
    static Notification titled(String title) {
        for (Notification n : posted()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    /**
     * Takes the last intent saved in the content PendingIntent, which is the activity that opens,
     * and returns its class name.
     */
    static String target(Notification n) {
        List<Intent> intents = shadowOf(n.contentIntent).getSavedIntents() != null
                ? java.util.Arrays.asList(shadowOf(n.contentIntent).getSavedIntents()) : null;
        return intents.get(intents.size() - 1).getComponent().getClassName();
    }

    @Test
    public void offerAnnouncementAndAppUpdateArePostedAndTheInboxTypesStored() throws Exception {
        // Three types are pushed. Offer opens the inbox, Announcement opens its own screen, and
        // AppUpdate opens the update launcher with its JSON content. Only the first two count as
        // inbox types, so two rows are stored.
        push("type", "Offer", "title", "20% cashback", "text", "On recharges above Rs 100", "campaign", "offer-1");
        push("type", "Announcement", "title", "New plans", "text", "See what changed",
                "content", "<p>Plans for Karnataka</p>", "campaign", "ann-1");
        push("type", "AppUpdate", "title", "Update available", "campaign", "upd-1",
                "content", "{\"latestVersionCode\": 2, \"minVersionCode\": 0, \"notes\": \"Faster\"}");

        assertEquals(NotificationInboxActivity.class.getName(), target(titled("20% cashback")));
        assertEquals(AnnouncementNotificationActivity.class.getName(), target(titled("New plans")));
        Intent[] opens = shadowOf(titled("Update available").contentIntent).getSavedIntents();
        Intent update = opens[opens.length - 1];
        assertEquals(AppUpdateLaunchActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getStringExtra("in.sydavel.bundle.content").contains("latestVersionCode"));
        // only the inbox types are stored
        assertEquals(2, new NotificationDataSource(RuntimeEnvironment.getApplication()).getNotifications().getCount());
    }

    @Test
    public void installedUpdateExpiredAndRepeatedMessagesAreDropped() throws Exception {
        // An update at version code 1 and an offer whose expiry is one second in the past should
        // post nothing. The last two share a campaign, so only the later one should remain.
        push("type", "AppUpdate", "title", "Update", "content", "{\"latestVersionCode\": 1}");
        push("type", "Offer", "title", "Old offer", "expiry", String.valueOf(System.currentTimeMillis() - 1000));
        push("type", "Offer", "title", "Offer", "campaign", "same");
        push("type", "Offer", "title", "Offer again", "campaign", "same");
        assertEquals(null, titled("Update"));
        assertEquals(null, titled("Old offer"));
        // a campaign sent again replaces its notification and is stored once
        assertEquals(null, titled("Offer"));
        assertTrue(titled("Offer again") != null);
        assertEquals(1, new NotificationDataSource(RuntimeEnvironment.getApplication()).getNotifications().getCount());
    }

    @Test
    public void commandsRunAndAreNotStored() throws Exception {
        // Clears recorded analytics events so only this test's AppCheck is found. If several are
        // logged, the loop keeps the last one.
        FirebaseAnalytics.clearRecorded();
        int before = posted().size();
        push("type", "AppCheck", "data", "{\"apps\": [{\"package\": \"in.sydavel.android\", \"name\": \"self\"},"
                + " {\"package\": \"com.example.absent\", \"name\": \"absent\"}]}");
        push("type", "SurveyCheck", "data", "{\"campaign\": \"survey-7\", \"expirySecs\": 600}");

        FirebaseAnalytics.LoggedEvent appCheck = null;
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getLoggedEvents()) {
            if (e.name.equals("AppCheck")) appCheck = e;
        }
        assertTrue(appCheck.params.getBoolean("self"));
        // Reading "absent" with a default of true proves the key was logged as false rather than
        // missing.
        assertFalse(appCheck.params.getBoolean("absent", true));
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SurveyCheckingService.class.getName(), check.getComponent().getClassName());
        assertEquals("survey-7", check.getStringExtra("in.sydavel.bundle.campaign"));
        assertEquals(600, check.getIntExtra("in.sydavel.android.extras.surveyExpirySecs", 0));
        // Commands post no notification and store no inbox row.
        assertEquals(before, posted().size());
        assertEquals(0, new NotificationDataSource(RuntimeEnvironment.getApplication()).getNotifications().getCount());
    }

    @Test
    public void surveyCheckIsNotRunWhileSurveyNotificationsAreSwitchedOff() throws Exception {
        // Clicking the survey row in settings is expected to switch survey notifications off.
        // After that, a SurveyCheck push must start no service.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.notifySurveyLayout).performClick();
        push("type", "SurveyCheck", "data", "{\"campaign\": \"survey-7\"}");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        // Token refresh may start several services. The loop drains started services until it
        // meets the registration service or runs out.
        Robolectric.buildService(GcmInstanceIDListenerService.class).create().get().onTokenRefresh();
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (next != null && !next.getComponent().getClassName().equals(GcmRegistrationIntentService.class.getName()));
        assertTrue(next != null);
    }
}
