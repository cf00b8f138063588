/* Stand-in for Firebase Dynamic Links' DynamicLink and its Builder: the "short" link is the long link itself, built without a server. */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class DynamicLink {
    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    @NonNull
    public Uri getUri() {
        return uri;
    }

    public static final class Builder {
        private Uri longLink;

        Builder() {
        }

        @NonNull
        public Builder setLongLink(@NonNull Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        @NonNull
        public DynamicLink buildDynamicLink() {
            if (longLink == null) throw new IllegalArgumentException("Long link must be set.");
            return new DynamicLink(longLink);
        }

        /** Completes on the main looper; fails when no long link was set. */
        @NonNull
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            final TaskCompletionSource<ShortDynamicLink> source = new TaskCompletionSource<>();
            final Uri link = longLink;
            // Completes on a later main-looper turn with no network request, using longLink as it
            // is now, so a later setLongLink is ignored; Firebase completes it only after its
            // server answers.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (link == null) {
                    source.setException(new IllegalArgumentException("Long link must be set."));
                    return;
                }
                final Uri preview = link.buildUpon().appendQueryParameter("d", "1").build();
                source.setResult(new ShortDynamicLink() {
                    @Override
                    public Uri getShortLink() {
                        return link;
                    }

                    @Override
                    public Uri getPreviewLink() {
                        return preview;
                    }
                });
            });
            return source.getTask();
        }
    }
}
