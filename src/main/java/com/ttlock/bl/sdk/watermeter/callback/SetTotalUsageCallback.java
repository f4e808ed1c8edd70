/*
 * Reports that setting the total usage finished, through onSetSuccess without arguments.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface SetTotalUsageCallback extends WaterMeterCallback {
    void onSetSuccess();
}
