package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play services' ActivityTransitionRequest: the transitions to be told about. */
public final class ActivityTransitionRequest {

    private final List<ActivityTransition> transitions;

    /**
     * Empty lists are accepted; Play services rejects empty or duplicated transitions.
     */
    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = new ArrayList<>(transitions);
    }

    boolean wants(ActivityTransitionEvent event) {
        for (ActivityTransition transition : transitions) {
            if (transition.getActivityType() == event.getActivityType()
                    && transition.getTransitionType() == event.getTransitionType()) {
                return true;
            }
        }
        return false;
    }
}
