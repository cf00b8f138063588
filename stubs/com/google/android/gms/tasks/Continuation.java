/* Stand-in for Google Play services' Continuation: maps a completed Task to the result of a follow-up Task. */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(@NonNull Task<TResult> task) throws Exception;
}
