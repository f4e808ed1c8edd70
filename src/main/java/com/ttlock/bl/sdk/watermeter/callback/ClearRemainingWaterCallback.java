/*
 * Reports that clearing the meter finished; failures arrive through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface ClearRemainingWaterCallback extends WaterMeterCallback {
    void onClearSuccess();
}
