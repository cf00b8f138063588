/*
 * Robolectric tests of the notification inbox and the app update screen. Notifications are saved
 * as records built from push-style bundles. The inbox lists only the inbox types, opens an
 * announcement's HTML in the web view, removes a row on a right swipe, and empties after a
 * confirmed clear-all. The update screen reads update info from JSON: skip is offered for an
 * optional update, hidden for a mandatory one, and with no update the screen hands on to home and
 * closes.
 */
package in.sydavel.android.ui.notificationinbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import in.sydavel.android.R;
import in.sydavel.android.data.model.AppUpdateInfo;
import in.sydavel.android.data.model.PushNotification;
import in.sydavel.android.ui.AppUpdateLaunchActivity;
import in.sydavel.android.ui.HomeActivity;
import in.sydavel.android.ui.WebViewActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AppTestCase;

@RunWith(RobolectricTestRunner.class)
public class NotificationInboxActivityTest extends AppTestCase {

    /**
     * Arguments are read as key-value pairs, so an odd count throws on the last key. The "sydavel"
     * key set to "1" is always added before the pairs.
     */
    private static void store(String... keyValues) {
        Bundle b = new Bundle();
        b.putString("sydavel", "1");
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        new PushNotification(RuntimeEnvironment.getApplication(), b).save();
    }

    /**
     * Sends a down, a short 60 px move, a move to near the right edge and an up straight to the
     * list's touch listener. It then idles 10 × 200 ms (2 s) so the dismiss animation ends and the
     * row is removed.
     */
    private static void swipeRight(ListView list, int row) {
        View v = list.getChildAt(row);
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // the touches the list hands to its touch listener
        View.OnTouchListener touch = shadowOf(list).getOnTouchListener();
        touch.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getLeft() + 10, y, 0));
        touch.onTouch(list, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, v.getLeft() + 70, y, 0));
        touch.onTouch(list, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, list.getWidth() - 5, y, 0));
        touch.onTouch(list, MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void inboxListsOpensSwipesAwayAndClears() {
        store("type", "Offer", "title", "20% cashback", "ctaLink", "https://offers.example/20");
        store("type", "Announcement", "title", "New plans", "content", "<p>Plans</p>");
        // This record's type is not an inbox type, so the list has 2 rows, not 3.
        store("type", "AppUpdate", "title", "not an inbox type");
        NotificationInboxActivity inbox = Robolectric.buildActivity(NotificationInboxActivity.class).setup().get();
        ListView list = inbox.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());

        // The test does not fix the row order, so the announcement's row is found by its title.
        int announcement = "New plans".equals(((android.widget.TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString()) ? 0 : 1;
        list.performItemClick(list.getChildAt(announcement), announcement, 0);
        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The announcement's HTML content is passed to the web view as an extra.
        assertEquals("<p>Plans</p>", opened.getStringExtra("in.sydavel.bundle.content"));

        // Swiping row 0 removes one row whichever record it holds.
        swipeRight(list, 0);
        assertEquals(1, list.getAdapter().getCount());

        inbox.findViewById(R.id.clearAllTextView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the clear runs, then the list is empty and the empty layout shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.emptyLayout).getVisibility());
    }

    @Test
    public void appUpdateOffersUpdateOrSkipUnlessMandatory() {
        // Latest version 3 with minimum 0 is an optional update, so skip is offered. Skip opens
        // home with skipUpdateCheck set so the check is not repeated.
        Intent optional = new Intent(RuntimeEnvironment.getApplication(), AppUpdateLaunchActivity.class)
                .putExtra("in.sydavel.bundle.content", "{\"latestVersionCode\": 3, \"minVersionCode\": 0, \"notes\": \"<b>Faster</b>\"}");
        AppUpdateLaunchActivity screen = Robolectric.buildActivity(AppUpdateLaunchActivity.class, optional).setup().get();
        screen.findViewById(R.id.skipButton).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("in.sydavel.bundle.skipUpdateCheck", false));

        // Copies the intent and replaces only the content. Minimum 2 makes the update mandatory,
        // so skip is hidden.
        Intent mandatory = new Intent(optional).putExtra("in.sydavel.bundle.content", "{\"latestVersionCode\": 2, \"minVersionCode\": 2}");
        screen = Robolectric.buildActivity(AppUpdateLaunchActivity.class, mandatory).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.skipButton).getVisibility());
        // with no update the screen hands on to home and closes, so back leaves the app
        Intent none = new Intent(optional).putExtra("in.sydavel.bundle.content", "{\"latestVersionCode\": 1, \"minVersionCode\": 0}");
        screen = Robolectric.buildActivity(AppUpdateLaunchActivity.class, none).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // the minimum version counts as the latest when the message says less; broken JSON offers nothing
        assertTrue(new AppUpdateInfo("{\"latestVersionCode\": 0, \"minVersionCode\": 2}", screen).isUpdateAvailable());
        assertFalse(new AppUpdateInfo("not json", screen).isUpdateAvailable());
    }
}
