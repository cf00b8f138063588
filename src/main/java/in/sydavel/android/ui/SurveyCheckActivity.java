/*
 * Starts loading the survey through a presenter bound to this activity, unless it is already
 * loaded, then finishes on its first resume without ever setting a layout.
 */
package in.sydavel.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import in.sydavel.android.survey.SurveyManager;
import in.sydavel.android.survey.SurveyPresenter;

public class SurveyCheckActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurveyPresenter presenter = new SurveyPresenter(this);
        SurveyManager surveyManager = SurveyManager.getInstance(this);
        if(surveyManager.isLoaded() == false) {
            surveyManager.load(presenter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
