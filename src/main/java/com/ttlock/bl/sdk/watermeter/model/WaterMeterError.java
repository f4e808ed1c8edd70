/*
 * Failure kinds passed to onFail, each carrying a sub code, a message and a description. Each
 * constant is one shared instance, so calling a setter changes what every later holder of that
 * constant reads.
 */
package com.ttlock.bl.sdk.watermeter.model;

public enum WaterMeterError {
    NET_ERROR, REQUEST_ERROR;

    private int subCode;
    private String errorMsg, description;

    public int getSubCode() { return subCode; }
    public void setSubCode(int subCode) { this.subCode = subCode; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
