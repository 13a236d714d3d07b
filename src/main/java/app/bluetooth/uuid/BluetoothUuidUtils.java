/*
 * Converts Bluetooth text and bytes into Java values: a hex MAC string into 6 bytes, and a 2-, 4-
 * or 16-byte little-endian UUID field into a ParcelUuid. The two static methods share no state.
 */
package app.bluetooth.uuid;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class BluetoothUuidUtils {
    // Parses a MAC address written as hex pairs, with or without ':' separators.
    static public byte[] macToBytes(String mac) {
        byte[] bytes = new byte[6];
        int position = 2;

        // Only the character at index 2 is checked, so "AA:BB:CC:DD:EE:FF" reads pairs at offsets
        // 0, 3, ..., 15 and "AABBCCDDEEFF" at 0, 2, ..., 10.
        if (mac.substring(2, 3).equalsIgnoreCase(":")) {
            position = 3;
        }

        for (int i = 0; i < 6; i++) {
            int j = position * i;

            // Each pair parses to 0–255 and the cast wraps values above 127, so "FF" is stored as
            // -1; short or non-hex input throws an unchecked exception.
            bytes[i] = (byte) Integer.parseInt(mac.substring(j, j + 2), 16);
        }

        return bytes;
    }

    // Builds a UUID from 16-bit, 32-bit (placed on the Bluetooth base UUID) or 128-bit little-endian bytes.
    static public ParcelUuid uuidFromBytes(byte[] uuidBytes) {
        final ParcelUuid BASE_UUID = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
        if (uuidBytes == null) {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        int length = uuidBytes.length;
        if (length != 2 && length != 4 && length != 16) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }

        if (length == 16) {
            // Reading both halves little-endian reverses the array, so byte 15 becomes the UUID's
            // first byte.
            ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            long msb = buf.getLong(8);
            long lsb = buf.getLong(0);

            return new ParcelUuid(new UUID(msb, lsb));
        }

        long shortUuid;
        if (length == 2) {
            shortUuid = uuidBytes[0] & 0xFF;
            shortUuid += (uuidBytes[1] & 0xFF) << 8;
        } else {
            shortUuid = uuidBytes[0] & 0xFF;
            shortUuid += (uuidBytes[1] & 0xFF) << 8;
            shortUuid += (uuidBytes[2] & 0xFF) << 16;
            shortUuid += (uuidBytes[3] & 0xFF) << 24;
        }
        // The base's top 32 bits are zero, so adding places the short value there; {0x0D, 0x18}
        // gives 0000180D-0000-1000-8000-00805F9B34FB.
        long msb = BASE_UUID.getUuid().getMostSignificantBits() + (shortUuid << 32);
        long lsb = BASE_UUID.getUuid().getLeastSignificantBits();

        return new ParcelUuid(new UUID(msb, lsb));
    }
}
