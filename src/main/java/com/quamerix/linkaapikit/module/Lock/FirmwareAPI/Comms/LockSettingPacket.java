/*
 * Decodes a SETTING payload into its index and 8-byte value, kept whole and readable as a long or
 * an int.
 */
package com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms;

/**
 * SETTING frame: [index][value: 8] (see Frames).
 */
public class LockSettingPacket {
    final int index;
    final long value;

    public LockSettingPacket(byte[] p) {
        index = p[0] & 0xff;
        value = Frames.int64(p, 1);
    }

    public int settingIndex() {
        return index;
    }

    public int value() {
        // Keeps only the low 32 bits, so 0x100000005 yields 5.
        return (int) value;
    }

    public long longValue() {
        return value;
    }
}
