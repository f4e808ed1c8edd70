/*
 * Read-only result of one server request: the finish and success flags, the meter code and its
 * messages, and the next command with its usage. It has no setters, so only JSON deserialising
 * fills it; CommandServer answers with these same key names.
 */
package com.ttlock.bl.sdk.electricmeter.model;

public class ElectricMeterRequestResult {

    private boolean finish, success;
    private int meterCode;
    private String meterMsgEn, meterDetailInfo, commandStr, nextCommand, nextCommandUsage;

    public boolean isFinish() { return finish; }
    public boolean isSuccess() { return success; }
    public int getMeterCode() { return meterCode; }
    public String getMeterMsgEn() { return meterMsgEn; }
    public String getMeterDetailInfo() { return meterDetailInfo; }
    public String getCommandStr() { return commandStr; }
    public String getNextCommand() { return nextCommand; }
    public String getNextCommandUsage() { return nextCommandUsage; }
}
