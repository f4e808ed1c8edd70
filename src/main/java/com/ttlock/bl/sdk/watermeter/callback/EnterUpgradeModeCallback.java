/*
 * Reports that the upgrade job finished; no data is passed back.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface EnterUpgradeModeCallback extends WaterMeterCallback {
    void onEnterUpgradeModeSuccess();
}
