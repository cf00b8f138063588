/*
 * Tests the About screen: it shows the app version, each button handler starts the expected
 * intent, and sharing through the custom chooser gives the chosen app a text, a link and a content
 * stream. The package manager shadow controls whether a mail app resolves. The app helper builds
 * the minimal ResolveInfo needed to register one.
 */
package in.sydavel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.TextView;

import in.sydavel.android.AppConstants;
import in.sydavel.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestCase;
import standin.PartnerApps;

/** About: the version, and each button's intent. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends AppTestCase {

    @Test
    public void showsTheVersionAndEachButtonStartsItsIntent() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.appVersionName)).getText().toString()
                .contains(AppConstants.getAppVersionName(about)));

        // no mail app: nothing is started; with one, the support mail opens
        ((AboutActivity) about).onClickEmail(null);
        // With no activity resolving the mailto intent, nothing is started. After one is
        // registered, the same call starts a view with the mailto scheme.
        assertNull(shadowOf(about).getNextStartedActivity());
        Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.getSupportMailtoLink(about)));
        // Registers a resolver for exactly the intent the screen builds from the support mailto
        // link.
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(mail, app("com.example.mail"));
        ((AboutActivity) about).onClickEmail(null);
        assertEquals("mailto", shadowOf(about).getNextStartedActivity().getData().getScheme());

        ((AboutActivity) about).onClickShare(null);
        // Sharing goes through CustomChooserActivity rather than a system chooser.
        assertEquals(CustomChooserActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        ((AboutActivity) about).onClickTos(null);
        // The terms and privacy buttons each start a screen whose URL extra contains the matching
        // page name.
        assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra("in.sydavel.bundle.url").contains("terms_of_use"));
        ((AboutActivity) about).onClickPrivacy(null);
        assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra("in.sydavel.bundle.url").contains("privacy_policy"));
    }

    @Test
    public void sharingTheAppHandsTheChosenAppTheTextLinkAndCard() {
        // Installs a partner app so the chooser grid has an entry at position 0 to click.
        PartnerApps.install(RuntimeEnvironment.getApplication(), "whatsapp");
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.share_button).performClick();
        Activity chooser = Robolectric.buildActivity(CustomChooserActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        ((AdapterView<?>) chooser.findViewById(R.id.gridView)).performItemClick(null, 0, 0);

        // The clicked entry starts an intent aimed at the installed partner app's package, with
        // the share text, the store link and a stream whose URI authority is "sydavel".
        Intent sent = shadowOf(chooser).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        assertEquals("Check out the Plandeck app\nhttps://play.google.com/store/apps/details?id=in.sydavel.android",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("sydavel", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    /**
     * Builds a ResolveInfo with only a package and an activity name derived from it, which is
     * enough to register a resolver.
     */
    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }
}
