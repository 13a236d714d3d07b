package com.quamerix.linkaapikit.module.helpers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.quamerix.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockAdvertisingData;
import com.quamerix.linkaapikit.module.model.Linka;

import java.util.List;

/**
 * The Bluetooth adapter the lock SDK works through, and the lists of locks a scan finds.
 */
public class BLEHelpers {

    public static BluetoothAdapter bluetoothAdapter;

    public static void initialize(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
    }

    /** The adapter, or null (with a message) where the device has no Bluetooth LE. */
    public static BluetoothAdapter checkBLESupportForAdapter(Activity activity) {
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || bluetoothAdapter == null) {
            Toast.makeText(activity, "Bluetooth LE is not supported on this device", Toast.LENGTH_LONG).show();
            return null;
        }
        return bluetoothAdapter;
    }

    /**
     * Adds a scanned lock to both lists, or refreshes its entries, and returns it; null when the
     * advertisement is not a lock's.
     */
    public static Linka upsertBluetoothLEDeviceList(List<BluetoothLEDevice> devices, List<Linka> linkas,
                                                    BluetoothDevice device, int rssi, byte[] scanRecord) {
        LockAdvertisingData advData = LockAdvertisingData.parse(scanRecord);
        if (advData == null) return null;
        String address = device.getAddress();
        Linka linka = null;
        for (Linka l : linkas) if (l.getAddress().equals(address)) linka = l;
        if (linka == null) {
            linka = new Linka(address, device.getName());
            linkas.add(linka);
        }
        linka.update(device.getName(), rssi, advData);
        BluetoothLEDevice found = null;
        for (BluetoothLEDevice d : devices) if (d.getAddress().equals(address)) found = d;
        if (found == null) {
            found = new BluetoothLEDevice(address, device.getName());
            devices.add(found);
        }
        found.update(device.getName(), rssi, advData);
        return linka;
    }
}
