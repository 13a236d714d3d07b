package com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms;

/**
 * The byte format between the SDK and a lock, over the UART service of GattUuids: the app
 * writes frames to RX (6E400002), the lock notifies frames on TX (6E400003), one frame each.
 *
 *   frame = [type][length][payload: length bytes]; numbers are little-endian.
 *
 * App to lock:
 *   0x01 AUTH          [key: 16]             lock answers STATUS, auth state 2 (taken) or 1 (refused)
 *   0x02 LOCK, 0x03 UNLOCK, 0x05 SIREN_STOP, 0x06 SLEEP, 0x0B STATE_PING, 0x0C INFO_REQUEST,
 *   0x0D FW_UPGRADE, 0x0E UNPAIR             no payload; INFO_REQUEST is answered by INFO and CONTEXT,
 *                                             the others by STATUS (after LOCK/UNLOCK: locking, locked)
 *   0x04 SIREN         [seconds]
 *   0x07 READ_SETTING  [index]               answered by SETTING
 *   0x08 WRITE_SETTING [index][value: 8]     answered by SETTING with the value kept, or ACK refused
 *   0x09 AT            [ASCII command]       answered by LOG lines
 *   0x0A SET_KEY       [slot][key: 16]       answered by ACK; an unpaired lock takes keys unasked,
 *                                             a paired one only after AUTH
 * Lock to app:
 *   0x81 STATUS  [lock state][auth state][battery %][state flags: 4][current key slot]
 *   0x82 INFO    [bootloader version: 2][firmware version: ASCII]
 *   0x83 CONTEXT [cell state][AT mode][bike voltage mV: 2][mk1 CRC: 2][mk2 CRC: 2]
 *   0x84 SETTING [index][value: 8]
 *   0x85 ACK     [frame type][0 done, 1 refused][setting index, after WRITE_SETTING]
 *   0x86 LOG     [ASCII line]
 */
public class Frames {
    public static final int AUTH = 0x01, LOCK = 0x02, UNLOCK = 0x03, SIREN = 0x04, SIREN_STOP = 0x05, SLEEP = 0x06,
            READ_SETTING = 0x07, WRITE_SETTING = 0x08, AT = 0x09, SET_KEY = 0x0A, STATE_PING = 0x0B,
            INFO_REQUEST = 0x0C, FW_UPGRADE = 0x0D, UNPAIR = 0x0E;
    public static final int STATUS = 0x81, INFO = 0x82, CONTEXT = 0x83, SETTING = 0x84, ACK = 0x85, LOG = 0x86;

    public static byte[] frame(int type, byte... payload) {
        byte[] f = new byte[payload.length + 2];
        f[0] = (byte) type;
        f[1] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 2, payload.length);
        return f;
    }

    /** The payload of a well-formed frame, else null. */
    public static byte[] payload(byte[] frame) {
        if (frame == null || frame.length < 2 || (frame[1] & 0xff) != frame.length - 2) return null;
        byte[] p = new byte[frame.length - 2];
        System.arraycopy(frame, 2, p, 0, p.length);
        return p;
    }

    public static byte[] slotAndKey(int slot, byte[] key) {
        byte[] p = new byte[17];
        p[0] = (byte) slot;
        System.arraycopy(key, 0, p, 1, 16);
        return p;
    }

    public static byte[] indexAndValue(int index, long value) {
        byte[] p = new byte[9];
        p[0] = (byte) index;
        for (int i = 0; i < 8; i++) p[i + 1] = (byte) (value >> (8 * i));
        return p;
    }

    public static int int16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    public static int int32(byte[] b, int at) {
        return int16(b, at) | int16(b, at + 2) << 16;
    }

    public static long int64(byte[] b, int at) {
        return (int32(b, at) & 0xffffffffL) | (long) int32(b, at + 4) << 32;
    }
}
