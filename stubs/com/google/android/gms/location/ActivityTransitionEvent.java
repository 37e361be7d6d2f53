package com.google.android.gms.location;

import java.io.Serializable;

/** Stand-in for Play services' ActivityTransitionEvent: one transition (when it happened is not kept). */
public final class ActivityTransitionEvent implements Serializable {

    private final int activityType;
    private final int transitionType;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }
}
