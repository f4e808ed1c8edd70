/*
 * Checks each public job of WaterMeterClient end to end against MeterStub and CommandServer, which
 * setUp rebuilds for every test. The job helper binds first where needed, runs the job and
 * compares the callback text it hears. It then checks the three server requests. The first must
 * carry neither randomResponse nor executeResponse. The next two must carry randomResponse and the
 * job's commandUsage, and the last must also carry executeResponse.
 */
package com.ttlock.bl.sdk.watermeter;

import static com.ttlock.bl.sdk.watermeter.WaterMeterExample.*;
import static org.junit.Assert.*;
import static stubs.MeterStub.*;

import com.ttlock.bl.sdk.util.DigitUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class WaterMeterClientTest {

    private static final String ADDED = "onAddSuccess " + MODEL + " " + HARDWARE + " " + FIRMWARE;
    private static int meters;
    /**
     * JUnit creates a new instance for each test, so the static counter gives each test its own
     * mac; the first is C0:FF:EE:00:00:01, and its name ends "00:01".
     */
    private final String mac = String.format("C0:FF:EE:00:00:%02X", ++meters);

    @Before
    public void setUp() throws Exception {
        start(mac);
    }

    // Later steps carry the usage, values (null: none) and replies; the first, none.
    private void job(String result, Consumer<Callbacks> job, String usage, String... keysAndValues) {
        // CommandServer declines every usage except BATCH_BIND for a mac it has not bound, so
        // other jobs need a finished bind first. run clears the request list, so this bind's
        // requests are not counted below.
        if (!usage.equals("BATCH_BIND")) run(callback -> client.batchBind(Map.of("mac", mac), callback));
        assertEquals(result, run(job));
        assertFalse(server.requests.get(0).containsKey("randomResponse") || server.requests.get(0).containsKey("executeResponse"));
        // Requests 1 and 2 must both carry the usage and every given field.
        for (Map<String, String> request : server.requests.subList(1, 3)) {
            assertTrue(request.containsKey("randomResponse") && usage.equals(request.get("commandUsage")));
            // A pair whose value is null passes only when that form field is absent altogether.
            for (int i = 0; i < keysAndValues.length; i += 2) assertEquals(keysAndValues[i + 1], request.get(keysAndValues[i]));
        }
        assertTrue(server.requests.get(2).containsKey("executeResponse"));
    }

    @Test
    public void scan() {
        assertEquals("onScan " + mac + " Meter " + mac.substring(12), run(client::startScan));
    }

    @Test
    public void batchBind() {
        // payMode is given as the int 3, but it must reach the server as the text "3".
        job(ADDED, callback -> client.batchBind(Map.of("mac", mac, "number", "B7", "payMode", 3), callback), "BATCH_BIND", "number", "B7", "payMode", "3");
    }

    @Test
    public void batchBindWithPayModeSendsTheFirmwareAndThePriceForPayModeOneAlone() {
        job(ADDED, callback -> client.batchBindWithPayMode("A1", mac, 1, 3.5, callback), "BATCH_BIND", "number", "A1", "payMode", "1", "price", "3.5",
                "modelNum", MODEL, "hardwareRevision", HARDWARE, "firmwareRevision", FIRMWARE);
        // Pay mode 2 sends no price, while pay mode 1 above sends 3.5 and the model, hardware and
        // firmware read from the meter.
        job(ADDED, callback -> client.batchBindWithPayMode("A1", mac, 2, 3.5, callback), "BATCH_BIND", "payMode", "2", "price", null);
    }

    @Test
    public void updatePayModeSendsThePriceForPayModeOneAlone() {
        job("onSetWorkModeSuccess", callback -> client.updatePayMode(mac, 1, 2.25, callback), "UPDATE_PAY_MODE", "payMode", "1", "price", "2.25");
        // Pay mode 0 leaves the price out, just as every mode other than 1 does.
        job("onSetWorkModeSuccess", callback -> client.updatePayMode(mac, 0, 2.25, callback), "UPDATE_PAY_MODE", "payMode", "0", "price", null);
    }

    @Test
    public void batchUnbind() {
        job("onDeleteSuccess", callback -> client.batchUnbind(mac, callback), "BATCH_UN_BIND", "mac", mac);
    }

    @Test
    public void setTotalUsage() {
        job("onSetSuccess", callback -> client.setTotalUsage(mac, 120.5, callback), "SET_TOTAL_M3", "totalM3", "120.5");
    }

    @Test
    public void setPowerOn() {
        job("onSetSuccess", callback -> client.setPowerOn(mac, true, callback), "SET_ON_OFF", "onOff", "1");
    }

    @Test
    public void setRemainderM3() {
        job("onSetSuccess", callback -> client.setRemainderM3(mac, "7.5", callback), "SET_REMAINDER_M3", "remainderM3", "7.5");
    }

    @Test
    public void clearMeter() {
        job("onClearSuccess", callback -> client.clearMeter(mac, callback), "CLEAR_METER");
    }

    @Test
    public void queryState() {
        job("onReadSuccess", callback -> client.queryState(mac, callback), "QUERY_STATE");
    }

    @Test
    public void queryFeatureValue() {
        job("onGetFeatureValueSuccess", callback -> client.queryFeatureValue(mac, callback), "QUERY_FEATURE_VALUE");
    }

    @Test
    public void startUpgradeMeter() {
        job("onEnterUpgradeModeSuccess", callback -> client.startUpgradeMeter(mac, callback), "UPGRADE_METER");
    }

    @Test
    public void rechargeLeavesOutAZeroAmount() {
        job("onRechargeSuccess", callback -> client.recharge(mac, 20, 4, callback), "RECHARGE", "rechargeAmount", "20.0", "rechargeM3", "4.0");
        // A zero amount is left out, and 20 appears as "20.0" because the value is a double.
        job("onRechargeSuccess", callback -> client.recharge(mac, 0, 4, callback), "RECHARGE", "rechargeAmount", null, "rechargeM3", "4.0");
    }

    @Test
    public void failures() {
        Consumer<Callbacks> clearMeter = callback -> client.clearMeter(mac, callback);
        // The bind's first request is allowed to reach the server. The config then points at port
        // 1, where nothing listens, so later steps fail to connect and the job reports NET_ERROR.
        assertTrue(run(callback -> {
            client.batchBind(Map.of("mac", mac), callback);
            while (server.requests.isEmpty()) Thread.yield();
            client.setRequestConfig("http://127.0.0.1:1/", null, null);
        }).startsWith("onFail NET_ERROR"));
        // Restores the working server; the failed bind left the mac unbound.
        client.setRequestConfig(server.url, "client-1", "token-1");
        // The expected text is built from the error, its sub code, message and description, in the
        // order run formats them.
        assertEquals("onFail REQUEST_ERROR 4003 not allowed: CLEAR_METER declined for " + mac, run(clearMeter));
        // The job stops at the declined first step and never sends randomResponse.
        assertFalse(server.requests.get(0).containsKey("randomResponse"));
        // Removing executeCommand from the url leaves a path with no handler, so the reply is not
        // the JSON answer and the job ends in REQUEST_ERROR.
        client.setRequestConfig(server.url.replace("executeCommand", ""), "client-1", "token-1");
        assertTrue(run(clearMeter).startsWith("onFail REQUEST_ERROR"));
    }

    @Test
    public void hexRoundTrip() {
        // Covers CR 13, LF 10 and the sign edges -1, 127 and -128, which must print as FF, 7F and
        // 80 and parse back.
        byte[] bytes = {0, 13, 10, -1, 127, -128};
        assertEquals("000D0AFF7F80", DigitUtil.byteArrayToUpperHexString(bytes));
        assertArrayEquals(bytes, DigitUtil.hexString2ByteArray("000D0AFF7F80"));
    }
}
