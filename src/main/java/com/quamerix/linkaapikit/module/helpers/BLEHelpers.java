package com.quamerix.linkaapikit.module.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * The Bluetooth adapter the lock SDK works through.
 */
public class BLEHelpers {

    public static BluetoothAdapter bluetoothAdapter;

    public static void initialize(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
    }
}
