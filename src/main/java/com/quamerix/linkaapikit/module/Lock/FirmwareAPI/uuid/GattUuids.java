package com.quamerix.linkaapikit.module.Lock.FirmwareAPI.uuid;

import java.util.UUID;

/**
 * Provides the UUIDs used for connecting to our BLE I/O device.
 */
public class GattUuids {
    public static String uartServiceUuidString = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    public static String rxCharUuidString = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    public static String txCharUuidString = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";

    public final static UUID txCharUuid;

    // The service and RX UUIDs are parsed but not kept.
    static {
        // UUID.fromString throws IllegalArgumentException on a malformed string, so a bad constant
        // here makes class loading fail.
        UUID.fromString(uartServiceUuidString);
        // Parsed once, at class load. The string fields above are not final, so reassigning
        // txCharUuidString later never changes txCharUuid.
        txCharUuid = UUID
                .fromString(txCharUuidString);
        UUID.fromString(rxCharUuidString);
    }

}
