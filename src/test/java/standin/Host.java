/*
 * Drives the app under Robolectric by polling instead of blocking: each helper idles the main
 * looper, drains what the app queued (started activities or services), and sleeps briefly so
 * worker threads can finish network calls. next builds and sets up the activity the app just asked
 * for, runServices creates and starts queued services, and pump and waitFor repeat both until a
 * condition holds.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import in.sydavel.android.R;
import in.sydavel.android.ui.HomeActivity;
import in.sydavel.android.ui.SplashActivity;
import in.sydavel.android.ui.onboarding.IntroActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part in tests: starts the app, runs the services it starts, waits for answers. */
public final class Host {
    private Host() {
    }

    /**
     * A first start (splash, home, onboarding skipped, which fetches the remote config) and a
     * second one, whose splash registers the SIMs, to the home screen's Offers tab.
     */
    public static Activity start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        next(HomeActivity.class);
        // Skipping onboarding on the intro screen is what leads back to home.
        next(IntroActivity.class).findViewById(R.id.skipTextView).performClick();
        next(HomeActivity.class);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        return next(HomeActivity.class);
    }

    /**
     * Polls up to 100 rounds, with a 50 ms sleep after each empty one (about 5 s), and fails if no
     * activity starts or a different class starts; the returned activity is already created,
     * started and resumed.
     */
    public static Activity next(Class<? extends Activity> expected) throws Exception {
        Intent[] next = new Intent[1];
        for (int i = 0; i < 100 && next[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next[0] == null) Thread.sleep(50);
        }
        assertNotNull(next[0]);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** Runs the services the app started, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The queue is re-read each round, so services started while another one runs are also
        // run.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(s.getComponent().getClassName());
            // Flags 0 and start id 1, as for a service's first start.
            Robolectric.buildService(type, s).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void pump(int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            Thread.sleep(50);
        }
    }

    public static void waitFor(BooleanSupplier done) throws Exception {
        // At most 200 rounds of pump(1), each sleeping at least 50 ms; the condition is checked
        // once more so the assertion reflects the final state.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) pump(1);
        assertTrue("waited in vain", done.getAsBoolean());
    }
}
