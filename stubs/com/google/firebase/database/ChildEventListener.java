/* Stand-in for the Firebase Realtime Database's ChildEventListener: receives per-child changes; previousChildName is the key of the
   child just before it in the query's order (null for the first). */
package com.google.firebase.database;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface ChildEventListener {
    void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    void onChildRemoved(@NonNull DataSnapshot snapshot);

    void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    void onCancelled(@NonNull DatabaseError error);
}
