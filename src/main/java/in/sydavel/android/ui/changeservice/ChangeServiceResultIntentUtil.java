/*
 * Ends ChangeServiceActivity with the picked service and circle and keeps the user's Firebase
 * recents up to date. A pick equal to the stored preferences simply exits. Other picks may first
 * update the recents, and every one of those paths ends in the three-argument returnResult. The
 * recents are updated only when changeRecents is set, neither SIM pair matches, and the user is
 * authenticated and upgraded. An existing entry gets its usageCount lowered by one. A new entry is
 * added with a count of zero after the list has been pruned. Firebase writes are started but never
 * awaited before the activity exits.
 */
package in.sydavel.android.ui.changeservice;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import in.sydavel.android.data.model.AuthStatusEnum;
import in.sydavel.android.data.model.FrequentServiceCircle;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.PrefsHelper;

public class ChangeServiceResultIntentUtil {

    public static void returnResult(final ChangeServiceActivity activity, final String service, final String circle, boolean changeRecents){
        // An unchanged pick exits without calling setResult, so the caller sees RESULT_CANCELED.
        if(service.equals(PrefsHelper.getService(activity).name()) && circle.equals(PrefsHelper.getCircle(activity).name())){
            activity.animateExit();
        } else{
            // With changeRecents false the recents are left untouched. Both callers shown pass
            // true.
            if(changeRecents) {
                if (activity.serviceEnumSim1 != null && activity.circleEnumSim1 != null
                        && activity.serviceEnumSim1.name().equals(service) && activity.circleEnumSim1.name().equals(circle)) {
                    returnResult(activity, service, circle);
                } else if(activity.serviceEnumSim2 != null && activity.circleEnumSim2 != null
                        && activity.serviceEnumSim2.name().equals(service) && activity.circleEnumSim2.name().equals(circle)){
                    returnResult(activity,service, circle);
                } else if (FirebaseManager.getInstance().getAuthStatus() == AuthStatusEnum.AUTH
                        && FirebaseManager.getInstance().isUpgraded()) {
                    FirebaseManager.getInstance().getFirebaseUserRef()
                            .child("operatorCircleFrequents")
                            .child(FrequentServiceCircle.getKey(service, circle)).addListenerForSingleValueEvent(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(final DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        FrequentServiceCircle frequentServiceCircle = dataSnapshot.getValue(FrequentServiceCircle.class);
                                        // Counts go down with use, and the list query reads them
                                        // in ascending order, so the most-used pairs come first.
                                        // For example, a pair added at 0 and picked three more
                                        // times holds -3 and sorts ahead of one at -1.
                                        frequentServiceCircle.setUsageCount(frequentServiceCircle.getUsageCount() - 1);
                                        FirebaseManager.getInstance().getFirebaseUserRef()
                                                .child("operatorCircleFrequents")
                                                .child(FrequentServiceCircle.getKey(service, circle)).setValue(frequentServiceCircle);
                                        FirebaseManager.getInstance().setPendingWrite();
                                        // The result is returned without waiting for the write to
                                        // complete.
                                        returnResult(activity, service, circle);
                                    } else{
                                        // Ascending usageCount order puts the most-used entries
                                        // first, so the pruning below drops the least-used ones.
                                        FirebaseManager.getInstance().getFirebaseUserRef()
                                                .child("operatorCircleFrequents")
                                                .orderByChild("usageCount")
                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                        if (dataSnapshot.exists()) {
                                                            // With 10 or more entries, every entry after the
                                                            // tenth in ascending "usageCount" order is removed before
                                                            // the add. For example, 12 entries lose the 11th and
                                                            // 12th, and the new one makes 11. Exactly 10 entries
                                                            // lose none and become 11.
                                                            if (dataSnapshot.getChildrenCount() > 9) {
                                                                int count = 0;
                                                                for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                                                                    count = count + 1;
                                                                    if (count > 10) {
                                                                        FirebaseManager.getInstance().getFirebaseUserRef()
                                                                                .child("operatorCircleFrequents")
                                                                                .child(childSnapshot.getKey()).removeValue();
                                                                    }
                                                                }
                                                                addNewFrequent(activity, service, circle);
                                                            } else {
                                                                addNewFrequent(activity, service, circle);
                                                            }
                                                        } else {
                                                            // No recents exist yet, so the new entry becomes the
                                                            // first one.
                                                            addNewFrequent(activity, service, circle);
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {
                                                        // If this read fails, the pick is returned without
                                                        // being added to the recents.
                                                        returnResult(activity, service, circle);
                                                    }
                                                });
                                    }
                                }

                                // A read error returns the result without updating the recents.
                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    returnResult(activity, service, circle);
                                }
                            }
                    );
                } else{
                    returnResult(activity, service, circle);
                }
            } else{
                returnResult(activity, service, circle);
            }
        }
    }

    /**
     * A new entry starts at 0, so any entry picked again since it was added (and therefore at a
     * negative count) sorts ahead of it. The write is not awaited before returning.
     */
    private static void addNewFrequent(ChangeServiceActivity activity, String service, String circle) {
        FrequentServiceCircle frequentServiceCircle = new FrequentServiceCircle(service, circle, 0);
        FirebaseManager.getInstance().getFirebaseUserRef().child("operatorCircleFrequents")
                .child(FrequentServiceCircle.getKey(service, circle)).setValue(frequentServiceCircle);
        FirebaseManager.getInstance().setPendingWrite();
        returnResult(activity, service, circle);
    }

    /**
     * Puts the service and circle under the extra keys that ChangeServiceActivity.onActivityResult
     * reads, marks the result RESULT_OK, and exits. The result is delivered when animateExit
     * finishes the activity.
     */
    public static void returnResult(ChangeServiceActivity activity, String service, String circle){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("in.sydavel.android.extras.service", service);
        returnIntent.putExtra("in.sydavel.android.extras.circle", circle);
        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.animateExit();
    }
}
