package com.moko.support.callback;

import com.moko.support.entity.OrderType;

/**
 * Stands in for the MOKO beacon SDK's connection and order callbacks. All run on the main thread.
 */
public interface MokoResponseCallback {
    void onConnectSuccess();

    void onDisConnected();

    void onOrderResult(OrderType orderType, byte[] value);

    void onOrderTimeout(OrderType orderType);

    void onOrderFinish();
}
