/*
 * Holds the callback and action number of the current job. WaterMeterClient sets them before each
 * call, and a new job replaces the previous one.
 */
package com.ttlock.bl.sdk.watermeter.api;

import com.ttlock.bl.sdk.watermeter.callback.WaterMeterCallback;

class WaterMeterCallbackManager {

    private static final WaterMeterCallbackManager instance = new WaterMeterCallbackManager();
    private WaterMeterCallback callback;
    private int actionType;

    static WaterMeterCallbackManager getInstance() { return instance; }

    void setCallback(int actionType, WaterMeterCallback callback) {
        this.actionType = actionType;
        this.callback = callback;
    }

    WaterMeterCallback getCallback() { return callback; }

    int getActionType() { return actionType; }

    /**
     * True once any callback has been set; nothing here ever clears it.
     */
    boolean shouldConnect() { return callback != null; }
}
