/* Stand-in for the Firebase Realtime Database's ValueEventListener: receives the whole data of a location or query when it changes. */
package com.google.firebase.database;

import android.support.annotation.NonNull;

public interface ValueEventListener {
    void onDataChange(@NonNull DataSnapshot dataSnapshot);

    void onCancelled(@NonNull DatabaseError databaseError);
}
