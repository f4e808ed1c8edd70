/*
 * Reports that an unbind finished; failures arrive through the inherited onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface DeleteCallback extends WaterMeterCallback {
    void onDeleteSuccess();
}
