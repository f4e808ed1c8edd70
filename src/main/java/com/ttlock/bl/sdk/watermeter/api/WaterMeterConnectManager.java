/*
 * Keeps the parameters of the current job and turns a mac string into connection checks and
 * connect calls on WaterGattCallbackHelper.
 */
package com.ttlock.bl.sdk.watermeter.api;

import android.bluetooth.BluetoothAdapter;

import com.ttlock.bl.sdk.watermeter.model.ConnectParam;

class WaterMeterConnectManager {

    private static final WaterMeterConnectManager instance = new WaterMeterConnectManager();
    private ConnectParam connectParam;

    static WaterMeterConnectManager getInstance() { return instance; }

    void setConnectParam(ConnectParam connectParam) { this.connectParam = connectParam; }

    ConnectParam getConnectParam() { return connectParam; }

    boolean isConnected(String mac) { return WaterGattCallbackHelper.getInstance().isConnected(mac); }

    /**
     * getRemoteDevice throws IllegalArgumentException unless the mac has the form
     * XX:XX:XX:XX:XX:XX with upper-case hex.
     */
    void connect(String mac) { WaterGattCallbackHelper.getInstance().connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)); }
}
