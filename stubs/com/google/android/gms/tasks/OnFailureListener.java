/* Stand-in for Google Play services' OnFailureListener: called on the main thread with the exception of a failed Task. */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
