/*
 * Runs one Bluetooth LE scan filtered to a single service UUID and hands every matching result to
 * a ScanWaterMeterCallback. The one shared instance keeps the ScanCallback from the last start, so
 * stopScan stops that scan.
 */
package com.ttlock.bl.sdk.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.*;
import android.os.ParcelUuid;

import com.ttlock.bl.sdk.watermeter.callback.ScanWaterMeterCallback;

import java.util.Collections;

public class BaseScanManager {

    private static final BaseScanManager instance = new BaseScanManager();
    private ScanCallback scanCallback;

    public static BaseScanManager getInstance() { return instance; }

    public void startScan(String serviceUuid, ScanWaterMeterCallback scanWaterMeterCallback) {
        // This is replaced on each start, so stopScan only ever stops the most recent scan.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                scanWaterMeterCallback.onScan(result);
            }
        };
        // ParcelUuid.fromString throws for a malformed UUID string before any scan begins.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceUuid)).build();
        getScanner().startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
    }

    public void stopScan() { getScanner().stopScan(scanCallback); }

    private BluetoothLeScanner getScanner() { return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner(); }
}
