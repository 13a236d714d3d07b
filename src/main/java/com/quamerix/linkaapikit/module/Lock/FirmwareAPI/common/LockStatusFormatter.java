package com.quamerix.linkaapikit.module.Lock.FirmwareAPI.common;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.flags.StateFlagsHelper;

/**
 * Status flags as an upper-case summary line, e.g. "CHARGING, BUMP".
 */
public class LockStatusFormatter {
    public static String formatStatus(int flags) {
        return StateFlagsHelper.describeFlags(flags).toUpperCase();
    }
}
