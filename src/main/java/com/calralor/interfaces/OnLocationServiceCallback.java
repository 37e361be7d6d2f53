/*
 * Receives updates pushed from a location service: speed and accuracy, riding and door status
 * text, a feet distance, the selected beacon and sensor, and a stop-test signal.
 */
package com.calralor.interfaces;

import com.calralor.model.BeaconConfig;
import com.calralor.model.Device;

public interface OnLocationServiceCallback {
    void updateSpeedAndAccuracy(double s, float a);
    void updateRidingStatus(String status);
    void updateDoorOpenClose(String status);
    void updateDoorOpenCloseTry(String status);
    void updateFeetDistance(int i);
    void updateSensorAndDeviceSelectionUI(BeaconConfig device,Device sensor);
    void stopTest();
}
