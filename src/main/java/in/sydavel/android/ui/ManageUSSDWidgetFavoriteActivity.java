/*
 * Lists the saved USSD widget codes under the signed-in user's "widgets" node and lets each one be
 * removed or moved to another SIM. onResume runs the telephony, migration and auth checks. If they
 * pass, one read decides whether to build the live FirebaseRecyclerAdapter or show the empty
 * message. The adapter, its data observer and the shared firebase reference then stay in place
 * until onDestroy releases them. Each row is bound by bindFavorite, whose buttons write straight
 * to the database, and a SIM choice comes back through onActivityResult, which updates that
 * child's callingOption.
 */
package in.sydavel.android.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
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

/**
 * Manages the USSD widget favorites kept in the signed-in user's "widgets" node, opened by
 * "Manage" in USSDWidgetActivity. Rows are listed in the order they were added (their priority).
 * A favorite can be removed, or on a dual-SIM phone moved to another SIM through
 * SimSelectionActivity ("activity_result"), which rewrites its callingOption.
 */
public class ManageUSSDWidgetFavoriteActivity extends BaseActivity {
    private static final String LOG_TAG = ManageUSSDWidgetFavoriteActivity.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Child key that onActivityResult rewrites when a favorite moves to another SIM.
     */
    private static final String USSDWIDGET_CALLING_OPTION = "callingOption";
    /**
     * Sent with the SimSelectionActivity request and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_CHANGE_SIM = 1;

    /**
     * Shared by the no-SIM, migration, auth and empty messages; showContent and showError keep
     * only one of it and recyclerView visible.
     */
    private TextView error;
    private RecyclerView recyclerView;

    /**
     * Built on the first read that finds children and kept for the activity's life; it stays null
     * until then, which is why onDestroy checks it.
     */
    private FirebaseRecyclerAdapter<USSDWidgetFavorites, FavoriteViewHolder> firebaseRecyclerAdapter;
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    /**
     * Set on the first resume that passes the checks and reused afterwards; while it is null no
     * read has started, and onActivityResult skips its update.
     */
    private DatabaseReference firebase;

    /**
     * bindFavorite asks it, row by row, whether the SIM controls are shown.
     */
    private CompatTelephonyManager compactTelephonyManager;

    /**
     * Public with a public (View) constructor: the Firebase adapter creates it by reflection.
     */
    public static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        TextView callingOption;
        TextView title;
        TextView serviceCircle;
        TextView callingOptionText;
        View changeSim;
        View remove;

