/*
 * Drives the app inside Robolectric from system properties and prints what each screen shows.
 * start() first checks that the application and launcher classes load, then runs the nested App
 * test through JUnitCore. App keeps a stack of ActivityControllers that mirrors the task: launch()
 * pushes a new activity, and follow() pops finished ones, hands back results and pushes activities
 * the app starts. Each step, delivered intent or launch ends with idle(), which advances the main
 * looper and waits in real time, and then follow(), which runs started services and ends by
 * printing the top screen with show().
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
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
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Starts the app in its host, Robolectric: `mvn -q test -Dtest=Start`. It does the host's part only:
 * starts the stand-in servers on loopback with the settings pointed at them, grants the permissions a
 * user would, lets the manifest's Application start, launches the MAIN/LAUNCHER activity, follows each
 * activity that is started, prints each screen's visible views and saves a screenshot in target/start/.
 *
 * Options (system properties):
 *   -Dsteps=click:idName,type:idName=text,back   done in order on the screen on top (click also
 *                                                 finds options-menu items by id, and clicks the
 *                                                 list item that holds the view; click:idName#n the
 *                                                 n-th view with that id, from 0)
 *                                                 row:listId=n, swipe:listId=n (a list's row),
 *                                                 dialog:button1 (a button of the dialog shown),
 *                                                 intent:URI (as -Dintent), notification:title (lists
 *                                                 those posted, taps the one whose title starts so),
 *                                                 page / page:optionId/optionId
 *                                                 (the survey SDK's page: standin.survey.SurveyPage)
 *                                                 sms:mobile (the last sign-in SMS sent to that number),
 *                                                 intent (delivers the next -Dintent then)
 *                                                 text:Shown text (clicks the view showing that text: a
 *                                                 tab, a list row, a dialog button; the open dialog first)
 *                                                 (click also finds a view of the home-screen widget and
 *                                                 an item of the popup menu shown)
 *                                                 (a comma inside a value is written %2C)
 *   -Dintent=URI    an intent (Intent.parseUri form, e.g. "sydavel://x/airtel/delhi" or
 *                   "#Intent;action=...;component=in.sydavel.android/.X;S.key=value;end") delivered
 *                   after the start: to an activity, a service or receivers, as it resolves; several
 *                   intents are separated by spaces
 *   -Dpartners=paytm,freecharge   partner recharge apps installed on the device (standin.PartnerApps)
 *   -Dshare=whatsapp,gmail   apps that take a shared text installed on the device (standin.PartnerApps)
 *   -Ddevice=sims   the device's part before the start (standin.Device.step: two SIMs with a phone
 *                   account each and an SMS inbox); steps "device:accessibility", "device:ussd=text",
 *                   "device:sms1=from:text" (also kept in the inbox) play it later, and the step
 *                   "launch" starts the app again
 */
public class Start {
    /**
     * These names are only checked for presence in start(); the activity actually launched is
     * whichever one resolves for MAIN/LAUNCHER.
     */
    static final String APP = "in.sydavel.android.MyApplication";
    static final String LAUNCHER = "in.sydavel.android.ui.SplashActivity";

