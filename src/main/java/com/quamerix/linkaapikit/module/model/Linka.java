package com.quamerix.linkaapikit.module.model;

import com.quamerix.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.common.LockState;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.flags.StateFlagsHelper;

/**
 * A lock as the SDK knows it: its Bluetooth address, its type from the server and what it last
 * reported over Bluetooth.
 */
public class Linka extends BluetoothLEDevice {
    public String lock_mac_address;
    public String lock_type = "";
    public String fw_version = "";
    public int batteryPercent;
    public int stateFlags;
    public boolean isConnected, isLocked, isUnlocked, isLocking, isUnlocking, isCharged, isCharging;

    public Linka(String macAddress, String name) {
        super(macAddress, name);
        lock_mac_address = macAddress;
    }

    public String getMACAddress() {
        return lock_mac_address;
    }

    /** Leo locks ("leo", "leo2", "trail") have a cellular modem. */
    public boolean isLeoLock() {
        return lock_type.equals("leo") || lock_type.equals("leo2") || lock_type.equals("trail");
    }

    public boolean isLeo2Lock() {
        return lock_type.equals("leo2");
    }

    public boolean isTamperAlert() {
        return (stateFlags & StateFlagsHelper.TAMPER) != 0;
    }

    /** Forgets the firmware version, which the lock reports again after an update. */
    public void removeFwVersion() {
        fw_version = "";
    }

    public void update(LockStatusPacket status) {
        int state = status.GetLockState().value;
        isLocked = state == LockState.LOCKED;
        isUnlocked = state == LockState.UNLOCKED;
        isLocking = state == LockState.LOCKING;
        isUnlocking = state == LockState.UNLOCKING;
        batteryPercent = status.GetBatteryPercent();
        stateFlags = status.GetStateFlags();
        isCharging = (stateFlags & StateFlagsHelper.CHARGING) != 0;
        isCharged = (stateFlags & StateFlagsHelper.CHARGED) != 0;
    }
}
