/*
 * Lets the user switch the mobile operator and circle, or the DTH provider, with a slide-up panel.
 * A mobile operator tile opens BrowseCircleActivity for a result under request code 3, and a valid
 * pick is passed to ChangeServiceResultIntentUtil.returnResult. A DTH tile saves the provider,
 * opens the plan browser and finishes. The public fields are state shared with the helper classes:
 * ChangeServiceFirebaseUtil fills the listener, observer and adapter, and returnResult reads the
 * SIM pairs. adapterCleanup releases the adapter both on a circle result and in onDestroy, so it
 * must tolerate running twice.
 */
package in.sydavel.android.ui.changeservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.ValueEventListener;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.FrequentServiceCircle;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.ui.BaseActivity;
import in.sydavel.android.ui.changeservice.browsecircle.BrowseCircleActivity;
import in.sydavel.android.ui.dth.browseplan.DthBrowsePlanActivity;
import in.sydavel.android.ui.dth.util.DthServiceEnum;
import in.sydavel.android.util.PrefsHelper;

public class ChangeServiceActivity extends BaseActivity{

    /**
     * Tag for the debug logs written by ChangeServiceFirebaseUtil.
     */
    public static final String LOG_TAG = "ChangeOperatorService";
    /**
     * Gates every Log.d call in ChangeServiceFirebaseUtil; it is not final, so it can be switched
     * at runtime.
     */
    public static boolean DEBUG = false;

    //State Variables
    public ServiceEnum serviceEnumSim1;
    /**
     * The SIM pairs are read by ChangeServiceResultIntentUtil.returnResult. A pick equal to either
     * complete pair is returned without being added to the recents. A null field disables that
     * match for its SIM.
     */
    public CircleEnum circleEnumSim1;
    public ServiceEnum serviceEnumSim2;
    public CircleEnum circleEnumSim2;

    /**
     * The listener, observer and adapter are assigned by ChangeServiceFirebaseUtil.doFirebaseStuff
     * and held here so adapterCleanup can release them.
     */
    public ValueEventListener valueEventListener;
    public RecyclerView.AdapterDataObserver adapterDataObserver;
    public FirebaseRecyclerAdapter<FrequentServiceCircle, RecyclerView.ViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below and before setupUi looks up
        // its views.
        setContentView(R.layout.change_service_activity);

        ((MyApplication) getApplicationContext()).trackEvent("Feature", "ChangeService", "Show", null);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Slides the panel in on entry; animateExit slides it back down.
        Animation slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
        findViewById(R.id.contentLayout).startAnimation(slideUpAnimation);

        ChangeServiceUiUtil.setupUi(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent resultIntent) {
        // 4: sign-in request
        if(requestCode == 4 && resultCode == RESULT_OK){
            ((MyApplication) getApplicationContext()).trackEvent("Login", "Success", "FromChangeOperatorService", null);
            // After a successful sign-in the whole UI is built again so it reflects the signed-in
            // user.
            ChangeServiceUiUtil.setupUi(this);
        }

        // 3: circle browse request
        if (requestCode == 3 && resultCode == RESULT_OK) {
            // The activity is about to exit through returnResult, so the Firebase adapter is
            // released first. onDestroy calls this again later.
            adapterCleanup();

            String operatorPicked = resultIntent.getStringExtra("in.sydavel.android.extras.service");
            String circlePicked = resultIntent.getStringExtra("in.sydavel.android.extras.circle");
            // The picked operator and circle must both be non-blank; otherwise nothing is returned
            // and the panel stays open.
            if (operatorPicked != null && circlePicked != null
                    && operatorPicked.trim().length() > 0 && circlePicked.trim().length() > 0) {
                // valueOf throws IllegalArgumentException for a name that is not a constant, so
                // this round trip only lets through names that exist in both enums.
                ServiceEnum servicePicked = ServiceEnum.valueOf(operatorPicked);
                CircleEnum circlePickedEnum = CircleEnum.valueOf(circlePicked);
                ChangeServiceResultIntentUtil.returnResult(this, servicePicked.name(), circlePickedEnum.name(), true);
            }
        }
    }

