package com.calralor.eventbus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the app. Events are posted from MQTT, network and service threads, so the
 * bus does not enforce the main thread.
 */
public class GlobalBus {
    private static Bus sBus;

    public static synchronized Bus getBus() {
        if (sBus == null)
            sBus = new Bus(ThreadEnforcer.ANY);
        return sBus;
    }
}
