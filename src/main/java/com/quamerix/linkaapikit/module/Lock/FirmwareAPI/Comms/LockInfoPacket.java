/*
 * Decodes an INFO payload once, at construction, into the bootloader and firmware versions, which
 * toString joins for display.
 */
package com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms;

import java.nio.charset.StandardCharsets;

/**
 * INFO frame: [bootloader version: 2][firmware version: ASCII] (see Frames).
 */
public class LockInfoPacket {
    public final int mBootloaderVersion;
    public final String firmwareVersion;

    public LockInfoPacket(byte[] p) {
        // Little-endian, so bytes 03 01 give 259; p needs at least 2 bytes.
        mBootloaderVersion = Frames.int16(p, 0);
        firmwareVersion = new String(p, 2, p.length - 2, StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        return "firmware " + firmwareVersion + ", bootloader " + mBootloaderVersion;
    }
}