    /**
     * Slides the panel down by its own measured height over 100 ms and finishes only when the
     * animation ends. Callers must call setResult before this for the result to be delivered.
     */
    public void animateExit() {
        findViewById(R.id.contentLayout).animate()
                .translationY(findViewById(R.id.contentLayout).getMeasuredHeight())
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finish();
                    }
                });
    }

    /**
     * Each mobile handler passes its tile's logo view as the shared transition element, together
     * with the operator's enum name and logo resource.
     */
    public void onClickViewAirtel(View view) {
        getCircle(view.findViewById(R.id.imageViewAirtel), ServiceEnum.Airtel.name(), R.drawable.logo_airtel_vector);
    }

    public void onClickViewIdea(View view) {
        getCircle(view.findViewById(R.id.imageViewIdea), ServiceEnum.Idea.name(), R.drawable.logo_idea_vector);
    }

    public void onClickViewVodafone(View view) {
        getCircle(view.findViewById(R.id.imageViewVodafone), ServiceEnum.Vodafone.name(), R.drawable.logo_vodafone);
    }

    public void onClickViewBsnl(View view) {
        getCircle(view.findViewById(R.id.imageViewBsnl), ServiceEnum.BSNL.name(), R.drawable.logo_bsnl_vector);
    }

    public void onClickViewJio(View view) {
        getCircle(view.findViewById(R.id.imageViewJio), ServiceEnum.Jio.name(), R.drawable.logo_jio);
    }

    public void onClickViewMtnl(View view) {
        getCircle(view.findViewById(R.id.imageViewMtnl), ServiceEnum.MTNL.name(), R.drawable.logo_mtnl_vector);
    }

    /**
     * The DTH handlers skip circle selection and go straight to onSelect.
     */
    public void onClickViewAirtelDth(View view) {
        onSelect(DthServiceEnum.AirtelDigitalTv);
    }

    public void onClickViewDish(View view) {
        onSelect(DthServiceEnum.DishTv);
    }

    public void onClickViewRil(View view) {
        onSelect(DthServiceEnum.RelianceDigitalTv);
    }

    public void onClickViewSun(View view) {
        onSelect(DthServiceEnum.SunDirect);
    }

    public void onClickViewTata(View view) {
        onSelect(DthServiceEnum.TataSky);
    }

    public void onClickViewVideocon(View view) {
        onSelect(DthServiceEnum.VideoconD2H);
    }

    /**
     * Stores the provider, opens the DTH plan browser and finishes without calling setResult, so
     * the caller receives RESULT_CANCELED.
     */
    private void onSelect(DthServiceEnum dthService) {
        PrefsHelper.saveDthPrefs(this, dthService);
        ((MyApplication) getApplicationContext()).trackEvent("Feature", "DTHPlansView", dthService.name(), null);
        startActivity(new Intent(this, DthBrowsePlanActivity.class));
        finish();
    }

    /**
     * The reply arrives in onActivityResult under request code 3. The receiver must read the logo
     * resource id under this exact extra key.
     */
    private void getCircle(View view, String operator, int operatorLogoResourceId) {
        ((MyApplication) getApplicationContext()).trackEvent("Feature", "ChangeService", "ServiceSelect", null);
        Intent browseIntent = new Intent(this, BrowseCircleActivity.class);
        browseIntent.putExtra("in.sydavel.android.extras.service", operator);
        browseIntent.putExtra("in.reff.extras.serviceResource", operatorLogoResourceId);
        // Scene-transition options are only built on API 16 and above. The tapped logo is shared
        // under the transition name from resources; older devices start the activity plainly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    view, getResources().getString(R.string.operatorImageViewTransitionName));
            startActivityForResult(browseIntent, 3, options.toBundle());
        }
        else {
            startActivityForResult(browseIntent, 3);
        }
    }

    @Override
    public void onBackPressed() {
        trackExit();
        super.onBackPressed();
    }

    private void trackExit() {
        ((MyApplication) getApplication()).trackEvent("Feature", "ChangeService", "Cancel", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).trackActivityStart(this, "changeServiceCircle");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).trackActivityEnd(this, "changeServiceCircle");
    }

    @Override
    protected void onDestroy() {
        // Releases the adapter before the activity is torn down.
        adapterCleanup();
        super.onDestroy();
    }

    /**
     * Stops the adapter's Firebase listening and unregisters the observer. Unregistering an
     * observer that is no longer registered throws IllegalStateException. For example, a circle
     * result runs this once, then onDestroy runs it again, and the second unregister throws and is
     * ignored.
     */
    private void adapterCleanup() {
        if (adapter != null) {
            adapter.cleanup();
            if (adapterDataObserver != null) {
                try {
                    adapter.unregisterAdapterDataObserver(adapterDataObserver);
                }
                catch (IllegalStateException e){
                    //do nothing
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnCode;
        switch (item.getItemId()) {
            // The up button behaves exactly like back, including the cancel event.
            case android.R.id.home:
                onBackPressed();
                returnCode = true;
                break;
            default:
                returnCode = super.onOptionsItemSelected(item);
                break;
        }
        return returnCode;
    }

}
