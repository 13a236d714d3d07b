package com.quamerix.linkaapikit.module.Lock.FirmwareAPI.common;

/**
 * The lock's bolt state as the lock reports it: 1 locking, 2 unlocking, 3 locked, 4 unlocked
 * (0 unknown).
 */
public class LockState {
    public static final int LOCKING = 1, UNLOCKING = 2, LOCKED = 3, UNLOCKED = 4;

    public final int value;

    public LockState(int value) {
        this.value = value;
    }
}
