package com.moko.support.task;

import com.moko.support.entity.OrderType;

/**
 * Stands in for the MOKO beacon SDK's OrderTask: one read or write of a beacon characteristic.
 */
public class OrderTask {
    public final OrderType orderType;
    /**
     * Bytes to write; null reads the characteristic.
     */
    public final byte[] data;

    public OrderTask(OrderType orderType, byte[] data) {
        this.orderType = orderType;
        this.data = data;
    }

    /**
     * Written orders on these characteristics are answered by a notification, not by the write.
     */
    public boolean answersByNotification() {
        return data != null && (orderType == OrderType.changePassword || orderType == OrderType.writeAndNotify);
    }
}
