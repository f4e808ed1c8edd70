/*
 * The common failure path for every meter job, carrying a WaterMeterError.
 */
package com.ttlock.bl.sdk.watermeter.callback;

import com.ttlock.bl.sdk.watermeter.model.WaterMeterError;

public interface WaterMeterCallback {
    void onFail(WaterMeterError error);
}
