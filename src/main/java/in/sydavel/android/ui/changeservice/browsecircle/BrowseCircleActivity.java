/*
 * Shows the telecom circles that apply to the service named in the launching intent, bolds the
 * circle saved in preferences, and slides the list in from below. Picking a row is handled by
 * BrowseCircleListViewAdapter, which finishes this activity with a result. Backing out, by the
 * cross button or the system back key, logs a cancel event instead.
 */
package in.sydavel.android.ui.changeservice.browsecircle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class BrowseCircleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse_circle_activity);
        findViewById(R.id.crossImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Falls back to 0 when the launcher supplies no service image resource.
        final int serviceResource = getIntent().getIntExtra("in.reff.extras.serviceResource",0);

        ((ImageView) findViewById(R.id.imageView)).setImageResource(serviceResource);

        // Circles are added in enum declaration order, minus those the service's rules below
        // exclude.
        final List<CircleEnum> circleEnumList = new ArrayList<>();

        {
            for (int i = 0; i < CircleEnum.values().length; i++) {
                CircleEnum circleEnum = CircleEnum.values()[i];
                //Some services are only available in certain circles, so show those
                switch (ServiceEnum.valueOf(this.getIntent().getStringExtra("in.sydavel.android.extras.service"))) {
                    // MTNL lists only Delhi and Mumbai.
                    case MTNL:
                        switch (circleEnum) {
                            case Delhi:
                            case Mumbai:
                                circleEnumList.add(circleEnum);
                                break;
                            default:
                                break;
                        }
                        break;
                    // For BSNL every circle except Delhi, Mumbai and the combined NorthEast is
                    // listed, so NorthEast1 and NorthEast2 show as separate rows.
                    case BSNL:
                        switch (circleEnum) {
                            case Delhi:
                            case Mumbai:
                            case NorthEast:
                                break;
                            default:
                                circleEnumList.add(circleEnum);
                                break;
                        }
                        break;
                    // These three services keep the combined NorthEast circle but drop Chennai and
                    // both split north-east circles.
                    case Docomo:
                    case Idea:
                    case Indicom:
                        //Chennai circle for these services doesn't exist
                        //They use the rates for Tamil Nadu
                        switch (circleEnum) {
                            case Chennai:
                            case NorthEast2:
                            case NorthEast1:
                                break;
                            default:
                                circleEnumList.add(circleEnum);
                                break;
                        }
                        break;
                    // Every other service lists all circles except NorthEast1 and NorthEast2, so
                    // Chennai and the combined NorthEast remain.
                    default:
                        switch (circleEnum) {
                            case NorthEast1:
                            case NorthEast2:
                                break;
                            default:
                                circleEnumList.add(circleEnum);
                                break;
                        }
                        break;
                }
            }
        }

        // Gives -1 when the saved circle is absent or filtered out for this service, e.g. a saved
        // Kolkata circle under MTNL; the adapter then bolds no row.
        int highLightPosition = circleEnumList.indexOf(PrefsHelper.getCircle(this));
        ((ListView) findViewById(R.id.listView)).setAdapter(new BrowseCircleListViewAdapter(this, circleEnumList, highLightPosition));

        // The list scrolls to the saved circle only when that circle is present in it.
        if (highLightPosition != -1) {
            ((ListView) findViewById(R.id.listView)).setSelection(highLightPosition);
        }

        // A zero-duration animation first moves the list one screen height down and makes it
        // transparent; its end callback then starts the 500 ms slide up and fade in.
        findViewById(R.id.listView).animate().translationY(getResources().getDisplayMetrics().heightPixels).alpha(0f).setDuration(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // The listener is cleared before the second animation because the view's animator
                // keeps it, and otherwise the end of this animation would start the same slide
                // again.
                findViewById(R.id.listView).animate().setListener(null).translationY(0).alpha(1f).setDuration(500);
            }
        });
    }

    @Override
    public void onBackPressed() {
        ((MyApplication)getApplicationContext()).trackEvent("Feature","ChangeService","CircleCancel",null);
        findViewById(R.id.listView).setVisibility(View.GONE);
        super.onBackPressed();
    }
}
