/*
 * Reports that switching the water on or off finished; failures arrive through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface SetWaterOnOffCallback extends WaterMeterCallback {
    void onSetSuccess();
}
