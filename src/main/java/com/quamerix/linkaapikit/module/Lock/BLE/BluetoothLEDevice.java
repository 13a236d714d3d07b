package com.quamerix.linkaapikit.module.Lock.BLE;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockAdvertisingData;

/**
 * A Bluetooth LE device seen in a scan: address, name, signal and what it advertised.
 */
public class BluetoothLEDevice {
    protected String address;
    protected String name;
    public int rssi;
    protected LockAdvertisingData advData;
    /** Ticked in a list of nearby locks. */
    public boolean isChecked;

    public BluetoothLEDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public LockAdvertisingData getAdvData() {
        return advData;
    }

    public void update(String name, int rssi, LockAdvertisingData advData) {
        if (name != null) this.name = name;
        this.rssi = rssi;
        this.advData = advData;
    }
}