    @Test
    public void start() {
        // Loading without initialization keeps static initializers from running. If either class
        // can't be found, a note is printed and the test returns and passes instead of failing.
        for (String name : new String[] {APP, LAUNCHER}) {
            try {
                Class.forName(name, false, Start.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println("The app can't start yet: " + name
                        + " is not in the build (README lists what it waits for).");
                return;
            }
        }
        // Running App as a nested JUnit run means the Robolectric runner starts only after the
        // check above. Each failure's trace is printed before one AssertionError reports the whole
        // run.
        Result result = JUnitCore.runClasses(App.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        if (!result.wasSuccessful()) throw new AssertionError("the start failed");
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class App {
        /**
         * The head is the activity on screen. launch() pushes, and follow() pops once an activity
         * is finishing.
         */
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        /** The home screen's widget, once an APPWIDGET_UPDATE intent placed one. */
        private View widget;
        /**
         * Numbers the screenshots. It is incremented before use, so the first one is 1.
         */
        private int screen;
        /**
         * Kept so the "launch" step can start a copy of the same intent again.
         */
        private Intent mainIntent;

        /**
         * Runs once before run(), so Servers already answer when the Application starts.
         */
        @org.junit.BeforeClass
        public static void servers() throws Exception {
            Servers.start();
        }

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // Grants every permission the manifest requests. requestedPermissions() turns a null
            // list into an empty one.
            shadowOf(app).grantPermissions(requestedPermissions(app));
            String partners = System.getProperty("partners", "");
            // Both properties go through the same install call, and an empty property skips it.
            if (!partners.isEmpty()) standin.PartnerApps.install(app, partners.split(","));
            String share = System.getProperty("share", "");
            if (!share.isEmpty()) standin.PartnerApps.install(app, share.split(","));
            // the device is a phone, as the app's users have (a SIM card's codes and widget ask for telephony)
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // The first match is used. If the manifest declares no launcher, get(0) throws.
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
            ResolveInfo launcher = launchers.get(0);
            main.setComponent(new ComponentName(app, launcher.activityInfo.name));
            // Device steps run before the first launch, so the first screen already sees the SIMs
            // and the inbox. An empty property splits to one blank entry, which is skipped.
            for (String action : System.getProperty("device", "").split(",")) {
                if (!action.trim().isEmpty()) standin.Device.step(action.trim());
            }
            // Saved before launch() because a "launch" step may come later.
            mainIntent = main;
            launch(main);

            String steps = System.getProperty("steps", "");
            Deque<String> uris = new ArrayDeque<>();
            // URIs are split on runs of spaces. An unset property yields a single empty string,
            // which is dropped.
            for (String uri : System.getProperty("intent", "").trim().split(" +")) {
                if (!uri.isEmpty()) uris.add(uri);
            }
            // Each "intent" step takes the next queued URI. With the queue empty, the bare word
            // goes to step(), which has no such branch and throws "unknown step intent". Any URIs
            // left after the steps are delivered at the end.
            for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
                if (step.trim().equals("intent") && !uris.isEmpty()) {
                    deliver(parse(uris.poll()), app);
                } else {
                    // %2C is restored only after the split on commas, so "type:name=a%2Cb" types
                    // "a,b".
                    step(step.trim().replace("%2C", ",")); // a comma inside a value, as README writes it
                }
            }
            while (!uris.isEmpty()) deliver(parse(uris.poll()), app);
        }

        /**
         * Only a URI starting with "intent:" is parsed with URI_INTENT_SCHEME. Every other form is
         * parsed with flags 0.
         */
        private static Intent parse(String uri) throws java.net.URISyntaxException {
            return Intent.parseUri(uri, uri.startsWith("intent:") ? Intent.URI_INTENT_SCHEME : 0);
        }

        /**
         * requestedPermissions is null when the manifest requests none, and callers get an empty
         * array instead.
         */
        private String[] requestedPermissions(Application app) throws Exception {
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return permissions == null ? new String[0] : permissions;
        }

        /**
         * Resolution order is activity, then service, then widget placement, then broadcast.
         * Setting the package limits each lookup to the app's own components.
         */
        private void deliver(Intent intent, Application app) {
            intent.setPackage(app.getPackageName());
            PackageManager pm = app.getPackageManager();
            System.out.println("== intent: " + intent.toUri(0));
            // Implicit activity lookup needs CATEGORY_DEFAULT. Adding it to a copy leaves the
            // original intent unchanged for the other branches.
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(intent).addCategory(Intent.CATEGORY_DEFAULT), 0);
            if (!activities.isEmpty()) {
                intent.setComponent(new ComponentName(app, activities.get(0).activityInfo.name));
                launch(intent);
            } else if (pm.resolveService(intent, 0) != null) {
                // startService only records the request. follow() calls services(), which actually
                // runs it.
                app.startService(intent);
                idle();
                follow();
            } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                    && intent.getComponent() != null && !intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                // An update intent with an explicit provider and no widget ids makes the host
                // place a new widget rather than broadcast an update for no ids.
                placeWidget(intent.getComponent(), app);
            } else {
                // Any other intent becomes a broadcast. idle() lets the receivers run, and
                // follow() picks up whatever they started.
                app.sendBroadcast(intent);
                idle();
                follow();
            }
        }

