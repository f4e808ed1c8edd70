/*
 * Public entry point: one shared instance that forwards scans and meter jobs to a single
 * WaterMeterApi. Each job first stores its callback and an action number in
 * WaterMeterCallbackManager, then calls the matching WaterMeterApi method. Only one job's callback
 * is held at a time, so a new call replaces an unfinished one. init must run before any job so the
 * GATT helper has a Context and the same WaterMeterApi, and setRequestConfig supplies the server
 * url and credentials.
 */
package com.ttlock.bl.sdk.watermeter.api;

import android.content.Context;

import com.ttlock.bl.sdk.watermeter.callback.*;

import java.util.Map;

public class WaterMeterClient {

    private static final WaterMeterClient instance = new WaterMeterClient();
    /**
     * The same api object is passed to the GATT helper in init, so GATT events and the jobs below
     * meet in one place.
     */
    private final WaterMeterApi waterMeterApi = new WaterMeterApi();

    public static WaterMeterClient getDefault() { return instance; }

    /**
     * The application context is stored, so the long-lived helper holds no Activity.
     */
    public void init(Context context) { WaterGattCallbackHelper.getInstance().init(context.getApplicationContext(), waterMeterApi); }

    public void setRequestConfig(String url, String clientId, String accessToken) {
        waterMeterApi.setRequestConfig(url, clientId, accessToken);
    }

    public void startScan(ScanWaterMeterCallback callback) { waterMeterApi.startScan(callback); }

    public void stopScan() { waterMeterApi.stopScan(); }

    /**
     * Stores the callback before the job starts, then returns the shared api so each public method
     * is one chained call.
     */
    private WaterMeterApi register(int actionType, WaterMeterCallback callback) {
        WaterMeterCallbackManager.getInstance().setCallback(actionType, callback);
        return waterMeterApi;
    }

    /**
     * Action numbers run from 1 to 10 in the order below. Both bind methods use 1, and
     * setRemainderM3 uses 12.
     */
    public void batchBind(Map params, AddCallback callback) { register(1, callback).batchBind(params); }

    public void batchBindWithPayMode(String name, String mac, int payMode, double price, AddCallback callback) {
        register(1, callback).batchBindWithPayMode(name, mac, payMode, price);
    }

    public void batchUnbind(String mac, DeleteCallback callback) { register(2, callback).batchUnbind(mac); }

    public void updatePayMode(String mac, int payMode, double price, SetWorkModeCallback callback) {
        register(3, callback).updatePayMode(mac, payMode, price);
    }

    public void setTotalUsage(String mac, double totalUsage, SetTotalUsageCallback callback) {
        register(4, callback).setTotalUsage(mac, totalUsage);
    }

    public void setPowerOn(String mac, boolean isPowerOn, SetWaterOnOffCallback callback) {
        register(5, callback).setPowerOn(mac, isPowerOn);
    }

    public void clearMeter(String mac, ClearRemainingWaterCallback callback) { register(6, callback).clearMeter(mac); }

    public void queryState(String mac, ReadDataCallback callback) { register(7, callback).queryState(mac); }

    public void startUpgradeMeter(String mac, EnterUpgradeModeCallback callback) { register(8, callback).startUpgradeMeter(mac); }

    public void queryFeatureValue(String mac, GetFeatureValueCallback callback) { register(9, callback).queryFeatureValue(mac); }

    public void recharge(String mac, double rechargeAmount, double rechargeM3, RechargeCallback callback) {
        register(10, callback).recharge(mac, rechargeAmount, rechargeM3);
    }

    /**
     * The remainder stays a String all the way down, so text such as "7.5" reaches the server
     * exactly as given.
     */
    public void setRemainderM3(String mac, String remainderM3, SetRemainingWaterCallback callback) {
        register(12, callback).setRemainderM3(mac, remainderM3);
    }
}
