/*
 * Decodes a STATUS payload of at least 8 bytes into unsigned fields at construction. The getters
 * wrap the lock and auth states in fresh value objects on each call, and toString spells out the
 * flag bits by name.
 */
package com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.common.LockState;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.flags.StateFlagsHelper;

/**
 * STATUS frame: [lock state][auth state][battery %][state flags: 4][current key slot]
 * (see Frames).
 */
public class LockStatusPacket {
    /** Auth state 2: the lock took our key; 1: it refused it; 0: not asked yet. */
    public static class AuthState {
        final int value;

        AuthState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    final int lockState, authState, batteryPercent, stateFlags, keySlot;

    public LockStatusPacket(byte[] p) {
        lockState = p[0] & 0xff;
        authState = p[1] & 0xff;
        batteryPercent = p[2] & 0xff;
        // Bytes 3 to 6, little-endian, so flag bit 0 (CHARGING) is bit 0 of byte 3.
        stateFlags = Frames.int32(p, 3);
        keySlot = p[7] & 0xff;
    }

    public LockState GetLockState() {
        return new LockState(lockState);
    }

    /**
     * A new AuthState on each call; compare through getValue, not by reference.
     */
    public AuthState GetAuthState() {
        return new AuthState(authState);
    }

    public int GetStateFlags() {
        return stateFlags;
    }

    public int GetBatteryPercent() {
        return batteryPercent;
    }

    public int GetKeySlot() {
        return keySlot;
    }

    @Override
    public String toString() {
        // The key slot is left out of this text.
        return "lock state " + lockState + ", auth " + authState + ", battery " + batteryPercent + "%, flags ["
                + StateFlagsHelper.describeFlags(stateFlags) + "]";
    }
}
