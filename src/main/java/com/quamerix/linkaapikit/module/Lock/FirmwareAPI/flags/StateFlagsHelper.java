package com.quamerix.linkaapikit.module.Lock.FirmwareAPI.flags;

/**
 * The lock's state flag word: one bit per condition, described by name.
 */
public class StateFlagsHelper {
    public static final int CHARGING = 1, CHARGED = 1 << 1, HV_BOARD = 1 << 2, TAMPER = 1 << 3, BUMP = 1 << 4,
            BATTERY_LOW = 1 << 5, BATTERY_CRITICAL = 1 << 6, LOCKING_BLOCKED = 1 << 7;

    static final String[] NAMES = {"Charging", "Charged", "HV Board", "Tamper", "Bump", "Battery Low",
            "Battery Critical", "Locking Blocked"};

    /** The names of the set flags, joined by ", "; "" for none. */
    public static String describeFlags(int flags) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            if ((flags & (1 << i)) == 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(NAMES[i]);
        }
        return sb.toString();
    }
}
