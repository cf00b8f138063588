/*
 * Walks through a first start. The launcher intent opens the splash, which leads to home, which
 * sends a new user to onboarding, and skipping onboarding returns to home. The end checks that the
 * plan pager has tabs beyond the first and that the content provider holds products for whatever
 * service and circle the prefs name. next() is the step helper, and OtpSignUpActivityTest also
 * uses it.
 */
package in.sydavel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import in.sydavel.android.R;
import in.sydavel.android.data.provider.TariffContent.DbProduct;
import in.sydavel.android.ui.onboarding.IntroActivity;
import in.sydavel.android.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestCase;

/** A first start: splash, home, onboarding without sign-in, then home with the plans the init call gave. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestCase {

    @Test
    public void firstStartGoesThroughOnboardingToPlanTabs() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Activity home = next(splash, HomeActivity.class);
        Activity intro = next(home, IntroActivity.class);

        intro.findViewById(R.id.skipTextView).performClick();
        Activity plans = next(intro, HomeActivity.class);

        ViewPager pager = plans.findViewById(R.id.viewpager);
        // Only the first page is the offers tab, so a count above one means plan tabs were built.
        assertTrue("plan tabs after the offers tab", pager.getAdapter().getCount() > 1);
        String service = PrefsHelper.getService(plans).name();
        String circle = PrefsHelper.getCircle(plans).name();
        // Try-with-resources closes the cursor even when the assertion inside fails.
        try (Cursor cursor = plans.getContentResolver().query(DbProduct.CONTENT_URI, DbProduct.PROJECTION,
                DbProduct.Columns.SERVICE.getName() + "=? AND " + DbProduct.Columns.CIRCLE.getName() + "=?",
                new String[] {service, circle}, null)) {
            assertTrue("plans stored for " + service + "/" + circle, cursor.getCount() > 0);
        }
    }

    /** Waits for the activity that {@code from} starts, checks its class and starts it. */
    static Activity next(Activity from, Class<? extends Activity> expected) throws InterruptedException {
        // Polls for up to 100 rounds and sleeps 50 ms only when nothing has started yet, so an
        // intent that is already queued is returned at once.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        assertNotNull("no activity started after " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The new activity is built from the captured intent, so its extras carry over.
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
