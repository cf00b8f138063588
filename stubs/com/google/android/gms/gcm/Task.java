/* Stand-in for GCM Network Manager's Task: the description of a job for a GcmTaskService (tag, service, extras); the scheduling constraints are kept but not enforced. */
package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Unlike the library's Task, this one is not Parcelable, so it cannot be put into an Intent or
 * Bundle.
 */
public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    private final String tag;
    private final String serviceName;
    private final Bundle extras;
    private final boolean persisted;
    private final boolean updateCurrent;
    private final int requiredNetwork;
    private final boolean requiresCharging;

    protected Task(Builder builder) {
        if (builder.serviceName == null) {
            throw new IllegalArgumentException("Task needs a service (setService)");
        }
        if (builder.tag == null) {
            throw new IllegalArgumentException("Task needs a tag (setTag)");
        }
        tag = builder.tag;
        serviceName = builder.serviceName;
        extras = builder.extras == null ? null : new Bundle(builder.extras);
        persisted = builder.persisted;
        updateCurrent = builder.updateCurrent;
        requiredNetwork = builder.requiredNetwork;
        requiresCharging = builder.requiresCharging;
    }

    public String getTag() {
        return tag;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Bundle getExtras() {
        return extras;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public boolean isUpdateCurrent() {
        return updateCurrent;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }

    public boolean getRequiresCharging() {
        return requiresCharging;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{tag=" + tag + ", service=" + serviceName + "}";
    }

    public abstract static class Builder {
        protected String tag;
        protected String serviceName;
        protected Bundle extras;
        protected boolean persisted;
        protected boolean updateCurrent;
        protected int requiredNetwork = NETWORK_STATE_CONNECTED;
        protected boolean requiresCharging;

        public abstract Builder setService(Class<? extends GcmTaskService> service);

        public abstract Builder setTag(String tag);

        public abstract Builder setExtras(Bundle extras);

        public abstract Builder setPersisted(boolean persisted);

        public abstract Builder setUpdateCurrent(boolean updateCurrent);

        public abstract Builder setRequiredNetwork(int requiredNetwork);

        public abstract Builder setRequiresCharging(boolean requiresCharging);

        public abstract Task build();
    }
}
