/*
 * Three notifications: tracking started, movement detected, and movement stopped.
 */
package com.calralor.interfaces;

public interface OnMovementServiceCallback {
    void startMovementTracking();
    void movementDetected();
    void movementStopped();
}
