/*
 * Reports that the feature-value query finished, with no value passed back.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface GetFeatureValueCallback extends WaterMeterCallback {
    void onGetFeatureValueSuccess();
}
