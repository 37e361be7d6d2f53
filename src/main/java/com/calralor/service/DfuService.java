package com.calralor.service;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * This is a DfuBaseService subclass; its only change is the notification target.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // No activity is opened from the DFU notification.
        return null;
    }
}
