/*
 * Holds a context and a target IP address for UDP messaging on port 6668. sendMessage starts a new
 * background thread on each call.
 */
package com.calralor.utility;

import android.content.Context;
import android.os.Handler;

public class UDP_Client {

    private static final String TAG = "UDP_Client";
    /**
     * This is the same port that UDP_Client_ uses.
     */
    private final int portVal = 6668;
    private Context context;
    private String ipVal = "";

    public UDP_Client(Context context, String ipVal) {
        this.context = context;
        this.ipVal = ipVal;
    }

    public void sendMessage(String message) {
        new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });

        thread.start();

    }
}
