/*
 * Reports that a pay-mode update finished; failures arrive through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface SetWorkModeCallback extends WaterMeterCallback {
    void onSetWorkModeSuccess();
}
