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
import android.widget.TextView;

import in.sydavel.android.AppConstants;
import in.sydavel.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppTestCase;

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
        assertNull(shadowOf(about).getNextStartedActivity());
        Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.getSupportMailtoLink(about)));
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(mail, app("com.example.mail"));
        ((AboutActivity) about).onClickEmail(null);
        assertEquals("mailto", shadowOf(about).getNextStartedActivity().getData().getScheme());

        ((AboutActivity) about).onClickShare(null);
        assertEquals(CustomChooserActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        ((AboutActivity) about).onClickTos(null);
        assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra("in.sydavel.bundle.url").contains("terms_of_use"));
        ((AboutActivity) about).onClickPrivacy(null);
        assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra("in.sydavel.bundle.url").contains("privacy_policy"));
    }

    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }
}
