/*
 * Reports that a recharge finished; failures arrive through the inherited onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface RechargeCallback extends WaterMeterCallback {
    void onRechargeSuccess();
}