        public FavoriteViewHolder(View itemView) {
            super(itemView);

            callingOption = (TextView) itemView.findViewById(R.id.callingOption);
            title = (TextView) itemView.findViewById(R.id.title);
            serviceCircle = (TextView) itemView.findViewById(R.id.serviceCircle);
            callingOptionText = (TextView) itemView.findViewById(R.id.callingOptionText);
            changeSim = itemView.findViewById(R.id.changeSim);
            remove = itemView.findViewById(R.id.remove);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_ussd_widget_favorite);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        compactTelephonyManager = CompatTelephonyHelper.getDefaultTelephonyManager(MyApplication.getAppContext());
        error = (TextView) findViewById(R.id.error);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(getApplicationContext()));

        // Both views stay hidden until onResume has chosen a state, so no stale message or empty
        // list shows first.
        error.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyApplication app = (MyApplication) getApplication();
        app.trackActivityStart(this, "manageUssdWidget");

        // Same checks, in the same order, as the widget itself.
        if (!TelephonyUtil.getInstance(getApplicationContext()).hasTelephony()) {
            showError(R.string.ussdwidget_no_sim_card_error_msg);
        } else if (FirebaseManager.getInstance().isMigrating()) {
            showError(R.string.network_connection_required_for_firebase_migration);
        } else if (FirebaseManager.getInstance().getAuthStatus() == AuthStatusEnum.UNAUTH) {
            showError(R.string.ussdwidget_auth_required_error_msg);
        } else {
            // Reused across resumes, so the adapter's query and the later SIM updates point at the
            // same node.
            if (firebase == null) {
                firebase = FirebaseManager.getInstance().getFirebaseUserRef().child("widgets");
            }

            // A one-shot read that decides between the list and the empty message. The adapter
            // keeps the rows live afterwards.
            firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A read answered after finish() would change the views of a closing screen,
                    // so it is dropped.
                    if (isFinishing()) {
                        return;
                    }
                    if (dataSnapshot.hasChildren()) {
                        // Later resumes repeat the read but keep the adapter they already built,
                        // so no second adapter is made on the same query.
                        if (firebaseRecyclerAdapter == null) {
                            setupAdapter();
                        }
                        showContent();
                    } else {
                        // A node with no children, or no node at all, ends up here.
                        showError(R.string.ussd_favorites_empty_message);
                    }
                }

                // A failed read changes no view: the screen keeps its current state, which on the
                // first resume means both views are hidden.
                @Override
                public void onCancelled(DatabaseError firebaseError) {
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        MyApplication app = (MyApplication) getApplication();
        app.trackActivityEnd(this, "manageUssdWidget");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nothing was registered unless the adapter was built.
        if (firebaseRecyclerAdapter != null) {
            if (adapterDataObserver != null) {
                firebaseRecyclerAdapter.unregisterAdapterDataObserver(adapterDataObserver);
                adapterDataObserver = null;
            }
            // Releases the adapter's database listeners.
            firebaseRecyclerAdapter.cleanup();
        }
    }

    private void showContent() {
        recyclerView.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
    }

    private void showError(int messageResId) {
        error.setText(messageResId);
        error.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void setupAdapter() {
        // Rows follow the priority order of the children; each child is mapped to a
        // USSDWidgetFavorites and shown in a FavoriteViewHolder inflated from the item layout.
        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<USSDWidgetFavorites, FavoriteViewHolder>(
                USSDWidgetFavorites.class, R.layout.manage_ussd_widget_favorite_item, FavoriteViewHolder.class,
                firebase.orderByPriority()) {
            @Override
            protected void populateViewHolder(FavoriteViewHolder holder, USSDWidgetFavorites favorites, int position) {
                bindFavorite(holder, favorites, position);
            }
        };

        // The last removal leaves the list empty: show the empty message in its place.
        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);

                // The count is checked after the removal, so removing the only row gives 0 and the
                // empty message takes the list's place.
                if (firebaseRecyclerAdapter.getItemCount() == 0) {
                    showError(R.string.ussd_favorites_empty_message);
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                // Any insert brings the list back, for example a favorite added elsewhere while
                // the empty message is showing.
                showContent();
            }
        };
        firebaseRecyclerAdapter.registerAdapterDataObserver(adapterDataObserver);

        recyclerView.setAdapter(firebaseRecyclerAdapter);
    }

    private void bindFavorite(final FavoriteViewHolder holder, final USSDWidgetFavorites favorites, int position) {
        holder.title.setText(favorites.getTitle());

        // For example, service S with a circle whose enum short name is "ka" gives "S KA"; a null
        // circle gives just "S".
        StringBuilder serviceCircleText = new StringBuilder();
        serviceCircleText.append(favorites.getService());
        if (favorites.getCircle() != null) {
            try {
                serviceCircleText
                        .append(" ")
                        .append(CircleEnum.valueOf(favorites.getCircle()).getShortName().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // A circle that is no CircleEnum name is left out.
            }
        }
        holder.serviceCircle.setText(serviceCircleText.toString());

        // The SIM choice matters only with two SIM slots.
        if (compactTelephonyManager.hasDualInterface()) {
            holder.callingOption.setVisibility(View.VISIBLE);
            holder.callingOptionText.setVisibility(View.VISIBLE);
            holder.changeSim.setVisibility(View.VISIBLE);

            // A stored "0" is shown as SIM 1 and "1" as SIM 2; any other value, null included,
            // means the widget asks for a SIM each time.
            if ("0".equals(favorites.getCallingOption())) {
                holder.callingOption.setText("1");
                holder.callingOptionText.setText(getString(R.string.manage_ussd_widget_dials_with_sim, 1));
            } else if ("1".equals(favorites.getCallingOption())) {
                holder.callingOption.setText("2");
                holder.callingOptionText.setText(getString(R.string.manage_ussd_widget_dials_with_sim, 2));
            } else {
                holder.callingOption.setText("?");
                holder.callingOptionText.setText(R.string.manage_ussd_widget_asks_for_sim);
            }
            // Tints the badge background with the accent color; SRC_ATOP keeps the drawable's own
            // shape.
            holder.callingOption
                    .getBackground()
                    .setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);

            // onActivityResult reads the favorite's id back from the result under the same extra
            // key, so no record of the tapped row is kept here.
            holder.changeSim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent simSelectionIntent = new Intent(ManageUSSDWidgetFavoriteActivity.this, SimSelectionActivity.class);
                    simSelectionIntent.putExtra("action", "activity_result");
                    simSelectionIntent.putExtra("in.sydavel.android.extras.accessInfoId", favorites.getId());
                    startActivityForResult(simSelectionIntent, REQUEST_CODE_CHANGE_SIM);
                }
            });
        } else {
            holder.callingOption.setVisibility(View.GONE);
            holder.callingOptionText.setVisibility(View.GONE);
            holder.changeSim.setVisibility(View.GONE);
            // Rows are recycled, so the listener is cleared along with hiding the button.
            holder.changeSim.setOnClickListener(null);
        }

        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than taken from the bound position,
                // because earlier removals shift the rows; NO_POSITION means the row is already
                // leaving the list.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // Deleting the child lets the adapter drop the row, and that removal triggers the
                // observer's empty check.
                firebaseRecyclerAdapter.getRef(adapterPosition).removeValue();
                // Flags the database write as not yet confirmed.
                FirebaseManager.getInstance().setPendingWrite();
                Toast.makeText(ManageUSSDWidgetFavoriteActivity.this, R.string.manage_ussd_widget_removed,
                        Toast.LENGTH_SHORT).show();
                ((MyApplication) getApplicationContext()).trackEvent("BalanceWidget", "RemoveCode",
                        favorites.getCodeId(), null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SimSelectionActivity answers with result code 1, not RESULT_OK.
        if (requestCode == REQUEST_CODE_CHANGE_SIM && resultCode == 1 && data != null && firebase != null) {
            String simSelected = data.getStringExtra("in.sydavel.extras.simSelected");
            String accessInfoId = data.getStringExtra("in.sydavel.android.extras.accessInfoId");
            // updateChildren changes only callingOption and leaves the favorite's other fields as
            // they are.
            if (simSelected != null && accessInfoId != null) {
                Map<String, Object> updates = new HashMap<>();
                updates.put(USSDWIDGET_CALLING_OPTION, simSelected);
                firebase.child(accessInfoId).updateChildren(updates);
                // Flagged in the same way as a removal.
                FirebaseManager.getInstance().setPendingWrite();
                ((MyApplication) getApplicationContext()).trackEvent("BalanceWidget", "ChangeSim", simSelected, null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts as back and returns to the screen that opened this one.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
