package standin;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;

/**
 * The host's part for tests of the app: the stand-in servers run before the app starts, and each test
 * ends its app's process. Android starts the Application once per process, while Robolectric starts
 * one per test in the same JVM, so the process-wide default EventBus that MyApplication installs and the
 * app's singletons are dropped after each test.
 */
public abstract class AppTestCase {

    @BeforeClass
    public static void startServers() throws Exception {
        Servers.start();
    }

    @After
    public void endProcess() throws Exception {
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
        // the app's other process-wide singletons
        String[][] singletons = {
                {"in.sydavel.android.data.dataSource.NotificationInboxHelper", "instance"},
                {"in.sydavel.android.survey.SurveyManager", "sInstance"},
                {"in.sydavel.android.util.VolleyManager", "instance"}};
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // CompatTelephonyHelper keeps the first telephony manager it builds, with that process's context
        Field telephony = in.sydavel.android.multisimlib.CompatTelephonyHelper.class
                .getDeclaredField("mCompatTelephonyManager");
        telephony.setAccessible(true);
        telephony.set(null, null);
        // FileProvider keeps each authority's paths, under the first process's cache folder
        Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }
}
