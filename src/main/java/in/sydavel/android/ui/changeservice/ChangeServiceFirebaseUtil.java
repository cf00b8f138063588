/*
 * Shows the signed-in user's recent operator and circle pairs from the "operatorCircleFrequents"
 * node in Firebase. doFirebaseStuff builds three objects and stores each on the activity so the
 * activity can release them. The first is a reusable one-shot value listener that switches between
 * the empty layout and the list. The second is an adapter observer that reruns that check after
 * rows are inserted or removed. The third is a FirebaseRecyclerAdapter that binds each row. A tap
 * on a row returns that pair through ChangeServiceResultIntentUtil, and a tap on its cross deletes
 * the entry.
 */
package in.sydavel.android.ui.changeservice;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.FrequentServiceCircle;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.npalayoutmanager.NpaLinearLayoutManager;

public class ChangeServiceFirebaseUtil {

    /**
     * Must run after the activity's layout is set, because it looks up recyclerView and
     * emptyLayout.
     */
    public static void doFirebaseStuff(final ChangeServiceActivity activity) {
        // The same listener object is re-added for every check. Each
        // addListenerForSingleValueEvent call fires it once.
        activity.valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (ChangeServiceActivity.DEBUG) {
                    Log.d(ChangeServiceActivity.LOG_TAG, "onDataChanged");
                }
                // The node exists only while it has at least one child, so an empty recents list
                // shows the empty layout.
                if (dataSnapshot.exists()) {
                    activity.findViewById(R.id.emptyLayout).setVisibility(View.GONE);
                    activity.findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
                } else {
                    activity.findViewById(R.id.emptyLayout).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.recyclerView).setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (ChangeServiceActivity.DEBUG) {
                    Log.d(ChangeServiceActivity.LOG_TAG, "firebase database error5 " + databaseError);
                }
            }
        };
        // Initial check, run before the adapter has loaded anything.
        FirebaseManager.getInstance().getFirebaseUserRef()
                .child("operatorCircleFrequents").addListenerForSingleValueEvent(activity.valueEventListener);

        // A single-value listener does not keep watching, so the check is rerun whenever rows are
        // added or removed. Changed or moved rows do not trigger it.
        activity.adapterDataObserver = new RecyclerView.AdapterDataObserver(){
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if (ChangeServiceActivity.DEBUG) {
                    Log.d(ChangeServiceActivity.LOG_TAG, "observer.onItemRangeInserted");
                }
                super.onItemRangeInserted(positionStart, itemCount);
                FirebaseManager.getInstance().getFirebaseUserRef().child("operatorCircleFrequents")
                        .addListenerForSingleValueEvent(activity.valueEventListener);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (ChangeServiceActivity.DEBUG) {
                    Log.d(ChangeServiceActivity.LOG_TAG, "observer.onItemRangeRemoved");
                }
                super.onItemRangeRemoved(positionStart, itemCount);
                FirebaseManager.getInstance().getFirebaseUserRef().child("operatorCircleFrequents")
                        .addListenerForSingleValueEvent(activity.valueEventListener);
            }
        };
        RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new NpaLinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        Class<FrequentServiceCircle> valueClass = FrequentServiceCircle.class;
        int modelLayout = R.layout.change_service_rv_item;
        // The base ViewHolder class is passed as the holder class, but onCreateViewHolder is
        // overridden below to build ChangeOperatorServiceViewHolder. bindCircle relies on that
        // when it casts.
        Class<RecyclerView.ViewHolder> viewHolderClass = RecyclerView.ViewHolder.class;
        // Firebase applies orderByChild before limitToFirst whatever the call order, so the list
        // holds the five children with the lowest "usageCount".
        Query firebaseQuery = FirebaseManager.getInstance().getFirebaseUserRef().child("operatorCircleFrequents")
                .limitToFirst(5).orderByChild("usageCount");
        activity.adapter = new FirebaseRecyclerAdapter<FrequentServiceCircle, RecyclerView.ViewHolder>(
                valueClass, modelLayout, viewHolderClass, firebaseQuery) {
            @Override
            protected void populateViewHolder(RecyclerView.ViewHolder viewHolder, FrequentServiceCircle frequentServiceCircle, int position) {
                bindCircle(viewHolder, frequentServiceCircle, position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ChangeOperatorServiceViewHolder(LayoutInflater.from(activity)
                        .inflate(R.layout.change_service_rv_item, parent, false));
            }

            // Converts the stored service and circle strings to enums; an unknown name leaves its
            // enum null. If either is null, the row is blanked and its listeners are cleared, so a
            // recycled view does not keep the previous row's text or click actions.
            protected void bindCircle(RecyclerView.ViewHolder vh, final FrequentServiceCircle frequentServiceCircle, int position) {

                CircleEnum circleEnum = null;
                ServiceEnum serviceEnum = null;
                try {
                    serviceEnum = ServiceEnum.valueOf(frequentServiceCircle.getService());
                } catch (IllegalArgumentException illegalArgumentException) {
                    //do nothing
                }
                try {
                    circleEnum = CircleEnum.valueOf(frequentServiceCircle.getCircle());
                } catch (IllegalArgumentException illegalArgumentException) {
                    //do nothing
                }
                if (serviceEnum != null && circleEnum != null) {
                    final ChangeOperatorServiceViewHolder holder = (ChangeOperatorServiceViewHolder) vh;

                    holder.serviceTextView.setText(serviceEnum.getLongName());
                    holder.circleTextView.setText(circleEnum.getMediumName());

                    // Deletes this entry under the same key that ChangeServiceResultIntentUtil
                    // writes. The adapter's resulting removal fires the observer, which rechecks
                    // the empty state.
                    holder.crossImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((MyApplication) activity.getApplicationContext()).trackEvent("Feature", "ChangeService", "RecentRemove", null);
                            FirebaseManager.getInstance().getFirebaseUserRef()
                                    .child("operatorCircleFrequents")
                                    .child(FrequentServiceCircle.
                                            getKey(frequentServiceCircle.getService(), frequentServiceCircle.getCircle()))
                                    .removeValue();
                            FirebaseManager.getInstance().setPendingWrite();
                        }
                    });

                    // Picking a recent pair passes changeRecents as true, so its usage count is
                    // updated before the result is returned.
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((MyApplication) activity.getApplicationContext()).trackEvent("Feature", "ChangeService", "Recent", null);
                            ChangeServiceResultIntentUtil.returnResult(activity, frequentServiceCircle.getService(),
                                    frequentServiceCircle.getCircle(), true);
                        }
                    });
                } else {
                    ChangeOperatorServiceViewHolder holder = (ChangeOperatorServiceViewHolder) vh;
                    holder.serviceTextView.setText(null);
                    holder.circleTextView.setText(null);
                    holder.crossImageView.setOnClickListener(null);
                    holder.contentLayout.setOnClickListener(null);
                }
            }
        };
        // The observer is registered here and unregistered in
        // ChangeServiceActivity.adapterCleanup.
        activity.adapter.registerAdapterDataObserver(activity.adapterDataObserver);
        recyclerView.setAdapter(activity.adapter);
    }

    /**
     * Looks up the row's four views once, when the holder is created, so binding does no view
     * lookups.
     */
    public static class ChangeOperatorServiceViewHolder extends RecyclerView.ViewHolder{
        public LinearLayout contentLayout;
        public TextView serviceTextView;
        public TextView circleTextView;
        public ImageView crossImageView;

        public ChangeOperatorServiceViewHolder(View v) {
            super(v);
            contentLayout = (LinearLayout) v.findViewById(R.id.contentLayout);
            serviceTextView = (TextView) v.findViewById(R.id.serviceTextView);
            circleTextView = (TextView) v.findViewById(R.id.circleTextView);
            crossImageView = (ImageView) v.findViewById(R.id.crossImageView);
        }
    }
}
