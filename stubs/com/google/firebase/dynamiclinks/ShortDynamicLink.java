/* Stand-in for Firebase Dynamic Links' ShortDynamicLink: the result of buildShortDynamicLink(). */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.support.annotation.Nullable;

public interface ShortDynamicLink {
    @Nullable
    Uri getShortLink();

    @Nullable
    Uri getPreviewLink();
}
