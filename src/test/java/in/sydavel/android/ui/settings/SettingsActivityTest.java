package in.sydavel.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;

import in.sydavel.android.R;
import in.sydavel.android.util.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppTestCase;

/**
 * A Robolectric test of the settings screen. Tapping the survey-notification row flips its switch
 * and stores the new value, and tapping the SIM setup row opens SimSettingsActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestCase {

    @Test
    public void rowsFlipTheirPreferencesAndOpenSimSettings() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat survey = settings.findViewById(R.id.notifySurveySwitch);
        // The survey switch starts checked.
        assertTrue(survey.isChecked());

        // The test clicks the whole row, not the switch itself.
        settings.findViewById(R.id.notifySurveyLayout).performClick();

        assertFalse(survey.isChecked());
        // The key pusoi now reads false. The default of true would be returned only if the key
        // were missing.
        assertFalse(SharedPref.read(settings, "pusoi", true));

        settings.findViewById(R.id.simSetupLayout).performClick();
        assertEquals(SimSettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
