/* Stand-in for GCM Network Manager's OneoffTask: a task run once; its execution window is recorded, and the stand-in GcmNetworkManager runs it soon. */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    private final long windowStart;
    private final long windowEnd;

    protected OneoffTask(Builder builder) {
        super(builder);
        windowStart = builder.windowStart;
        windowEnd = builder.windowEnd;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public long getWindowEnd() {
        return windowEnd;
    }

    public static class Builder extends Task.Builder {
        private long windowStart = -1;
        private long windowEnd = -1;

        public Builder() {
        }

        /** Window in seconds from now. */
        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            if (windowStartDelaySeconds < 0 || windowEndDelaySeconds < windowStartDelaySeconds) {
                throw new IllegalArgumentException("Bad execution window: " + windowStartDelaySeconds
                        + ".." + windowEndDelaySeconds);
            }
            windowStart = windowStartDelaySeconds;
            windowEnd = windowEndDelaySeconds;
            return this;
        }

        @Override
        public Builder setService(Class<? extends GcmTaskService> service) {
            serviceName = service == null ? null : service.getName();
            return this;
        }

        @Override
        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        @Override
        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        @Override
        public Builder setPersisted(boolean persisted) {
            this.persisted = persisted;
            return this;
        }

        @Override
        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        @Override
        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        @Override
        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        @Override
        public OneoffTask build() {
            if (windowStart < 0) {
                throw new IllegalArgumentException("OneoffTask needs an execution window");
            }
            return new OneoffTask(this);
        }
    }
}
