import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import standin.Servers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app in its host, Robolectric: `mvn -q test -Dtest=Start`. It does the host's part only:
 * starts the stand-in servers on loopback with the settings pointed at them, grants the permissions a
 * user would, lets the manifest's Application start, launches the MAIN/LAUNCHER activity, follows each
 * activity that is started, prints each screen's visible views and saves a screenshot in target/start/.
 *
 * Options (system properties):
 *   -Dsteps=click:idName,type:idName=text,back   done in order on the screen on top (click also
 *                                                 finds options-menu items by id)
 *   -Dintent=URI    an intent (Intent.parseUri form, e.g. "sydavel://x/airtel/delhi" or
 *                   "#Intent;action=...;component=in.sydavel.android/.X;S.key=value;end") delivered
 *                   after the start: to an activity, a service or receivers, as it resolves
 *   -Ddevice=sims   the device's part before the start (standin.Device.step: two SIMs and an SMS
 *                   inbox); steps "device:accessibility", "device:ussd=text", "device:sms1=from:text"
 *                   play it later, and the step "launch" starts the app again
 */
public class Start {
    static final String APP = "in.sydavel.android.MyApplication";
    static final String LAUNCHER = "in.sydavel.android.ui.SplashActivity";

    @Test
    public void start() {
        for (String name : new String[] {APP, LAUNCHER}) {
            try {
                Class.forName(name, false, Start.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println("The app can't start yet: " + name
                        + " is not in the build (README lists what it waits for).");
                return;
            }
        }
        Result result = JUnitCore.runClasses(App.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        if (!result.wasSuccessful()) throw new AssertionError("the start failed");
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class App {
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        private int screen;
        private Intent mainIntent;

        @org.junit.BeforeClass
        public static void servers() throws Exception {
            Servers.start();
        }

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(requestedPermissions(app));
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
            ResolveInfo launcher = launchers.get(0);
            main.setComponent(new ComponentName(app, launcher.activityInfo.name));
            for (String action : System.getProperty("device", "").split(",")) {
                if (!action.trim().isEmpty()) standin.Device.step(action.trim());
            }
            mainIntent = main;
            launch(main);

            String steps = System.getProperty("steps", "");
            for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
                step(step.trim());
            }
            String uri = System.getProperty("intent", "");
            if (!uri.isEmpty()) deliver(Intent.parseUri(uri, Intent.URI_INTENT_SCHEME), app);
        }

        private String[] requestedPermissions(Application app) throws Exception {
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return permissions == null ? new String[0] : permissions;
        }

        private void deliver(Intent intent, Application app) {
            intent.setPackage(app.getPackageName());
            PackageManager pm = app.getPackageManager();
            System.out.println("== intent: " + intent.toUri(0));
            if (!pm.queryIntentActivities(intent, 0).isEmpty()) {
                ResolveInfo info = pm.queryIntentActivities(intent, 0).get(0);
                intent.setComponent(new ComponentName(app, info.activityInfo.name));
                launch(intent);
            } else if (pm.resolveService(intent, 0) != null) {
                app.startService(intent);
                idle();
                follow();
            } else {
                app.sendBroadcast(intent);
                idle();
                follow();
            }
        }

        private void step(String step) throws Exception {
            Activity top = top();
            System.out.println("== step: " + step);
            if (step.equals("back")) {
                top.onBackPressed();
            } else if (step.equals("launch")) {
                launch(new Intent(mainIntent));
                return;
            } else if (step.startsWith("device:")) {
                standin.Device.step(step.substring(7));
            } else if (step.startsWith("type:")) {
                String[] idText = step.substring(5).split("=", 2);
                TextView view = top.findViewById(id(top, idText[0]));
                view.setText(idText[1]);
            } else if (step.startsWith("click:")) {
                int id = id(top, step.substring(6));
                View view = top.findViewById(id);
                if (view != null) {
                    view.performClick();
                } else {
                    shadowOf(top).clickMenuItem(id);
                }
            } else {
                throw new IllegalArgumentException("unknown step " + step);
            }
            idle();
            follow();
        }

        private int id(Activity activity, String name) {
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            if (id == 0) throw new IllegalArgumentException("no id named " + name);
            return id;
        }

        private Activity top() {
            return stack.peek().get();
        }

        private void launch(Intent intent) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                        intent.getComponent().getClassName());
                System.out.println("== start " + type.getName() + " " + intent.toUri(0));
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
                stack.push(controller);
                controller.setup();
            } catch (ClassNotFoundException e) {
                System.out.println("== can't start " + intent.getComponent().getClassName()
                        + ": not in the build");
                return;
            }
            idle();
            follow();
        }

        /** Runs the services the app started, as Android would. */
        private void services() {
            Application app = RuntimeEnvironment.getApplication();
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends android.app.Service> type = (Class<? extends android.app.Service>)
                            Class.forName(service.getComponent().getClassName());
                    System.out.println("== service " + type.getName() + " " + service.toUri(0));
                    Robolectric.buildService(type, service).create().startCommand(0, 1);
                } catch (Exception e) {
                    System.out.println("== service " + service.toUri(0) + " failed: " + e);
                }
                idle();
            }
        }

        /** Follows activities started by the top one, returns results of finished ones, shows the top. */
        private void follow() {
            services();
            while (!stack.isEmpty()) {
                Activity top = top();
                ShadowActivity shadow = shadowOf(top);
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) next = shadow.getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(top.getPackageName())) {
                    launch(next);
                    return;
                } else if (next != null) {
                    System.out.println("== intent for another app: " + next.toUri(0));
                    continue;
                }
                if (top.isFinishing()) {
                    ActivityController<? extends Activity> done = stack.pop();
                    System.out.println("== finished " + top.getClass().getName()
                            + " result " + shadow.getResultCode());
                    if (!stack.isEmpty()) {
                        ShadowActivity parent = shadowOf(top());
                        Intent forResult = done.getIntent();
                        parent.receiveResult(forResult, shadow.getResultCode(), shadow.getResultIntent());
                        idle();
                    }
                    done.pause().stop().destroy();
                    continue;
                }
                show(top);
                return;
            }
            System.out.println("== no activity left");
        }

        private void idle() {
            for (int i = 0; i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        private void show(Activity activity) {
            View root = activity.getWindow().getDecorView();
            System.out.println("== screen " + activity.getClass().getName()
                    + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : ""));
            List<String> lines = new ArrayList<>();
            dump(root, 1, lines);
            for (String line : lines) System.out.println(line);
            File dir = new File("target/start");
            File png = new File(dir, (++screen) + "-" + activity.getClass().getSimpleName() + ".png");
            try {
                dir.mkdirs();
                int width = root.getWidth() > 0 ? root.getWidth() : 480;
                int height = root.getHeight() > 0 ? root.getHeight() : 800;
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("   screenshot: " + png.getPath());
            } catch (Throwable e) {
                System.out.println("   no screenshot: this machine can't draw (" + e + ")");
            }
        }

        private void dump(View view, int depth, List<String> lines) {
            if (view.getVisibility() != View.VISIBLE) return;
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) line.append("  ");
            line.append(view.getClass().getSimpleName());
            if (view.getId() != View.NO_ID) {
                try {
                    line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
                } catch (android.content.res.Resources.NotFoundException e) {
                    line.append(" #").append(view.getId());
                }
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line.append(" \"").append(((TextView) view).getText()).append('"');
            }
            lines.add(line.toString());
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), depth + 1, lines);
            }
        }
    }
}
