package com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms;

/**
 * A 128-bit lock key, written as 32 hex digits by the server.
 */
public class LockKeys {
    public enum Privilege { PRIV_ADMIN, PRIV_USER }

    public final byte[] bytes;

    LockKeys(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Null for a missing or malformed key. */
    public static LockKeys parse(String hex) {
        if (hex == null || hex.length() != 32) return null;
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            b[i] = (byte) (hi << 4 | lo);
        }
        return new LockKeys(b);
    }
}