        /** As a home screen does: places the provider's widget, which delivers its first update. */
        @SuppressWarnings("unchecked")
        private void placeWidget(ComponentName provider, Application app) {
            // Reads the provider's appwidget meta-data XML for its initialLayout, which is 0 when
            // absent. createWidget then inflates the widget and sends it its first update. Any
            // failure, such as a receiver with no meta-data, is printed and leaves the previous
            // widget in place.
            try {
                ActivityInfo info = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
                XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
                // Skips the XML prolog up to the root element, where the provider's attributes
                // are.
                while (xml.next() != XmlResourceParser.START_TAG) { }
                int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
                ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
                int id = host.createWidget((Class<? extends AppWidgetProvider>) Class.forName(provider.getClassName()), layout);
                idle();
                // Kept so later click steps can also find views inside the widget.
                widget = host.getViewFor(id);
                System.out.println("== widget " + id + " of " + provider.getClassName());
                List<String> lines = new ArrayList<>();
                dump(widget, 1, lines);
                for (String line : lines) System.out.println(line);
            } catch (Exception e) {
                System.out.println("== can't place a widget of " + provider.getClassName() + ": " + e);
            }
        }

        /**
         * Each branch acts on the activity on top and then falls through to idle() and follow().
         * The "launch" and "intent:" branches return early because launch() and deliver() already
         * idle and follow.
         */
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
                // The limit of 2 lets the text itself contain '='; "type:note=a=b" types "a=b". A
                // step with no '=' throws when idText[1] is read.
                String[] idText = step.substring(5).split("=", 2);
                TextView view = top.findViewById(id(top, idText[0]));
                view.setText(idText[1]);
            } else if (step.startsWith("sms:")) {
                // the SMS Retriever, which holds the permission its broadcast is sent under, hands the last
                // sign-in SMS sent to this number to the app
                shadowOf(top.getApplication()).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
                // substring(4) is the number after "sms:", and the extra carries the last SMS that
                // Servers recorded for it.
                top.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                        .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE",
                                standin.api.AuthRoutes.lastSmsTo(step.substring(4))));
            } else if (step.startsWith("click:")) {
                // The view is looked up with '#n' through nth() on the decor view, otherwise with
                // findViewById. The search goes to the top activity, then the showing dialog, then
                // the widget.
                String[] idNth = step.substring(6).split("#");
                int id = id(top, idNth[0]);
                View view = idNth.length > 1 ? nth(top.getWindow().getDecorView(), id,
                        new int[] {Integer.parseInt(idNth[1])}) : top.findViewById(id);
                if (view == null && dialog() != null) view = idNth.length > 1 ? nth(dialog().getWindow().getDecorView(), id,
                        new int[] {Integer.parseInt(idNth[1])}) : dialog().findViewById(id);
                if (view == null && widget != null) view = widget.findViewById(id);
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                // A visible item with this id in a showing popup menu wins over any view found.
                MenuItem item = popup != null && shadowOf(popup).isShowing() ? popup.getMenu().findItem(id) : null;
                if (item != null && item.isVisible()) {
                    // The popup is dismissed before its listener runs, as a tap would close it
                    // first.
                    popup.dismiss();
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                } else if (view != null) {
                    // performClick returns false when the view has no click listener. itemClick()
                    // then clicks the list row that holds it.
                    if (!view.performClick()) itemClick(view);
                } else {
                    // With neither a view nor a popup item, the id is tried as an options-menu
                    // item.
                    shadowOf(top).clickMenuItem(id);
                }
            } else if (step.startsWith("row:") || step.startsWith("swipe:")) {
                // indexOf(':') serves both prefixes. n is a child index, so it counts from the
                // first row currently laid out, not from the adapter's start.
                String[] idRow = step.substring(step.indexOf(':') + 1).split("=", 2);
                android.widget.ListView list = top.findViewById(id(top, idRow[0]));
                View row = list.getChildAt(Integer.parseInt(idRow[1]));
                if (step.startsWith("row:")) {
                    list.performItemClick(row, Integer.parseInt(idRow[1]), 0);
                } else {
                    // a finger drawn across the row, as the list hands it to its touch listener
                    View.OnTouchListener touch = shadowOf(list).getOnTouchListener();
                    // The swipe runs along the row's vertical middle. For a row with top 100 and
                    // height 60, y is 130. x goes from the row's left plus 10 to plus 70, then to
                    // 5 px short of the list's right edge.
                    float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
                    long t = android.os.SystemClock.uptimeMillis();
                    // 0, 2, 2 and 1 are MotionEvent's DOWN, MOVE, MOVE and UP. The events are
                    // stamped 50 ms apart, from t to t+150.
                    int[] actions = {0, 2, 2, 1};
                    float[] xs = {row.getLeft() + 10, row.getLeft() + 70, w - 5, w - 5};
                    for (int i = 0; i < 4; i++) {
                        touch.onTouch(list, android.view.MotionEvent.obtain(t, t + 50 * i, actions[i], xs[i], y, 0));
                    }
                    // Advances the main looper by 2 s in all, so delayed work the touch listener
                    // posted gets to run.
                    for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                }
            } else if (step.startsWith("dialog:")) {
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                // The button name is looked up by reflection on android.R.id, so "dialog:button1"
                // clicks android.R.id.button1. An unknown name throws NoSuchFieldException.
                dialog.findViewById(android.R.id.class.getField(step.substring(7)).getInt(null)).performClick();
            } else if (step.startsWith("intent:")) {
                // deliver() already idles and follows, so the common tail is skipped.
                deliver(Intent.parseUri(step.substring(7), Intent.URI_INTENT_SCHEME), RuntimeEnvironment.getApplication());
                return;
            } else if (step.startsWith("notification:")) {
                // Each posted notification is listed. Every one whose title starts with the given
                // text is tapped, so several can fire.
                for (android.app.Notification n : shadowOf((android.app.NotificationManager) top
                        .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    // String.valueOf turns a missing title into "null", which still gets matched
                    // against the prefix.
                    String title = String.valueOf(n.extras.getCharSequence("android.title"));
                    System.out.println("== notification \"" + title + "\"");
                    if (title.startsWith(step.substring(13))) {
                        System.out.println("== tap it");
                        // The PendingIntent only records the start. follow() at the end of the
                        // step launches what it started.
                        n.contentIntent.send();
                    }
                }
            } else if (step.equals("page")) {
                // Prints whether SurveyPage.load() found a survey.
                System.out.println("== survey page: " + (standin.survey.SurveyPage.load() ? "a survey" : "no survey"));
            } else if (step.startsWith("page:")) {
                // Option ids are separated by '/', because ',' already separates steps.
                standin.survey.SurveyPage.answer(step.substring(5).split("/"));
            } else if (step.startsWith("text:")) {
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                // A showing dialog is searched before the activity behind it.
                View view = dialog != null && dialog.isShowing()
                        ? shown(dialog.getWindow().getDecorView(), step.substring(5)) : null;
                if (view == null) view = shown(top.getWindow().getDecorView(), step.substring(5));
                if (view == null) throw new IllegalArgumentException("nothing shows " + step.substring(5));
                // Walks up from the matched view. A child of an AdapterView is clicked as a list
                // item. Otherwise the first clickable ancestor is clicked, or the root once its
                // parent is no longer a View.
                for (View child = view; ; child = (View) child.getParent()) {
                    if (child.getParent() instanceof android.widget.AdapterView) {
                        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) child.getParent();
                        int position = list.getPositionForView(child);
                        list.performItemClick(child, position, list.getItemIdAtPosition(position));
                        break;
                    } else if (child.isClickable() || !(child.getParent() instanceof View)) {
                        child.performClick();
                        break;
                    }
                }
            } else {
                // An unknown step throws and ends the run, so later steps never run.
                throw new IllegalArgumentException("unknown step " + step);
            }
            idle();
            follow();
        }

        /** Clicks the item of the AdapterView (a plan list) that holds view, as a tap on it would. */
        private void itemClick(View view) {
            // The walk stops at the root. A view with no AdapterView ancestor gets no click at
            // all.
            for (View item = view; item.getParent() instanceof View; item = (View) item.getParent()) {
                if (item.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) item.getParent();
                    int position = list.getPositionForView(item);
                    list.performItemClick(item, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
        }

        /** The dialog showing over the screen, or null. */
        private android.app.Dialog dialog() {
            // Only the latest dialog is considered. An older dialog still showing under a
            // dismissed one is not returned.
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        }

        /** The n-th (from 0) view with this id, depth first, or null. */
        private View nth(View view, int id, int[] n) {
            // n is a one-element array, so the countdown is shared through the recursion and drops
            // only on matches. With n {1}, the first match compares 1 and moves on, and the second
            // compares 0 and is returned.
            if (view.getId() == id && n[0]-- == 0) return view;
            if (!(view instanceof ViewGroup)) return null;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = nth(((ViewGroup) view).getChildAt(i), id, n);
                if (found != null) return found;
            }
            return null;
        }

        /** The first visible view whose text is the given text. */
        private View shown(View view, String text) {
            // An invisible view hides its whole subtree. Only a TextView whose full text equals
            // the given text matches.
            if (view.getVisibility() != View.VISIBLE) return null;
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = shown(((ViewGroup) view).getChildAt(i), text);
                    if (found != null) return found;
                }
            }
            return null;
        }

        private int id(Activity activity, String name) {
            // The "android:" prefix is 8 characters long. getIdentifier returns 0 for an unknown
            // name, which is turned into an error here.
            int id = name.startsWith("android:") // a framework id, such as a dialog's android:button1
                    ? activity.getResources().getIdentifier(name.substring(8), "id", "android")
                    : activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            if (id == 0) throw new IllegalArgumentException("no id named " + name);
            return id;
        }

        private Activity top() {
            // Throws on an empty stack, so steps need an activity still open.
            return stack.peek().get();
        }

        /**
         * Mirrors Android's order. The covered activity is paused, then setup() creates, starts
         * and resumes the new one. The covered one is stopped and destroyed only if it finished
         * meanwhile, as a splash screen that calls finish() does.
         */
        private void launch(Intent intent) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                        intent.getComponent().getClassName());
                System.out.println("== start " + type.getName() + " " + intent.toUri(0));
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
                ActivityController<? extends Activity> covered = stack.peek();
                if (covered != null) covered.pause(); // covered by the new one
                stack.push(controller);
                controller.setup();
                if (covered != null && covered.get().isFinishing()) covered.stop().destroy(); // gone, as on a phone
            } catch (ClassNotFoundException e) {
                System.out.println("== can't start " + intent.getComponent().getClassName()
                        + ": not in the build");
                // Returns before idle() and follow(), so the stack and the screen stay as they
                // were.
                return;
            }
            idle();
            follow();
        }

        /** Runs the services the app started, as Android would. */
        private void services() {
            Application app = RuntimeEnvironment.getApplication();
            // Drains the started-service queue. Services started by one service are picked up on a
            // later pass. Each is created and sent onStartCommand with flags 0 and startId 1. A
            // failure is printed and the loop goes on.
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
                // Idles after each service, so its posted and background work can run before the
                // next one starts.
                idle();
            }
        }

        /** Follows activities started by the top one, returns results of finished ones, shows the top. */
        private void follow() {
            // Services run first, because they may start activities. Starts recorded on the
            // application, such as those from services or receivers, are checked before the top
            // activity's own.
            services();
            while (!stack.isEmpty()) {
                Activity top = top();
                ShadowActivity shadow = shadowOf(top);
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) next = shadow.getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(top.getPackageName())) {
                    // launch() calls follow() itself, so this call returns at once.
                    launch(next);
                    return;
                } else if (next != null) {
                    System.out.println("== intent for another app: " + next.toUri(0)
                            + (next.getExtras() != null ? " extras " + next.getExtras() : ""));
                    // Another app's activity is only printed. The top is paused and resumed as if
                    // the user came back, and the loop drains further starts.
                    if (!top.isFinishing()) stack.peek().pause().resume(); // that app opens; the user comes back
                    continue;
                }
                if (top.isFinishing()) {
                    // A finishing activity is popped and its result code printed. The one below
                    // then gets the result, if it asked for one.
                    ActivityController<? extends Activity> done = stack.pop();
                    System.out.println("== finished " + top.getClass().getName()
                            + " result " + shadow.getResultCode());
                    if (!stack.isEmpty()) {
                        ShadowActivity parent = shadowOf(top());
                        Intent forResult = done.getIntent();
                        try {
                            // receiveResult matches the finished activity's intent against starts
                            // recorded as for-result. A start that wasn't made for a result throws
                            // the NullPointerException caught below.
                            parent.receiveResult(forResult, shadow.getResultCode(), shadow.getResultIntent());
                        } catch (NullPointerException notForResult) {
                            // started with startActivity, or delivered by the host: no result goes back
                        }
                        // The uncovered activity is resumed unless it is finishing too, in which
                        // case the next pass of the loop pops it.
                        if (!top().isFinishing()) stack.peek().resume(); // back on top, as on a device
                        idle();
                    }
                    // Tears the popped activity down unless it is already destroyed.
                    if (!top.isDestroyed()) done.pause().stop().destroy();
                    continue;
                }
                show(top);
                return;
            }
            // Reached once every activity has finished.
            System.out.println("== no activity left");
        }

        /** Lets time pass on the main looper while the app's background work and the servers answer. */
        private void idle() {
            Application app = RuntimeEnvironment.getApplication();
            // Runs at least 10 rounds and at most 30, each advancing the looper 100 ms and
            // sleeping 100 ms of real time for threads and Servers. From round 10 on, it stops as
            // soon as an activity start is pending.
            for (int i = 0; i < 30 && (i < 10 || shadowOf(app).peekNextStartedActivity() == null); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Runs whatever is still ready on the looper after the rounds.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /**
         * Prints the tree of visible views, including the showing dialog's. The latest toast is
         * printed and then reset, so each toast appears once.
         */
        private void show(Activity activity) {
            View root = activity.getWindow().getDecorView();
            System.out.println("== screen " + activity.getClass().getName()
                    + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : ""));
            List<String> lines = new ArrayList<>();
            dump(root, 1, lines);
            if (dialog() != null) dump(dialog().getWindow().getDecorView(), 1, lines);
            for (String line : lines) System.out.println(line);
            if (org.robolectric.shadows.ShadowToast.shownToastCount() > 0) {
                System.out.println("  last toast \"" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\"");
                org.robolectric.shadows.ShadowToast.reset();
            }
            File dir = new File("target/start");
            // Names are numbered in order, so a first screen from SplashActivity gives
            // "1-SplashActivity.png".
            File png = new File(dir, (++screen) + "-" + activity.getClass().getSimpleName() + ".png");
            try {
                dir.mkdirs();
                // A decor view not yet measured reports 0, so 480 by 800 is used instead.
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

        /**
         * Skips invisible views along with their subtrees, and indents two spaces per level. An id
         * with no resource entry name is printed as its number. A TextView also shows its text,
         * when not empty, and its error.
         */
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
            if (view instanceof TextView && ((TextView) view).getError() != null) {
                line.append(" error \"").append(((TextView) view).getError()).append('"');
            }
            lines.add(line.toString());
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), depth + 1, lines);
            }
        }
    }
}
