/*
 * Reports that the state query finished; no reading is passed back.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface ReadDataCallback extends WaterMeterCallback {
    void onReadSuccess();
}
