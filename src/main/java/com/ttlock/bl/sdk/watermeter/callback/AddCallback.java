/*
 * Reports a successful bind along with the firmware strings read while connecting.
 */
package com.ttlock.bl.sdk.watermeter.callback;

import com.ttlock.bl.sdk.entity.FirmwareInfo;

public interface AddCallback extends WaterMeterCallback {
    void onAddSuccess(FirmwareInfo firmwareInfo);
}
