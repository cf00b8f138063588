/*
 * Shows one list of AccessInfo items for a single type, taken from AccessInfoActivity, with
 * AccessInfoListAdapter served through FacebookAdsAdapter. The type comes from the arguments or
 * saved state in onCreate and is saved again in onSaveInstanceState. Ads are applied immediately
 * if a sticky AdmobAdsLoadedEvent exists or the application reports them loaded; otherwise this
 * fragment waits as a FacebookAdsStatusListener or for the EventBus event. syncWidgetStatus reads
 * the user's "widgets" node once and flags matching items, and without a signed-in user it waits
 * on an auth-state listener. onPause detaches listeners and sets listenersPaused, so onResume
 * reattaches only what is still pending.
 */
package in.sydavel.android.ui.accessinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.NativeAdsManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.ads.AdAnalyticsListener;
import in.sydavel.android.ads.AdConfig;
import in.sydavel.android.data.model.AccessInfo;
import in.sydavel.android.data.model.USSDWidgetFavorites;
import in.sydavel.android.facebook.FacebookAdsAdapter;
import in.sydavel.android.facebook.FacebookAdsStatusListener;
import in.sydavel.android.ui.SuggestAccessInfoActivity;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.SharedPref;
import in.sydavel.android.util.eventBusEvents.AdmobAdsLoadedEvent;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccessInfoListFragment extends ListFragment implements FacebookAdsStatusListener {
    private static final String LOG_TAG = "AccessInfoListFragment";
    private static final boolean DEBUG = false;

    private String accessInfoType;

    AccessInfoListAdapter adapter;
    List<AccessInfo> accessInfos;
    private FirebaseAuth.AuthStateListener firebaseAuthStateListener;
    private FacebookAdsStatusListener facebookAdsStatusListener;
    private FacebookAdsAdapter facebookAdsAdapter;
    /**
     * True while the widget sync waits for a signed-in user; the auth listener clears it when it
     * runs the sync.
     */
    private boolean widgetSyncPending;
    /**
     * Set in onPause so onResume knows to reattach listeners. It is false on the first resume,
     * when onActivityCreated has already attached them.
     */
    private boolean listenersPaused;

    public AccessInfoListFragment() {
    }

    public static AccessInfoListFragment newInstance(String accessInfoType) {
        AccessInfoListFragment accessInfoListFragment = new AccessInfoListFragment();
        Bundle args = new Bundle();
        // Same key that onCreate and onSaveInstanceState use.
        args.putString("in.sydavel.bundle.accessInfoType", accessInfoType);
        accessInfoListFragment.setArguments(args);
        return accessInfoListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved state is used instead of the arguments; both carry the type
        // under the same key.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        accessInfoType = args.getString("in.sydavel.bundle.accessInfoType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.access_info_list, container, false);
        TextView suggestText = (TextView) rootView.findViewById(R.id.suggestText);
        // accessInfoType must be non-null here, since it comes from the arguments or saved state.
        if (accessInfoType.equals(AccessInfo.TYPE_SELF_CARE)) {
            suggestText.setText(R.string.suggest_new_code);
        } else {
            suggestText.setText(R.string.suggest_new_number);
        }
        suggestText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AccessInfoListFragment.this.getActivity().getApplicationContext(), SuggestAccessInfoActivity.class);
                i.putExtra("in.sydavel.bundle.accessInfoType", accessInfoType);
                startActivity(i);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PrefsHelper.isWidgetEnabled(getContext());
        SharedPref.read(getContext(), "bwic", false);

        // The fragment is passed so the adapter can start sign-up with request code 4 from it.
        adapter = new AccessInfoListAdapter(getActivity(), 0, this);
        accessInfos = ((AccessInfoActivity) getActivity()).getAccessInfo(accessInfoType);
        // A null list leaves the adapter empty, and syncWidgetStatus then marks nothing.
        if (accessInfos != null) {
            adapter.addAll(accessInfos);
        }
        NativeAdsManager facebookAdsManager = ((MyApplication) getActivity().getApplication()).getFacebookNativeAdsManager();
        AdAnalyticsListener adAnalyticsListener = new AdAnalyticsListener(getActivity(),
                PrefsHelper.getService(getActivity()),
                PrefsHelper.getCircle(getActivity()),
                accessInfoType, "FAN");
        facebookAdsAdapter = new FacebookAdsAdapter(getActivity(), adapter, facebookAdsManager, adAnalyticsListener);

        // A sticky event stays available after posting, so ads loaded before this fragment existed
        // are still seen. A non-null facebookAdsStatusListener means the fragment is still
        // waiting; onPause and onResume check it.
        AdmobAdsLoadedEvent admobAdsLoadedEvent = EventBus.getDefault().getStickyEvent(AdmobAdsLoadedEvent.class);
        if (admobAdsLoadedEvent != null) {
            facebookAdsStatusListener = null;
            setAds();
        } else if (((MyApplication) getContext().getApplicationContext()).isAdLoaded()) {
            facebookAdsStatusListener = null;
            setAds();
        } else {
            facebookAdsStatusListener = this;
            ((MyApplication) getActivity().getApplication()).addFacebookAdsStatusListener(facebookAdsStatusListener);
        }

        // The list shows facebookAdsAdapter, which wraps adapter.
        setListAdapter(facebookAdsAdapter);

        //make widget calls
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // Sync now if a user is signed in; otherwise defer until the auth listener reports one.
        if (firebaseAuth.getCurrentUser() != null) {
            syncWidgetStatus();
        } else {
            widgetSyncPending = true;
            addFirebaseAuthStateListener();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4 matches the request code that AccessInfoListAdapter uses when starting sign-up.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            ((MyApplication) getContext().getApplicationContext()).trackEvent("Login", "Success", "FromAccessInfo", null);
            Toast.makeText(getActivity(), getString(R.string.sign_in_successful), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAdsLoaded() {
        // Rows are redrawn after setAds so newly set ads appear.
        setAds();
        facebookAdsAdapter.notifyDataSetChanged();
    }

    private void setAds() {
        // A null config leaves the ads unset.
        List<AdConfig> adConfigs = ((AccessInfoActivity) getActivity()).getAdConfig(accessInfoType);
        if (adConfigs != null) {
            facebookAdsAdapter.setAds(adConfigs);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(AdmobAdsLoadedEvent event) {
        // Being sticky, the event can be delivered as soon as register() runs; the guard skips it
        // if facebookAdsAdapter is not built yet.
        if (event == null || facebookAdsAdapter == null) {
            return;
        }

        onAdsLoaded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows so changes made while paused, such as widget flags, are shown.
        if (facebookAdsAdapter != null) {
            facebookAdsAdapter.notifyDataSetChanged();
        }
        // Runs only on resumes that follow an onPause.
        if (listenersPaused) {
            listenersPaused = false;
            // If ads loaded during the pause, waiting stops and they are applied; otherwise the
            // listener is registered again.
            if (facebookAdsStatusListener != null) {
                if (((MyApplication) getContext().getApplicationContext()).isAdLoaded()) {
                    facebookAdsStatusListener = null;
                    onAdsLoaded();
                } else {
                    ((MyApplication) getActivity().getApplication()).addFacebookAdsStatusListener(facebookAdsStatusListener);
                }
            }
            // The auth listener removed in onPause is added again while the sync is still pending.
            if (widgetSyncPending) {
                addFirebaseAuthStateListener();
            }
        }
        // Registered on each resume and balanced by the unregister in onPause.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This also nulls the field, so addFirebaseAuthStateListener builds a fresh listener
        // later.
        removeFirebaseAuthStateListener();
        if (facebookAdsStatusListener != null) {
            ((MyApplication) getActivity().getApplication()).removeFacebookAdsStatusListener(facebookAdsStatusListener);
        }
        listenersPaused = true;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putString("in.sydavel.bundle.accessInfoType", accessInfoType);
    }

    private void addFirebaseAuthStateListener() {
        // An existing listener is reused rather than created again.
        if (firebaseAuthStateListener == null) {
            firebaseAuthStateListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                    // Firebase calls the listener on registration and on each change. It removes
                    // itself at the first signed-in state, so the sync runs once.
                    if (firebaseAuth.getCurrentUser() != null) {
                        FirebaseAuth.getInstance().removeAuthStateListener(firebaseAuthStateListener);
                        widgetSyncPending = false;
                        syncWidgetStatus();
                    }
                }
            };
        }
        FirebaseAuth.getInstance().addAuthStateListener(firebaseAuthStateListener);
    }

    private void removeFirebaseAuthStateListener() {
        if (firebaseAuthStateListener != null) {
            FirebaseAuth.getInstance().removeAuthStateListener(firebaseAuthStateListener);
            firebaseAuthStateListener = null;
        }
    }

    void syncWidgetStatus() {
        // A single read, so later changes to the node are not reflected by this call.
        FirebaseManager.getInstance().getFirebaseUserRef().child("widgets").addListenerForSingleValueEvent(new ValueEventListener() {
            USSDWidgetFavorites data;

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                    while (iterator.hasNext()) {
                        // Each child is one favorite, matched to an item by id and then by code id
                        // against the first two codes. For example, a favorite with id X and code
                        // C2 on item X with codes [C1, C2] flags the item and code 1.
                        data = iterator.next().getValue(USSDWidgetFavorites.class);
                        if (accessInfos != null) {
                            for (int i = 0; i < accessInfos.size(); i++) {
                                AccessInfo accessInfo = accessInfos.get(i);
                                if (data.getId().equals(accessInfo.getId())) {
                                    accessInfo.setAddedToWidget(true);
                                    if (accessInfo.getAccessCodes().size() > 0 && data.getCodeId().equals(accessInfo.getAccessCodes().get(0).id)) {
                                        accessInfo.getAccessCodes().get(0).setInWidget(true);
                                    }
                                    if (accessInfo.getAccessCodes().size() > 1 && data.getCodeId().equals(accessInfo.getAccessCodes().get(1).id)) {
                                        accessInfo.getAccessCodes().get(1).setInWidget(true);
                                    }
                                }
                            }
                        }
                    }
                    // Notifies the inner adapter so the rows show the new flags; this happens only
                    // when the node exists.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
}
