/*
 * Drives the single GATT link to a meter. The steps are: connect, discover services, read the
 * model, firmware and hardware strings one after another, then enable notifications on the meter's
 * notify characteristic and call WaterMeterApi.sendCommand. Each GATT operation starts from the
 * callback of the one before it, because Android's GATT accepts only one outstanding operation at
 * a time. Commands go out through sendCommand. Notification chunks are joined until CR LF ends a
 * line, and that line, without the CR LF, goes to WaterMeterApi.onDataReceived. All callbacks run
 * on the main looper through the Handler given to connectGatt.
 */
package com.ttlock.bl.sdk.watermeter.api;

import android.bluetooth.*;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ttlock.bl.sdk.entity.FirmwareInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

class WaterGattCallbackHelper extends BluetoothGattCallback {

    private static final WaterGattCallbackHelper instance = new WaterGattCallbackHelper();
    private Context context;
    private WaterMeterApi waterMeterApi;
    private BluetoothGatt gatt;
    private boolean ready;
    private FirmwareInfo firmwareInfo;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Holds notification text that no CR LF has ended yet. ISO-8859-1 maps each byte to one char,
     * so bytes come back unchanged.
     */
    private String received = "";

    static WaterGattCallbackHelper getInstance() { return instance; }

    /**
     * Expands a 16-bit id into the Bluetooth base UUID; for example, 0x2A24 gives
     * 00002a24-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(int id) { return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id)); }

    void init(Context context, WaterMeterApi waterMeterApi) {
        this.context = context;
        this.waterMeterApi = waterMeterApi;
    }

    void connect(BluetoothDevice device) {
        // Closes any earlier link so only one gatt is open, and clears ready and firmwareInfo so
        // isConnected stays false until the new link finishes setup.
        if (gatt != null) gatt.close();
        ready = false;
        firmwareInfo = null;
        // autoConnect is false, so this asks for a direct connection on LE 1M.
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, new Handler(Looper.getMainLooper()));
    }

    /**
     * Checking ready first means gatt is never read before a link has finished setup.
     */
    boolean isConnected(String mac) { return ready && gatt.getDevice().getAddress().equals(mac); }

    FirmwareInfo getFirmwareInfo() { return firmwareInfo; }

    void sendCommand(byte[] data) {
        // writeCharacteristic is set only after the hardware read completes, so this call must
        // come after setup.
        writeCharacteristic.setValue(data);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Any state change clears ready, and only a connected state goes on to service discovery.
        ready = false;
        if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Each discovery gets a new FirmwareInfo, which the read chain below fills in.
        firmwareInfo = new FirmwareInfo();
        read(gatt, 0x2A24);
    }

    /**
     * Reads one characteristic from service 0x180A; it expects that service and characteristic to
     * be present.
     */
    private void read(BluetoothGatt gatt, int id) { gatt.readCharacteristic(gatt.getService(uuid(0x180A)).getCharacteristic(uuid(id))); }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Each result picks the next read, and any uuid other than 0x2A24 or 0x2A26 is treated as
        // the last read, the hardware one.
        String value = characteristic.getStringValue(0);
        if (characteristic.getUuid().equals(uuid(0x2A24))) {
            firmwareInfo.setModelNum(value);
            read(gatt, 0x2A26);
        } else if (characteristic.getUuid().equals(uuid(0x2A26))) {
            firmwareInfo.setFirmwareRevision(value);
            read(gatt, 0x2A27);
        } else {
            firmwareInfo.setHardwareRevision(value);
            // After the last read, notifications are enabled both locally and on the device by
            // writing ENABLE_NOTIFICATION_VALUE to the 0x2902 descriptor; without that write the
            // meter sends nothing.
            BluetoothGattService service = gatt.getService(uuid(0x1411));
            writeCharacteristic = service.getCharacteristic(uuid(0x1413));
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(uuid(0x1412));
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(uuid(0x2902));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The link is now usable, and the pending command is sent; status is not checked.
        ready = true;
        waterMeterApi.sendCommand();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Chunks "OK A" and then "B\r\n" make one line, so the five bytes "OK AB" are passed on
        // once the final CR LF is cut off.
        received += new String(characteristic.getValue(), StandardCharsets.ISO_8859_1);
        if (received.endsWith("\r\n")) {
            byte[] data = received.getBytes(StandardCharsets.ISO_8859_1);
            received = "";
            waterMeterApi.onDataReceived(Arrays.copyOf(data, data.length - 2));
        }
    }
}
