/*
 * Holds a meter's model number, hardware revision and firmware revision as strings.
 * WaterGattCallbackHelper fills them from three characteristic reads in the order model, firmware,
 * hardware, and until then they are null.
 */
package com.ttlock.bl.sdk.entity;

public class FirmwareInfo {

    private String modelNum, hardwareRevision, firmwareRevision;

    public String getModelNum() { return modelNum; }
    public void setModelNum(String modelNum) { this.modelNum = modelNum; }
    public String getHardwareRevision() { return hardwareRevision; }
    public void setHardwareRevision(String hardwareRevision) { this.hardwareRevision = hardwareRevision; }
    public String getFirmwareRevision() { return firmwareRevision; }
    public void setFirmwareRevision(String firmwareRevision) { this.firmwareRevision = firmwareRevision; }
}
