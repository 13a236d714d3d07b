package com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.common.LockState;

/**
 * What a lock advertises: manufacturer data (AD type 0xFF) under company id 0xFFFF holding
 * [lock state][state flags: 4].
 */
public class LockAdvertisingData {
    public static final int COMPANY_ID = 0xFFFF;

    final int lockState, statusFlags;

    LockAdvertisingData(int lockState, int statusFlags) {
        this.lockState = lockState;
        this.statusFlags = statusFlags;
    }

    /** Null when the scan record carries no lock data. */
    public static LockAdvertisingData parse(byte[] scanRecord) {
        for (int i = 0; scanRecord != null && i + 1 < scanRecord.length; ) {
            int len = scanRecord[i] & 0xff;
            if (len == 0 || i + len >= scanRecord.length) break;
            if ((scanRecord[i + 1] & 0xff) == 0xFF && len >= 8 && Frames.int16(scanRecord, i + 2) == COMPANY_ID) {
                return new LockAdvertisingData(scanRecord[i + 4] & 0xff, Frames.int32(scanRecord, i + 5));
            }
            i += len + 1;
        }
        return null;
    }

    public LockState getLockState() {
        return new LockState(lockState);
    }

    public int getStatusFlags() {
        return statusFlags;
    }
}
