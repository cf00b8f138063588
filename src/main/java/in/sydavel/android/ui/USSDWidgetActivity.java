/*
 * Shows the signed-in user's saved USSD favorites from the Firebase "widgets" node in a list, and
 * dials the one that is tapped. onResume checks telephony, migration and sign-in in turn and shows
 * an error for the first check that fails. If all pass, it reads the node once: when it has
 * children it builds the FirebaseRecyclerAdapter and shows the list, otherwise it shows an empty
 * message. Tapping a row goes through dialFavorite, which starts a call or dialer intent, or opens
 * SimSelectionActivity; onActivityResult then saves the chosen SIM to the favorite and places the
 * call. The adapter, its data observer and the firebase reference are shared across lifecycle
 * methods: the observer is unregistered in onPause and the adapter is cleaned up in onDestroy.
 */
package in.sydavel.android.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.AuthStatusEnum;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.USSDWidgetFavorites;
import in.sydavel.android.multisimlib.CompatTelephonyHelper;
import in.sydavel.android.multisimlib.CompatTelephonyManager;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.TelephonyUtil;
import in.sydavel.android.util.npalayoutmanager.NpaLinearLayoutManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class USSDWidgetActivity extends BaseActivity {
    private static final String LOG_TAG = "USSDWidgetActivity";
    private static final boolean DEBUG = false;
    /**
     * Child key that favorites are ordered by and that onActivityResult writes the chosen SIM
     * index to; the values handled here are "0", "1" and "2".
     */
    private static final String USSDWIDGET_CALLING_OPTION = "callingOption";

    private View content;
    private TextView error;
    private View actionManage;
    private RecyclerView recyclerView;

    /**
     * Created in setupAdapter on the first resume that finds favorites, and reused on later
     * resumes because setupAdapter is only called while this is null.
     */
    private FirebaseRecyclerAdapter<USSDWidgetFavorites, USSDWidgetItemViewHolder> firebaseRecyclerAdapter;
    /**
     * Set each time the single read finds children and cleared in onPause, so each registration is
     * paired with an unregister on the next pause.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    private DatabaseReference firebase;

    private CompatTelephonyManager compactTelephonyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ussd_widget);

        compactTelephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(MyApplication.getAppContext());
        content = findViewById(R.id.content);
        error = (TextView) findViewById(R.id.error);
        actionManage = findViewById(R.id.actionManage);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(getApplicationContext()));

        // Tapping the root view closes the activity.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Opens the manage screen and finishes this activity, so going back from the manage screen
        // does not return here.
        findViewById(R.id.actionManage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(USSDWidgetActivity.this, ManageUSSDWidgetFavoriteActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // This root reference is only a placeholder. onResume points firebase at the user's
        // "widgets" node before setupAdapter reads it.
        firebase = FirebaseManager.getInstance().getFirebase();

        // All three views start hidden; onResume decides whether the list or the error becomes
        // visible.
        content.setVisibility(View.GONE);
        error.setVisibility(View.GONE);
        actionManage.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Log this event in analytics
        MyApplication app = (MyApplication) getApplication();
        app.trackActivityStart(this, "ussdWidget");

        // The checks run in order and only the first failing one sets the message; for example, a
        // device without telephony shows the SIM error even when the user is also signed out.
        if (!TelephonyUtil.getInstance(getApplicationContext()).hasTelephony()) {
            // User can't use this widget if their device doesn't have a SIM card so show an error
            error.setText(R.string.ussdwidget_no_sim_card_error_msg);

            showError();
        } else if (FirebaseManager.getInstance().isMigrating()) {
            // User can't use this widget if they're migrating the local data to Firebase
            error.setText(R.string.network_connection_required_for_firebase_migration);

            showError();
        } else if (FirebaseManager.getInstance().getAuthStatus() == AuthStatusEnum.UNAUTH) {
            // Show a different message to users not signed in
            error.setText(R.string.ussdwidget_auth_required_error_msg);

            showError();
        } else {
            // Re-pointed on every resume that passes the checks, before setupAdapter builds its
            // query from it.
            firebase = FirebaseManager.getInstance().getFirebaseUserRef().child("widgets");

            // A single read, not a lasting listener, so the choice between list and empty message
            // is made only when the activity resumes.
            firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.hasChildren()) {
                        if (firebaseRecyclerAdapter == null) {
                            setupAdapter();
                        }

                        // Wait until initial load has completed and only then show manage action if there are children
                        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
                            @Override
                            public void onItemRangeInserted(int positionStart, int itemCount) {
                                super.onItemRangeInserted(positionStart, itemCount);

                                // Rows that arrive after showContent has run reveal the manage
                                // action, even if showContent saw zero items.
                                actionManage.setVisibility(View.VISIBLE);
                            }
                        };
                        firebaseRecyclerAdapter.registerAdapterDataObserver(adapterDataObserver);

                        // This runs right after the adapter is created, so the item count it
                        // checks may still be zero; the observer above covers that case.
                        showContent();
                    } else {
                        // Show Empty View
                        error.setText(R.string.ussd_favorites_empty_message);

                        showError();
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                }
            });


        }
    }

    /**
     * Makes the list visible, and shows the manage action only if the adapter already holds at
     * least one item.
     */
    private void showContent() {
        content.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);

        if (firebaseRecyclerAdapter != null && firebaseRecyclerAdapter.getItemCount() > 0) {
            actionManage.setVisibility(View.VISIBLE);
        } else {
            actionManage.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the list and the manage action, and shows whatever text the caller put in error
     * beforehand.
     */
    private void showError() {
        content.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);

        actionManage.setVisibility(View.GONE);
    }

    /**
     * Binds the favorites under firebase, ordered by callingOption, to rows inflated from
     * ussd_widget_item; firebase must already point at the widgets node, which onResume ensures.
     */
    private void setupAdapter() {
        Class<USSDWidgetFavorites> favoritesClass = USSDWidgetFavorites.class;
        Class<USSDWidgetItemViewHolder> viewHolderClass = USSDWidgetItemViewHolder.class;
        Query query = firebase.orderByChild(USSDWIDGET_CALLING_OPTION);
        // The raw FirebaseRecyclerAdapter type is used, so populateViewHolder receives untyped
        // arguments and casts them to the view holder and model classes.
        firebaseRecyclerAdapter =
                new FirebaseRecyclerAdapter(favoritesClass, R.layout.ussd_widget_item, viewHolderClass, query) {
                    @Override
                    protected void populateViewHolder(RecyclerView.ViewHolder viewHolder,
                                                      Object model, int position) {
                        USSDWidgetItemViewHolder holder = (USSDWidgetItemViewHolder) viewHolder;
                        USSDWidgetFavorites favorites = (USSDWidgetFavorites) model;

                        bindFavorite(holder, favorites, position);
                    }

                    protected void bindFavorite(final USSDWidgetItemViewHolder holder, final USSDWidgetFavorites favorites, int position) {
                        // On dual-SIM devices with auto-dial on, the badge shows a SIM number over
                        // a SIM icon: callingOption "0" shows "1" and "1" shows "2". Option "2",
                        // for which dialFavorite opens the SIM picker, shows "?". With auto-dial
                        // off, the badge is a blank dialpad icon.
                        if (compactTelephonyManager.hasDualInterface()) {
                            // The auto-dial preference counts as true when it has never been set.
                            boolean isAutoDialDefault = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(getResources().getString(R.string.pref_key_auto_dial), true);
                            if (isAutoDialDefault) {
                                // Show which SIM the favorite is dialed with
                                if ("0".equals(favorites.getCallingOption())) {
                                    holder.callingOption.setText("1");
                                } else if ("1".equals(favorites.getCallingOption())) {
                                    holder.callingOption.setText("2");
                                } else if ("2".equals(favorites.getCallingOption())) {
                                    holder.callingOption.setText("?");
                                }

                                holder.callingOption.setBackgroundResource(R.drawable.ic_sim_card);
                            } else {
                                holder.callingOption.setText("");
                                holder.callingOption.setBackgroundResource(R.drawable.ic_dialpad_black_24dp_vector);
                            }
                        } else {
                            // Single-SIM devices never show a number: only the SIM icon when
                            // auto-dial is on, or the dialpad icon when it is off.
                            boolean isAutoDialDefault = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(getResources().getString(R.string.pref_key_auto_dial), true);

                            if (isAutoDialDefault) {
                                holder.callingOption.setText("");
                                holder.callingOption.setBackgroundResource(R.drawable.ic_sim_card);
                            } else {
                                holder.callingOption.setText("");
                                holder.callingOption.setBackgroundResource(R.drawable.ic_dialpad_black_24dp_vector);
                            }
                        }

                        holder.title.setText(favorites.getTitle());
                        // The second line is the service followed by the circle's short name in
                        // upper case; for example, service "X" with short name "ab" becomes "X
                        // AB". Favorites without a circle show only the service.
                        StringBuilder serviceCircleText = new StringBuilder();
                        serviceCircleText.append(favorites.getService());
                        if (favorites.getCircle() != null) {
                            serviceCircleText
                                    .append(" ")
                                    .append(CircleEnum.valueOf(favorites.getCircle()).getShortName().toUpperCase(Locale.US));
                        }
                        holder.serviceCircle.setText(serviceCircleText.toString());

                        holder.root.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialFavorite(favorites);
                            }
                        });

                        // Tints whichever background was set above with the accent color; SRC_ATOP
                        // keeps the icon's shape.
                        holder.callingOption
                                .getBackground()
                                .setColorFilter(
                                        getResources().getColor(R.color.accent),
                                        PorterDuff.Mode.SRC_ATOP
                                );
                    }
                };

        recyclerView.setAdapter(firebaseRecyclerAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Log this event in analytics
        MyApplication app = (MyApplication) getApplication();
        app.trackActivityEnd(this, "ussdWidget");

        if (firebaseRecyclerAdapter != null && adapterDataObserver != null) {
            firebaseRecyclerAdapter.unregisterAdapterDataObserver(adapterDataObserver);
            adapterDataObserver = null;
        }
    }

    /**
     * Chooses how to place the USSD call from the auto-dial preference and the device's SIM setup.
     * With auto-dial off it uses ACTION_DIAL; on a single-SIM device it uses ACTION_CALL. On a
     * dual-SIM device, option "0" or "1" uses that SIM's dial intent. Option "2" passes the number
     * and favorite id to SimSelectionActivity with request code 1 and leaves callIntent null.
     */
    void dialFavorite(USSDWidgetFavorites favorite) {
        boolean isAutoDialDefault = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(getResources().getString(R.string.pref_key_auto_dial), true);

        Intent callIntent = null;
        if (isAutoDialDefault) {
            if (compactTelephonyManager.hasDualInterface()) {
                if (favorite.getCallingOption().equals("0") || favorite.getCallingOption().equals("1")) {
                    // Call using selected SIM
                    callIntent = compactTelephonyManager.getDialIntent(Integer.valueOf(favorite.getCallingOption()));
                } else if (favorite.getCallingOption().equals("2")) {
                    Intent simSelectionIntent = new Intent(this, SimSelectionActivity.class);
                    simSelectionIntent.putExtra("in.sydavel.android.extras.accessCodeNumber1", favorite.getNumber());
                    simSelectionIntent.putExtra("action", "change_sim_and_call");
                    simSelectionIntent.putExtra("in.sydavel.android.extras.accessInfoId", favorite.getId());
                    startActivityForResult(simSelectionIntent, 1);
                }
            } else {
                callIntent = new Intent(Intent.ACTION_CALL);
            }
        } else {
            callIntent = new Intent(Intent.ACTION_DIAL);
        }

        // When the SIM picker was started, callIntent is null, so the activity stays open to
        // receive the result in onActivityResult.
        if (callIntent != null) {
            try {
                // Each "#" is percent-encoded before the tel: URI is built, because a raw "#"
                // would begin the URI fragment and be cut from the number; for example, "*123#"
                // becomes "tel:*123%23".
                String ussdString = favorite.getNumber().replaceAll("#", Uri.encode("#"));
                callIntent.setData(Uri.parse("tel:" + ussdString));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // The call starts only if CALL_PHONE is granted, but the activity finishes either
                // way.
                if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                }
            } catch (Exception e) {
            }
            finish();
        }

        // The analytics label is "InvokeFromWidget", with " (Manual)" appended when auto-dial is
        // off; it is sent even when the SIM picker was opened instead of a call.
        final String eventAction = isAutoDialDefault ? "InvokeFromWidget" : "InvokeFromWidget" + " (Manual)";
        MyApplication app = (MyApplication) getApplication();
        app.trackEvent("AccessInfo", eventAction, favorite.getCodeId(), null);
    }

    /**
     * Releases the adapter's Firebase listeners when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (firebaseRecyclerAdapter != null) {
            firebaseRecyclerAdapter.cleanup();
        }
    }

    /**
     * Handles the SIM picker's reply to request code 1, and proceeds only when resultCode is 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If result is OK make the call
        if (requestCode == 1) {
            if (resultCode == 1) {
                int simSelected = -1;
                String accountAndPhoneNumber = null;
                String accessInfoId = null;

                // The picker returns the SIM index as a string; for example, "1" selects the
                // second SIM. That value is also written back as the favorite's callingOption, so
                // later taps dial that SIM directly.
                simSelected = Integer.parseInt(data.getStringExtra("in.sydavel.extras.simSelected"));
                accessInfoId = data.getStringExtra("in.sydavel.android.extras.accessInfoId");
                accountAndPhoneNumber = data.getStringExtra("in.sydavel.android.extras.accessCodeNumber1");

                // Update callingOption for the favorite
                if (simSelected > -1) {
                    // The update changes only callingOption under widgets/<accessInfoId> and
                    // leaves the favorite's other fields as they are; setPendingWrite is then
                    // called on FirebaseManager.
                    Map<String, Object> updates = new HashMap<>();
                    updates.put(USSDWIDGET_CALLING_OPTION, "" + simSelected);
                    FirebaseManager.getInstance().getFirebaseUserRef().child("widgets").child(accessInfoId).updateChildren(updates);
                    FirebaseManager.getInstance().setPendingWrite();

                    try {
                        Intent callIntent = compactTelephonyManager.getDialIntent(simSelected);
                        String ussdString = accountAndPhoneNumber.replaceAll("#", Uri.encode("#"));
                        callIntent.setData(Uri.parse("tel:" + ussdString));

                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        // Unlike dialFavorite, this path finishes the activity only when the call
                        // was actually started.
                        if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(callIntent);

                            // Finish after calling
                            finish();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
