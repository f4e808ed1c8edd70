/*
 * Shared harness for the meter tests, and a runnable walk-through of one meter's life: scan, bind
 * with a pay mode, recharge, switch off, query, unbind, and query again. start grants Bluetooth
 * permissions, turns the shadow adapter on, registers a MeterStub for the mac and builds a new
 * CommandServer before configuring the SDK. run turns every callback into one line of text and
 * returns the last one heard. client is the shared singleton, so its state carries from one test
 * to the next.
 */
package com.ttlock.bl.sdk.watermeter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.ttlock.bl.sdk.entity.FirmwareInfo;
import com.ttlock.bl.sdk.watermeter.api.WaterMeterClient;
import com.ttlock.bl.sdk.watermeter.callback.*;
import com.ttlock.bl.sdk.watermeter.model.WaterMeterError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Proxy;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import stubs.*;

@RunWith(RobolectricTestRunner.class)
public class WaterMeterExample {

    static final WaterMeterClient client = WaterMeterClient.getDefault();
    /**
     * Replaced on each start; run reads and clears its request list.
     */
    static CommandServer server;

    // The app's part: permissions, Bluetooth on, stand-ins, then the SDK.
    static void start(String mac) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The constructor registers the meter on the shadow scanner and device, so no reference
        // needs to be kept.
        new MeterStub(mac, "Meter " + mac.substring(12));
        server = new CommandServer();
        client.setRequestConfig(server.url, "client-1", "token-1");
        client.init(app);
    }

    /**
     * One type that implements every callback, so a single proxy can serve any job; the three
     * onSetSuccess methods merge into one.
     */
    interface Callbacks extends ScanWaterMeterCallback, AddCallback, DeleteCallback, SetWorkModeCallback, SetTotalUsageCallback,
            SetWaterOnOffCallback, ClearRemainingWaterCallback, ReadDataCallback, EnterUpgradeModeCallback, GetFeatureValueCallback,
            RechargeCallback, SetRemainingWaterCallback {
    }

    // Runs a job until a callback is heard; prints it and the server's requests.
    static String run(Consumer<Callbacks> job) {
        server.requests.clear();
        // An array, so the lambda can write to it; each callback overwrites the last.
        String[] heard = new String[1];
        job.accept((Callbacks) Proxy.newProxyInstance(Callbacks.class.getClassLoader(), new Class<?>[] {Callbacks.class}, (proxy, method, arguments) -> {
            // A method without arguments prints just its name. Scan results, firmware and errors
            // become readable text; for example, a scan gives "onScan C0:FF:EE:00:14:11 Meter
            // 14:11".
            Object argument = arguments == null ? "" : arguments[0];
            if (argument instanceof ScanResult result) argument = result.getDevice().getAddress() + " " + result.getScanRecord().getDeviceName();
            if (argument instanceof FirmwareInfo info) argument = info.getModelNum() + " " + info.getHardwareRevision() + " " + info.getFirmwareRevision();
            if (argument instanceof WaterMeterError error) argument = error + " " + error.getSubCode() + " " + error.getErrorMsg() + ": " + error.getDescription();
            System.out.println(heard[0] = (method.getName() + " " + argument).trim());
            // Every callback returns void, so null is a fitting answer.
            return null;
        }));
        // Idles the main looper, where GATT callbacks and notifications are posted, up to 1000
        // times 10 ms, about 10 s in all. If nothing is heard in that time it returns null.
        for (int i = 0; i < 1000 && heard[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10000000);
        }
        server.requests.forEach(request -> System.out.println("  server received " + request));
        return heard[0];
    }

    @Test
    public void example() throws Exception {
        // The walk-through has no setUp, so it calls start itself with its own mac.
        String mac = "C0:FF:EE:00:14:11";
        start(mac);
        run(client::startScan);
        client.stopScan();
        // Pay mode 1, so the price 3.5 is sent along.
        run(callback -> client.batchBindWithPayMode("Flat 4", mac, 1, 3.5, callback));
        run(callback -> client.recharge(mac, 50, 12.5, callback));
        run(callback -> client.setPowerOn(mac, false, callback));
        run(callback -> client.queryState(mac, callback));
        run(callback -> client.batchUnbind(mac, callback));
        // This query follows the unbind, so the server declines it with 4003.
        run(callback -> client.queryState(mac, callback));
    }
}
