/*
 * Receives each scan result as it arrives; it has no failure method.
 */
package com.ttlock.bl.sdk.watermeter.callback;

import android.bluetooth.le.ScanResult;

public interface ScanWaterMeterCallback {
    void onScan(ScanResult scanResult);
}
