/*
 * Builds the change-service screen in two steps: the SIM rows are set up first through
 * ChangeServiceSimUiUtil, then the Firebase part is chosen by the current auth status. A signed-in
 * user gets the empty layout plus ChangeServiceFirebaseUtil's work, and anyone else gets the login
 * layout with a sign-in button.
 */
package in.sydavel.android.ui.changeservice;

import android.content.Intent;
import android.view.View;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.AuthStatusEnum;
import in.sydavel.android.ui.OtpSignUpActivity;
import in.sydavel.android.util.FirebaseManager;

public class ChangeServiceUiUtil {
    public static void setupUi(final ChangeServiceActivity activity) {
        //Sim card related stuff
        ChangeServiceSimUiUtil.setupSimUi(activity);

        //Firebase auth related stuff
        activity.findViewById(R.id.recyclerView).setVisibility(View.GONE);
        // All three layouts are hidden first, so the auth branch below alone decides what shows;
        // nothing in this method makes recyclerView visible.
        activity.findViewById(R.id.emptyLayout).setVisibility(View.GONE);
        activity.findViewById(R.id.loginLayout).setVisibility(View.GONE);

        if (FirebaseManager.getInstance().getAuthStatus() == AuthStatusEnum.AUTH) {
            //User is logged in to firebase
            activity.findViewById(R.id.emptyLayout).setVisibility(View.VISIBLE);
            // The empty layout is made visible before the Firebase work starts.
            ChangeServiceFirebaseUtil.doFirebaseStuff(activity);
        } else {
            //User is not logged in to firebase
            //Display the login layout
            activity.findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MyApplication) activity.getApplicationContext()).trackEvent("Login", "Attempt", "FromChangeOperatorService", null);
                    Intent intent = new Intent(activity, OtpSignUpActivity.class);
                    intent.putExtra("in.sydavel.extras.signupAutoProceed", true);
                    // The sign-in result comes back to the activity's result callback under
                    // request code 4.
                    activity.startActivityForResult(intent, 4);
                }
            });
        }
    }
}
