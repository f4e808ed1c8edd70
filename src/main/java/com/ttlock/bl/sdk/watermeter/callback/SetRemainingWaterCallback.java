/*
 * Reports success with onSetSuccess, the same signature as two other interfaces.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface SetRemainingWaterCallback extends WaterMeterCallback {
    void onSetSuccess();
}
