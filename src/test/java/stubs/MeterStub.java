// Stand-in for the water meter, a Bluetooth LE device, on Robolectric's shadows: it advertises the meter
// service, serves Device Information and answers each command line.
package stubs;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

public class MeterStub extends BluetoothGattCallback {

    /**
     * The values served by the three information reads, which the tests compare with the
     * FirmwareInfo the SDK reports.
     */
    public static final String MODEL = "WM-20", FIRMWARE = "FW-3.4.5", HARDWARE = "HW-1.2";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds written text that no CR LF has ended yet.
     */
    private String line = "";
    private BluetoothGattCharacteristic notify;
    /**
     * The SDK's own callback, saved so that every event can be passed on after this class has seen
     * it.
     */
    private BluetoothGattCallback sdk;

    public MeterStub(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // Six header bytes plus the name, so "Meter 00:01" takes 14 bytes. The record carries the
        // meter service and the name that getDeviceName returns.
        byte[] record = ByteBuffer.allocate(name.length() + 6).put(new byte[] {3, 3, 0x11, 0x14, (byte) (name.length() + 1), 9}).put(name.getBytes()).array();
        // -60 is the RSSI, and 0 is the timestamp in nanoseconds.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0));
        // Runs when the SDK calls connectGatt. It swaps this object in as the gatt's callback
        // while keeping the SDK's, and builds the services the helper looks up.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            sdk = shadow.getGattCallback();
            shadow.setGattCallback(this);
            // Service 0x1411 holds notify 0x1412 with its 0x2902 descriptor and write 0x1413,
            // matching the ids WaterGattCallbackHelper asks for.
            BluetoothGattService meter = new BluetoothGattService(uuid(0x1411), 0), information = new BluetoothGattService(uuid(0x180A), 0);
            notify = new BluetoothGattCharacteristic(uuid(0x1412), PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), 0));
            meter.addCharacteristic(notify);
            meter.addCharacteristic(new BluetoothGattCharacteristic(uuid(0x1413), PROPERTY_WRITE, 0));
            String[] values = {MODEL, FIRMWARE, HARDWARE};
            int[] ids = {0x2A24, 0x2A26, 0x2A27};
            // Model, firmware and hardware go into 0x2A24, 0x2A26 and 0x2A27, matching the
            // helper's read chain.
            for (int i = 0; i < 3; i++) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(ids[i]), PROPERTY_READ, 0);
                characteristic.setValue(values[i]);
                information.addCharacteristic(characteristic);
            }
            shadow.addDiscoverableService(meter);
            shadow.addDiscoverableService(information);
            // Allows the SDK's setCharacteristicNotification call on this characteristic.
            shadow.allowCharacteristicNotification(notify);
            // Posted rather than called at once, so the connection is reported after connectGatt
            // has returned and the SDK has stored its gatt.
            main.post(() -> shadow.notifyConnection(mac));
        });
    }

    private static UUID uuid(int id) { return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id)); }

    /**
     * Each event the shadow raises is handed to the SDK unchanged.
     */
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) { sdk.onConnectionStateChange(gatt, status, newState); }
    public void onServicesDiscovered(BluetoothGatt gatt, int status) { sdk.onServicesDiscovered(gatt, status); }
    /**
     * This uses the byte[] overload; BluetoothGattCallback's default sends it on to the older
     * onCharacteristicRead that the helper overrides.
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) { sdk.onCharacteristicRead(gatt, characteristic, value, status); }
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) { sdk.onDescriptorWrite(gatt, descriptor, status); }

    // Answers each written line in 20-byte notifications: a random key, or OK and the command.
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Written chunks are joined until CR LF, so command holds the whole line, for example
        // "RANDOM_KEY\r\n".
        String command = line += new String(characteristic.getValue(), UTF_8);
        if (command.endsWith("\r\n")) {
            line = "";
            // A line starting with RANDOM_KEY gets a random long such as "-42\r\n". Any other line
            // is echoed as "OK " plus the line, keeping its CR LF so the SDK sees the line end.
            byte[] reply = (command.startsWith("RANDOM_KEY") ? new Random().nextLong() + "\r\n" : "OK " + command).getBytes(UTF_8);
            main.post(() -> {
                // The reply goes out in 20-byte slices, so 45 bytes arrive as 20, 20 and 5 and the
                // SDK must join them. Posting places them after the write callback below.
                for (int start = 0; start < reply.length; start += 20) {
                    notify.setValue(Arrays.copyOfRange(reply, start, Math.min(start + 20, reply.length)));
                    sdk.onCharacteristicChanged(gatt, notify, notify.getValue());
                }
            });
        }
        // Every write is acknowledged to the SDK, whether or not it ended a line.
        sdk.onCharacteristicWrite(gatt, characteristic, status);
    }
}
