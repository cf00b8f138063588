/*
 * Keeps one shared handle on the Firebase Realtime Database and the auth session. It turns the
 * database connection on and off through a reference count. It switches the signed-in user to a
 * custom-token account and carries over two of that user's nodes. It also reads a fixed set of
 * nodes before going offline again. setPendingWrite's flush and authenticate both call goOnline
 * first and reach goOffline later, after their writes finish. Auth state is kept as the "lt" value
 * in the "in.sydavel.android.prefs" preferences, which getAuthStatus maps to AuthStatusEnum, and
 * as version flags written through SharedPref; init must run first because it sets mContext.
 */
package in.sydavel.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.migration.AuthMigrator;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.sydavel.android.data.model.AuthStatusEnum;
import in.sydavel.android.data.model.CircleEnum;
import in.sydavel.android.data.model.FrequentServiceCircle;
import in.sydavel.android.data.model.OperatorCircleFavorite;
import in.sydavel.android.data.model.ServiceEnum;
import in.sydavel.android.events.FirebaseAuthFailedEvent;
import in.sydavel.android.events.FirebaseAuthSuccessEvent;
import in.sydavel.android.events.FirebaseUpgradeCompleteEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class FirebaseManager {
    private static final String LOG_TAG = "FirebaseManager";
    private static final boolean DEBUG = false;
    /**
     * Created eagerly with the class, so getInstance never returns null, and every caller shares
     * the state below.
     */
    private static FirebaseManager mInstance = new FirebaseManager();
    /**
     * Delay before a flagged write is flushed: 2 × 60 × 1000 = 120000 ms.
     */
    private static final long WRITE_FLUSH_DELAY = 2 * 60 * 1000; // 2 mins
    /**
     * Reference count for the database connection: goOnline adds one, and goOffline subtracts one
     * and disconnects only when the count is zero or below.
     */
    private AtomicInteger mConnectionCount = new AtomicInteger(0);
    /**
     * True while local writes wait for a checkpoint. setPendingWrite sets it, and
     * goOfflineAfterCheckpoint clears it just before writing the checkpoint.
     */
    private AtomicBoolean mPendingWrites = new AtomicBoolean(false);
    /**
     * Created lazily on the first flush and reused for every later one.
     */
    private Timer mTimer;
    private Context mContext;
    /**
     * Kept in a field so the continuation inside migrateLegacyAuth can remove this same listener;
     * inside that continuation, this refers to the continuation itself.
     */
    private ValueEventListener mConnectedListener;

    private FirebaseManager() {
    }

    public static FirebaseManager getInstance() {
        return mInstance;
    }

    /**
     * Must run once and early, because Firebase accepts setPersistenceEnabled only before the
     * database instance is used for anything else. The application context is stored because later
     * callbacks read preferences through it.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        database.setPersistenceEnabled(true);
        // Legacy auth takes precedence. Otherwise the node read runs only for a signed-in state
        // whose "fsicv4" flag is still unset, and it gets null legacy data, so it ends by posting
        // FirebaseUpgradeCompleteEvent.
        if (AuthMigrator.getInstance().hasLegacyAuth()) {
            // migrate legacy auth
            migrateLegacyAuth();
        } else if (getAuthStatus() != AuthStatusEnum.UNAUTH && !isUpgraded()) {
            // prefetch designated nodes
            prefetchFirebaseNodesAndGoOffline(null);
        }
    }

    public DatabaseReference getFirebase() {
        return FirebaseDatabase.getInstance().getReference();
    }

    public DatabaseReference getFirebaseUserRef() {
        // Requires a signed-in user, since the path is built from the current user's uid. The
        // returned reference stays fixed to that uid even if the user changes later.
        return getFirebase().child("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /**
     * Flags a pending write and, unless one was already pending,
     * schedules a flush after WRITE_FLUSH_DELAY.
     */
    public void setPendingWrite() {
        // getAndSet returns the previous value, so only the call that flips the flag from false to
        // true schedules a flush; later calls before the checkpoint only keep it set.
        if (!mPendingWrites.getAndSet(true)) {
            // start write flush timer
            if (mTimer == null) {
                // A daemon thread, so a pending flush does not keep the process alive.
                mTimer = new Timer("FWF", true);
            }
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // nothing to flush if the writes were already checkpointed
                    if (!mPendingWrites.get()) return;
                    // This goOnline is paired with the goOffline that goOfflineAfterCheckpoint
                    // makes once no new write has been flagged.
                    goOnline();
                    goOfflineAfterCheckpoint();
                }
            }, WRITE_FLUSH_DELAY);
        }
    }

    public void goOnline() {
        FirebaseDatabase.getInstance().goOnline();
        // Counted even when already online, so each goOnline needs its own goOffline. Example: two
        // callers go online and the count is 2; the first goOffline leaves 1 and the connection
        // stays up, and the second reaches 0 and disconnects.
        mConnectionCount.incrementAndGet();
    }

    public void goOffline() {
        if (mConnectionCount.decrementAndGet() <= 0) {
            FirebaseDatabase.getInstance().goOffline();
        }
    }

    /**
     * Acts on the first true value from ".info/connected". False values are ignored, and the
     * listener stays attached until a true value arrives.
     */
    public void goOfflineAfterCheckpoint() {
        // Write checkpoint to firebase
        final DatabaseReference connectedRef = getFirebase().child(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {
                if (snapshot.getValue(Boolean.class)) {
                    // stop listening to connected event
                    connectedRef.removeEventListener(this);
                    // Cleared before the write starts, so a write flagged while this one is in
                    // flight is seen by the check in onComplete.
                    mPendingWrites.set(false);
                    getFirebaseUserRef().child("cp").setValue(System.currentTimeMillis(), new DatabaseReference.CompletionListener() {
                        // Called whether or not the write failed. databaseError is not checked, so
                        // a failed checkpoint still ends the flush.
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            // if pending write flag flips during checkpoint, continue write further
                            if (mPendingWrites.get()) {
                                // The repeated checkpoint takes no new goOnline, so the single
                                // goOffline reached once the flag stays clear still pairs with the
                                // flush's goOnline.
                                goOfflineAfterCheckpoint();
                            } else {
                                goOffline();
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(final DatabaseError error) {
                connectedRef.removeEventListener(this);
            }
        });
    }

    /**
     * Moves the session to the account behind customAuthToken. If a user is signed in, it first
     * reads that user's "widgets" and "smsRechargeHistory" so they can be written under the new
     * account, then signs out; with no user it signs in directly. The goOnline here is paired with
     * the goOffline in switchAuth on failure, or at the end of the prefetch on success.
     */
    public void authenticate(final String customAuthToken) {
        goOnline();
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Built before signOut, so both references keep the old user's uid.
            final DatabaseReference[] refs = {
                    getFirebaseUserRef().child("widgets"),
                    getFirebaseUserRef().child("smsRechargeHistory")
            };
            // Keyed by node name, each key holding one single-entry map per child. Example:
            // "widgets" with children a and b gives {"widgets": [{a: valueA}, {b: valueB}]}; a
            // missing node adds no key.
            final Map<String, List<Map<String, Object>>> legacyData = new HashMap<>(refs.length);
            final AtomicInteger loadCount = new AtomicInteger(0);
            for (final DatabaseReference ref : refs) {
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // The snapshot's key is the node name, which the prefetch later uses
                            // to route the entries.
                            String key = dataSnapshot.getKey();
                            for (DataSnapshot d : dataSnapshot.getChildren()) {
                                Map<String, Object> entry = new HashMap<>();
                                entry.put(d.getKey(), d.getValue());
                                if (!legacyData.containsKey(key)) {
                                    legacyData.put(key, new ArrayList<Map<String, Object>>());
                                }
                                legacyData.get(key).add(entry);
                            }
                        }
                        // Sign-out and the switch happen only once, after both reads report data
                        // or are cancelled. onCancelled also counts toward loadCount.
                        if (loadCount.addAndGet(1) == refs.length) {
                            // signout
                            FirebaseAuth.getInstance().signOut();
                            switchAuth(customAuthToken, legacyData);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        if (loadCount.addAndGet(1) == refs.length) {
                            // signout
                            FirebaseAuth.getInstance().signOut();
                            switchAuth(customAuthToken, legacyData);
                        }
                    }
                });
            }
        } else {
            // Passed as an empty map rather than null, so the prefetch still posts
            // FirebaseAuthSuccessEvent.
            switchAuth(customAuthToken, new HashMap<String, List<Map<String, Object>>>());
        }
    }

    /**
     * Both authenticate paths pass a non-null legacyData, so a successful sign-in always leads to
     * the success-event branch of the prefetch.
     */
    private void switchAuth(final String customAuthToken, final @Nullable Map<String, List<Map<String, Object>>> legacyData) {
        AuthMigrator.getInstance().clearLegacyAuth();
        FirebaseAuth.getInstance().signInWithCustomToken(customAuthToken).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(final Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    SharedPreferences sharedPreferences = mContext.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
                    // "vau" is the value getAuthStatus maps to AuthStatusEnum.AUTH. It is written
                    // before the prefetch, which checks that status when deciding whether to
                    // migrate favorites.
                    sharedPreferences.edit().putString("lt", "vau").apply();
                    prefetchFirebaseNodesAndGoOffline(legacyData);
                } else {
                    EventBus.getDefault().post(new FirebaseAuthFailedEvent());
                    // Pairs with the goOnline from authenticate, since no prefetch will run.
                    goOffline();
                }
            }
        });
    }

    /**
     * Both logged-in states also require a current Firebase user; with none, the stored "lt" is
     * ignored and the result is UNAUTH. "vau" gives AUTH, "va" gives an anonymous state chosen by
     * the "fhld" flag, and any other value gives UNAUTH.
     */
    public AuthStatusEnum getAuthStatus() {
        if (isLoggedIn("vau")) return AuthStatusEnum.AUTH;
        else if (isLoggedIn("va")) {
            if (hasLegacyData()) {
                return AuthStatusEnum.ANON_WITH_DATA;
            } else {
                return AuthStatusEnum.ANON_WITHOUT_DATA;
            }
        } else {
            return AuthStatusEnum.UNAUTH;
        }
    }

    public boolean isMigrating() {
        return AuthMigrator.getInstance().hasLegacyAuth();
    }

    /**
     * Set to true at the end of every completed prefetch, so true means the node read has finished
     * at least once.
     */
    public boolean isUpgraded() {
        return SharedPref.read(mContext, "fsicv4", false);
    }

    private boolean isLoggedIn(String authType) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
            String lAuthType = sharedPreferences.getString("lt", null);
            if (lAuthType != null && lAuthType.equals(authType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the "fhld" flag, which defaults to false when unset; nothing in this class writes it.
     */
    private boolean hasLegacyData() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("fhld", false);
    }

    /**
     * Issues six single reads and counts their completions; cancelled reads count too, so the
     * completion step runs exactly once whatever the outcome. That step sets the version flags,
     * posts one event, may migrate favorites and copies legacyData into the current user's nodes.
     * It ends with one goOffline, which comes after a "cp" timestamp write when data was copied.
     */
    private void prefetchFirebaseNodesAndGoOffline(final @Nullable Map<String, List<Map<String, Object>>> legacyData) {
        final DatabaseReference[] refs = {
                getFirebaseUserRef().child("widgets"),
                getFirebaseUserRef().child("smsRechargeHistory"),
                getFirebaseUserRef().child("operatorCircleFavorites"),
                getFirebase().child("smsPatterns"),
                getFirebaseUserRef().child("rechargeMessages"),
                getFirebaseUserRef().child("operatorCircleFrequents"),
        };
        // Shared by all six callbacks. addAndGet lets only the callback that brings the count to
        // refs.length run the completion step.
        final AtomicInteger loadCount = new AtomicInteger(0);
        for (DatabaseReference ref : refs) {
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Runs once, when the sixth read reports data or is cancelled.
                    if (loadCount.addAndGet(1) == refs.length) {
                        // mark every prefetch version flag as done
                        SharedPref.write(mContext, "fsicv", true);
                        SharedPref.write(mContext, "fsicv2", true);
                        SharedPref.write(mContext, "fsicv3", true);
                        SharedPref.write(mContext, "fsicv4", true);
                        // Non-null legacyData comes only from switchAuth, so
                        // FirebaseAuthSuccessEvent follows a sign-in and
                        // FirebaseUpgradeCompleteEvent follows a run started from init or
                        // migrateLegacyAuth.
                        if (legacyData != null) {
                            EventBus.getDefault().post(new FirebaseAuthSuccessEvent());
                        } else {
                            EventBus.getDefault().post(new FirebaseUpgradeCompleteEvent());
                        }
                        if (getAuthStatus() == AuthStatusEnum.AUTH) {
                            migrateOperatorCircleFavorites();
                        }

                        // These writes go under the user who is now signed in, so data read from
                        // the old account lands in the new one. updateChildren merges each
                        // single-entry map and leaves other children untouched.
                        if (legacyData != null && legacyData.size() > 0) {
                            if (legacyData.containsKey("widgets")) {
                                for (Map<String, Object> entry : legacyData.get("widgets")) {
                                    getFirebaseUserRef().child("widgets").updateChildren(entry);
                                    for (String key : entry.keySet()) {
                                        // Each copied widget key gets priority 0.
                                        getFirebaseUserRef().child("widgets").child(key).setPriority(0);
                                    }
                                }
                            }
                            if (legacyData.containsKey("smsRechargeHistory")) {
                                for (Map<String, Object> entry : legacyData.get("smsRechargeHistory")) {
                                    getFirebaseUserRef().child("smsRechargeHistory").updateChildren(entry);
                                }
                            }
                            // goOffline waits until this write completes, with or without an
                            // error.
                            getFirebaseUserRef().child("cp").setValue(System.currentTimeMillis(), new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(final DatabaseError databaseError, final DatabaseReference databaseReference) {
                                    goOffline();
                                }
                            });
                        } else {
                            // Nothing was copied, so the connection is released at once.
                            goOffline();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // onDataChange never reads its snapshot, so passing null works and a cancelled
                    // read counts as done.
                    onDataChange(null);
                }
            });
        }

    }

    /**
     * Converts favorites only while "operatorCircleFrequents" is absent; once any entry is written
     * there, later calls stop at the first read. Each favorite becomes a FrequentServiceCircle
     * with 0 as its third argument, stored under FrequentServiceCircle.getKey(service, circle).
     * Two favorites with the same pair write the same key, so the later one wins.
     */
    private void migrateOperatorCircleFavorites() {
        FirebaseManager.getInstance().getFirebaseUserRef().child("operatorCircleFrequents").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    FirebaseManager.getInstance().getFirebaseUserRef().child("operatorCircleFavorites").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                for (DataSnapshot data : dataSnapshot.getChildren()) {
                                    OperatorCircleFavorite oc = data.getValue(OperatorCircleFavorite.class);
                                    ServiceEnum service = null;
                                    try {
                                        // valueOf throws IllegalArgumentException for a name that
                                        // is not a constant and NullPointerException for null;
                                        // either way service stays null and the favorite is
                                        // skipped.
                                        service = ServiceEnum.valueOf(oc.getService());
                                    } catch (IllegalArgumentException | NullPointerException e) {
                                    }
                                    CircleEnum circle = null;
                                    try {
                                        circle = CircleEnum.valueOf(oc.getCircle());
                                    } catch (IllegalArgumentException | NullPointerException e) {
                                    }
                                    if (service != null && circle != null) {
                                        FrequentServiceCircle sc = new FrequentServiceCircle(
                                                service.name(),
                                                circle.name(),
                                                0);
                                        FirebaseManager.getInstance().getFirebaseUserRef().child("operatorCircleFrequents").child(FrequentServiceCircle.getKey(service.name(), circle.name())).setValue(sc);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // Nothing to do.
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Keeps listening to ".info/connected" and calls AuthMigrator.migrate each time the connection
     * reports true. Only a successful migration removes the listener, so a failed one is retried
     * on the next reconnect. After success, the node read runs only when the stored "lt" is "va".
     */
    private void migrateLegacyAuth() {
        final DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        mConnectedListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {
                if (snapshot.getValue(Boolean.class)) {
                    AuthMigrator.getInstance().migrate().continueWith(new Continuation<AuthResult, Void>() {
                        @Override
                        public Void then(@NonNull final Task<AuthResult> task) throws Exception {
                            if (task.isSuccessful()) {
                                connectedRef.removeEventListener(mConnectedListener);
                                SharedPreferences sharedPreferences = mContext.getSharedPreferences("in.sydavel.android.prefs", Context.MODE_PRIVATE);
                                String lAuthType = sharedPreferences.getString("lt", null);
                                if (lAuthType != null && lAuthType.equals("va")) {
                                    prefetchFirebaseNodesAndGoOffline(null);
                                }
                            }
                            return null;
                        }
                    });
                }
            }

            @Override
            public void onCancelled(final DatabaseError error) {
            }
        };
        connectedRef.addValueEventListener(mConnectedListener);
    }
}
