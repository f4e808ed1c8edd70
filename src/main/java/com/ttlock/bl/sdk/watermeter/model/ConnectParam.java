/*
 * Mutable holder for one job's inputs: the mac, name, pay mode, price, usage, power state,
 * remainder and recharge amounts, and a raw parameter map. Each job fills only the fields it
 * needs. The rest keep the defaults null, 0, 0.0 or false, so a zero cannot be told apart from a
 * value that was never set.
 */
package com.ttlock.bl.sdk.watermeter.model;

import java.util.Map;

public class ConnectParam {

    private Map params;
    private String mac, name;
    private int payMode;
    private double price, totalUsage, chargeAmount, rechargeM3;
    private boolean powerOn;
    /**
     * Unlike the other amounts this is text, so a value such as "7.5" passes through exactly as
     * written.
     */
    private String remainderM3;

    public Map getParams() { return params; }
    public void setParams(Map params) { this.params = params; }
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getPayMode() { return payMode; }
    public void setPayMode(int payMode) { this.payMode = payMode; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }
    public double getTotalUsage() { return totalUsage; }
    public void setTotalUsage(double totalUsage) { this.totalUsage = totalUsage; }
    public boolean isPowerOn() { return powerOn; }
    public void setPowerOn(boolean powerOn) { this.powerOn = powerOn; }
    public String getRemainderM3() { return remainderM3; }
    public void setRemainderM3(String remainderM3) { this.remainderM3 = remainderM3; }
    public double getChargeAmount() { return chargeAmount; }
    public void setChargeAmount(double chargeAmount) { this.chargeAmount = chargeAmount; }
    public double getRechargeM3() { return rechargeM3; }
    public void setRechargeM3(double rechargeM3) { this.rechargeM3 = rechargeM3; }
}
