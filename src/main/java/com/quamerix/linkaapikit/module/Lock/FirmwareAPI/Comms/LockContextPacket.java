/*
 * Decodes a CONTEXT payload into five unsigned fields at construction and turns them into text on
 * demand: the cell state becomes a CellState and then a word, and the AT mode becomes a suffix.
 * The payload must hold at least 8 bytes, or the constructor throws
 * ArrayIndexOutOfBoundsException.
 */
package com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms;

/**
 * CONTEXT frame: [cell state][AT mode][bike voltage mV: 2][mk1 CRC: 2][mk2 CRC: 2]
 * (see Frames). Cell state 0 off, 1 connecting, 2 connected, 3 suspended.
 */
public class LockContextPacket {
    /**
     * Ordinal order matches the wire codes 0 to 3.
     */
    public enum CellState { CellStateOff, CellStateConnecting, CellStateConnected, CellStateSuspend }

    static final String[] AT_MODES = {"", " (AT)", " (AT test)"};

    final int cellState, atMode, hvVoltage, mk1CRC, mk2CRC;

    public LockContextPacket(byte[] p) {
        cellState = p[0] & 0xff;
        atMode = p[1] & 0xff;
        hvVoltage = Frames.int16(p, 2);
        mk1CRC = Frames.int16(p, 4);
        mk2CRC = Frames.int16(p, 6);
    }

    public CellState atModeConnectionStatus() {
        // Codes above 3 clamp to the last constant; for example, 7 gives CellStateSuspend.
        return CellState.values()[Math.min(cellState, 3)];
    }

    public String getStringForCellState(CellState state) {
        switch (state) {
            case CellStateConnecting: return "Connecting";
            case CellStateConnected: return "Connected";
            case CellStateSuspend: return "Suspended";
            default: return "Off";
        }
    }

    public String atModeToString() {
        // Modes 1 and 2 come from the table; 3 and up print the number, so 5 gives " (AT 5)".
        return atMode < AT_MODES.length ? AT_MODES[atMode] : " (AT " + atMode + ")";
    }

    public int getHvVoltage() {
        return hvVoltage;
    }

    public int getMk1CRC() {
        return mk1CRC;
    }

    public int getMk2CRC() {
        return mk2CRC;
    }

    @Override
    public String toString() {
        return "cell " + getStringForCellState(atModeConnectionStatus()) + atModeToString() + ", bike voltage "
                + hvVoltage + " mV, CRC " + mk1CRC + "/" + mk2CRC;
    }
}
