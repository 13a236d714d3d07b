/*
 * Runs a lock session on top of the frame link in LockActionController. On connection the AUTH
 * frame with the server's key goes first; the first STATUS frame decides authentication, after
 * which held commands are released and either the prepare callback is told or a session starts
 * (RSSI read, info request, state ping). Incoming frames update the Linka and fire the registered
 * managers; a session settles once info, context and status have all arrived. Setting writes wait
 * in a queue, and each waits for the lock to echo its index, or refuse it, before the next one
 * goes.
 */
package com.quamerix.linkaapikit.module.widget;

import android.content.Context;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.Frames;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockKeys;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.flags.StateFlagsHelper;
import com.quamerix.linkaapikit.module.api.SettingConfiguration;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.linkaapikit.module.model.Linka;
import com.quamerix.linkaapikit.module.model.LinkaMerchantlock;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Controls one lock over Bluetooth LE with the key the server holds for it: authenticates, then
 * reports status, info, context and settings to the managers and sends commands. Commands given
 * before the lock took the key wait until it has; setting writes go one at a time.
 */
public class LockController extends LockActionController {

    // Setting indices of the lock
    public static final int SETTING_STALL = 0x05, SETTING_THEFT_PING = 0x43, SETTING_THEFT_PERIOD = 0x44,
            SETTING_MODEM_TYPE = 0x3e, SETTING_KEYFOB_MAC = 0x61, SETTING_KEYFOB_UUID_LOW = 0x62,
            SETTING_KEYFOB_UUID_HIGH = 0x63, SETTING_KEYFOB_MAJOR = 0x64, SETTING_KEYFOB_MINOR = 0x65,
            SETTING_RECOVERY_MODE = 0x67, SETTING_SHIPPING_MODE = 0x68, SETTING_NETWORK_CODE = 0x69,
            SETTING_AT_MODE = 0x6a, SETTING_GPS_TRACKING = 0x6b;
    /** Read in this order: the modem type last, as the cell test waits for it. */
    static final int[] CELLULAR_SETTINGS = {0x46, 0x53, 0x51, SETTING_MODEM_TYPE};
    /** Read in this order: the theft period last, as it opens the tracking settings. */
    static final int[] TRACKING_SETTINGS = {0x41, 0x42, 0x55, 0x56, 0x32, 0x11, 0x4D, 0x4C, 0x4A, 0x53, 0x51,
            0x46, SETTING_KEYFOB_MAC, SETTING_THEFT_PING, SETTING_THEFT_PERIOD};
    /** The profile: motion 63, stall 60, 0x2d 18, 0x30 0. */
    static final int[][] PROFILE_SETTINGS = {{0x35, 63}, {SETTING_STALL, 60}, {0x2d, 18}, {0x30, 0}};

    public interface ResultCallback {
        void onResult(boolean success);
    }

    public interface ShippingModeCallback extends ResultCallback {
    }

    public interface BooleanCallback extends ResultCallback {
    }

    public interface KeyfobSettingsCallback {
        void onSuccess();

        void onError();
    }

    public interface OnRefreshListener {
        void onRefresh(LockController lockController);

        void onRefreshSettings(LockController lockController);
    }

    public interface LinkaBLEConnectionManager {
        void onConnect(LockController lockController);

        void onLostConnection(LockController lockController);

        void onReadRSSI(LockController lockController, int rssi);

        void onSettled(LockController lockController);
    }

    public interface LinkaBLECommunicationManager {
        void onFetchLockStatusPacket(LockController lockController, LockStatusPacket lockStatusPacket);

        void onFetchLockBatteryLowWarning(LockController lockController, LockStatusPacket lockStatusPacket);

        void onFetchLockBatteryCriticallyLowWarning(LockController lockController, LockStatusPacket lockStatusPacket);

        void onFetchLockTamperWarning(LockController lockController, LockStatusPacket lockStatusPacket);

        void onFetchLockInfoPacket(LockController lockController, LockInfoPacket lockInfoPacket);

        void onFetchLockLockingBlocked();

        void onFetchLockContextPacket(LockController lockController, LockContextPacket lockContextPacket);

        void onFetchLockSettingsPacket(LockController lockController, LockSettingPacket settingsPacket);

        void onFinishedWritingSettings();
    }

    public interface CellManagerCallback {
        void onFetchFirmwareLog(String line);

        void onUpdateDisconnected();

        void onFetchLockStatusPacket(LockController controller, LockStatusPacket lockStatusPacket);
    }

    /**
     * Null when the master key cannot be parsed; onConnected then fails authentication without
     * sending anything.
     */
    final LockKeys key;
    final String keyHex;
    public SettingConfiguration settingConfiguration;
    /**
     * The last status seen after authentication, used to find newly raised flags. Disconnecting
     * does not clear it, so flags still set after a reconnect raise no new warning.
     */
    public LockStatusPacket prevLockStatusData;
    public CellManagerCallback cellManager;
    /**
     * The two CRC flags are set by checkKeyCRCs and are never reset in this class; callers read
     * and clear them.
     */
    public boolean shouldSendCRCFactoryResetNotifacation, shouldSendCRCMismatchNotifacation, shouldRefreshBluetoothCache;
    LinkaBLEConnectionManager connectionManager;
    LinkaBLECommunicationManager communicationManager;
    OnRefreshListener refreshListener;

    /**
     * gotInfo, gotContext and gotStatus are reset by each startSession, and settled turns true
     * once all three hold.
     */
    boolean initialized, authenticated, settled, gotInfo, gotContext, gotStatus;
    /**
     * Held from prepare until authentication is decided, and cleared before it is called so it
     * fires at most once.
     */
    ActionCallback authCallback;
    /**
     * Whole frames built by command before authentication; they move to writes once the lock takes
     * the key and are dropped on disconnect.
     */
    final List<byte[]> pending = new ArrayList<>();
    /**
     * Each entry is {index, value}; long fits the 64-bit keyfob values. settingWriting is the
     * entry in flight.
     */
    final ArrayDeque<long[]> settingWrites = new ArrayDeque<>();
    long[] settingWriting;
    ResultCallback shippingCallback;
    KeyfobSettingsCallback keyfobCallback;

    public LockController(Context context, Linka linka, LinkaMerchantlock.LinkaMerchantlockAccessKey accessKey) {
        super(context, linka);
        keyHex = accessKey.getMasterKey();
        key = LockKeys.parse(keyHex);
        settingConfiguration = accessKey.settingConfiguration != null ? accessKey.settingConfiguration : new SettingConfiguration();
    }

    public void setConnectionManager(LinkaBLEConnectionManager manager) {
        connectionManager = manager;
    }

    public void setCommunicationManager(LinkaBLECommunicationManager manager) {
        communicationManager = manager;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setCellManager(CellManagerCallback callback) {
        cellManager = callback;
    }

    public void initialize() {
        initialized = true;
        // Only one controller is current at a time; a later initialize replaces it.
        LocksController.currentLockController = this;
    }

    public void deinitialize() {
        initialized = false;
        doDisconnectDevice();
        // Another controller made current in the meantime stays current.
        if (LocksController.currentLockController == this) LocksController.currentLockController = null;
    }

    /** Connects and authenticates, then tells the callback whether the lock took the key. */
    public void prepare(ActionCallback callback) {
        // Set before connecting so the outcome reaches it. If a link already exists, connect does
        // nothing.
        authCallback = callback;
        connect();
    }

    /** Connects; an already authenticated link starts its session again for the current managers. */
    public void doConnectDevice() {
        // Only an authenticated link reaches this branch, so gatt is open; the session reruns
        // without reconnecting.
        if (authenticated) startSession();
        else connect();
    }

    public void doDisconnectDevice() {
        disconnect();
    }

    @Override
    protected void onConnected() {
        if (key == null) {
            authFailed();
            return;
        }
        // addFirst puts the key ahead of frames queued before the services were found, and the
        // base class's writeNext right after this hook sends it first.
        writes.addFirst(Frames.frame(Frames.AUTH, key.bytes));
    }

    void authFailed() {
        LogHelper.e("LockController", "Lock " + linka.lock_mac_address + " refused the key");
        ActionCallback callback = authCallback;
        // Cleared before disconnect, because onDisconnected calls authFailed again while
        // authCallback is still set; this way the callback hears false only once.
        authCallback = null;
        disconnect();
        if (callback != null) callback.onResult(false);
    }

    void startSession() {
        // Reset so onSettled fires again for this session; the RSSI answer arrives through onRssi.
        settled = gotInfo = gotContext = gotStatus = false;
        if (connectionManager != null) connectionManager.onConnect(this);
        gatt.readRemoteRssi();
        send(Frames.INFO_REQUEST);
        send(Frames.STATE_PING);
    }

    @Override
    protected void onDisconnected() {
        // Lost-connection callbacks go only to a session that had authenticated; a failed
        // authentication is reported through authFailed alone.
        boolean wasAuthenticated = authenticated;
        authenticated = settled = false;
        pending.clear();
        settingWrites.clear();
        settingWriting = null;
        if (authCallback != null) authFailed();
        if (!wasAuthenticated) return;
        if (connectionManager != null) connectionManager.onLostConnection(this);
        if (cellManager != null) cellManager.onUpdateDisconnected();
    }

    @Override
    protected void onRssi(int rssi) {
        linka.rssi = rssi;
        if (connectionManager != null) connectionManager.onReadRSSI(this, rssi);
    }

    /** Sends now when the lock took the key, else once it has. */
    void command(int type, byte... payload) {
        if (authenticated) send(type, payload);
        else pending.add(Frames.frame(type, payload));
    }

    @Override
    protected void onFrame(int type, byte[] payload) {
        // Unknown frame types are ignored, and settling is checked after every frame.
        switch (type) {
            case Frames.STATUS:
                onStatus(new LockStatusPacket(payload));
                break;
            case Frames.INFO:
                LockInfoPacket info = new LockInfoPacket(payload);
                linka.fw_version = info.firmwareVersion;
                gotInfo = true;
                if (communicationManager != null) communicationManager.onFetchLockInfoPacket(this, info);
                break;
            case Frames.CONTEXT:
                LockContextPacket context = new LockContextPacket(payload);
                checkKeyCRCs(context);
                gotContext = true;
                if (communicationManager != null) communicationManager.onFetchLockContextPacket(this, context);
                break;
            case Frames.SETTING:
                onSetting(new LockSettingPacket(payload));
                break;
            case Frames.ACK:
                // payload[0] names the acknowledged command, a non-zero payload[1] means refusal
                // and payload[2] is the setting index; for example an ACK of WRITE_SETTING, 1,
                // 0x68 refuses shipping mode.
                if (payload[0] == Frames.WRITE_SETTING && payload[1] != 0) settingRefused(payload[2] & 0xff);
                break;
            case Frames.LOG:
                String line = new String(payload, StandardCharsets.US_ASCII);
                // Logged at error level so that lock log lines show at every log level.
                LogHelper.e("Lock", line);
                if (cellManager != null) cellManager.onFetchFirmwareLog(line);
                break;
        }
        checkSettled();
    }

    void onStatus(LockStatusPacket status) {
        if (!authenticated) {
            // Any auth state other than 2 counts as a refusal. This first status is used only to
            // decide authentication: it is not reported and gotStatus stays false until a later
            // status arrives.
            if (status.GetAuthState().getValue() != 2) {
                authFailed();
                return;
            }
            authenticated = true;
            // Held commands go after anything already queued, in the order they were given.
            for (byte[] frame : pending) writes.add(frame);
            pending.clear();
            ActionCallback callback = authCallback;
            authCallback = null;
            // With a prepare callback no session starts here; a later doConnectDevice starts one,
            // as authenticated is now true.
            if (callback != null) callback.onResult(true);
            else startSession();
            writeNext();
            return;
        }
        int before = prevLockStatusData != null ? prevLockStatusData.GetStateFlags() : 0;
        // Only flags set now but not before count. If before holds BATTERY_LOW and the new flags
        // are BATTERY_LOW|TAMPER, rising is TAMPER alone, so only the tamper warning fires. With
        // no earlier status, every set flag counts.
        int rising = status.GetStateFlags() & ~before;
        // The Linka is updated before any callback, so listeners read the new state.
        linka.update(status);
        prevLockStatusData = status;
        gotStatus = true;
        if (communicationManager != null) {
            communicationManager.onFetchLockStatusPacket(this, status);
            if ((rising & StateFlagsHelper.BATTERY_LOW) != 0) communicationManager.onFetchLockBatteryLowWarning(this, status);
            if ((rising & StateFlagsHelper.BATTERY_CRITICAL) != 0) communicationManager.onFetchLockBatteryCriticallyLowWarning(this, status);
            if ((rising & StateFlagsHelper.TAMPER) != 0) communicationManager.onFetchLockTamperWarning(this, status);
            if ((rising & StateFlagsHelper.LOCKING_BLOCKED) != 0) communicationManager.onFetchLockLockingBlocked();
        }
        if (cellManager != null) cellManager.onFetchLockStatusPacket(this, status);
        if (refreshListener != null) refreshListener.onRefresh(this);
    }

    void checkSettled() {
        if (settled || !gotInfo || !gotContext || !gotStatus) return;
        settled = true;
        if (connectionManager != null) connectionManager.onSettled(this);
    }

    /** Lock key slots hold no key (CRC 0): factory reset; neither holds ours: keys mismatch. */
    void checkKeyCRCs(LockContextPacket context) {
        // With key null no mismatch is flagged.
        if (context.getMk1CRC() == 0 && context.getMk2CRC() == 0) {
            shouldSendCRCFactoryResetNotifacation = true;
        } else if (key != null && context.getMk1CRC() != crc16(key.bytes) && context.getMk2CRC() != crc16(key.bytes)) {
            shouldSendCRCMismatchNotifacation = true;
        }
    }

    /** CRC-16/CCITT-FALSE of a key, as the lock reports its slots. */
    public static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            // Bits shifted past bit 15 are never tested and are masked off at the end, so int
            // overflow does not matter. The standard check input "123456789" gives 0x29B1.
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    void onSetting(LockSettingPacket setting) {
        // Any SETTING report of the shipping index completes the shipping callback, whether it
        // answers the write or a read.
        if (setting.settingIndex() == SETTING_SHIPPING_MODE && shippingCallback != null) {
            ResultCallback callback = shippingCallback;
            shippingCallback = null;
            callback.onResult(true);
        }
        if (communicationManager != null) communicationManager.onFetchLockSettingsPacket(this, setting);
        if (refreshListener != null) refreshListener.onRefreshSettings(this);
        // The write in flight counts as done only when the lock reports that same index; reports
        // of other indices leave it waiting.
        if (settingWriting != null && settingWriting[0] == setting.settingIndex()) {
            settingWriting = null;
            nextSettingWrite();
        }
    }

    void settingRefused(int index) {
        // setShippingMode writes outside the queue, so its refusal is reported here before the
        // queue is checked.
        if (index == SETTING_SHIPPING_MODE && shippingCallback != null) {
            ResultCallback callback = shippingCallback;
            shippingCallback = null;
            callback.onResult(false);
        }
        if (settingWriting == null || settingWriting[0] != index) return;
        settingWriting = null;
        // During a keyfob write, one refusal drops the remaining queued writes and reports an
        // error; otherwise the queue moves on to the next write.
        if (keyfobCallback != null) {
            settingWrites.clear();
            KeyfobSettingsCallback callback = keyfobCallback;
            keyfobCallback = null;
            callback.onError();
            return;
        }
        nextSettingWrite();
    }

    void nextSettingWrite() {
        // For example, two writeSetting calls in a row send the first at once and leave the second
        // waiting for its echo.
        if (settingWriting != null) return;
        settingWriting = settingWrites.poll();
        if (settingWriting != null) {
            // Before authentication this frame is held in pending, yet settingWriting is still
            // set, so later writes keep waiting.
            command(Frames.WRITE_SETTING, Frames.indexAndValue((int) settingWriting[0], settingWriting[1]));
            return;
        }
        // Keyfob success is reported once the queue has drained, which includes any other writes
        // queued behind the keyfob ones.
        if (keyfobCallback != null) {
            KeyfobSettingsCallback callback = keyfobCallback;
            keyfobCallback = null;
            callback.onSuccess();
        }
        if (communicationManager != null) communicationManager.onFinishedWritingSettings();
    }

    // Commands

    public void doLock() {
        command(Frames.LOCK);
    }

    public void doUnlock() {
        command(Frames.UNLOCK);
    }

    public void doSiren(int seconds) {
        // Only the low 8 bits of seconds are sent: 300 goes out as 44.
        command(Frames.SIREN, (byte) seconds);
    }

    public void stopSiren() {
        command(Frames.SIREN_STOP);
    }

    public void doSleep() {
        command(Frames.SLEEP);
    }

    public void triggerStatePing() {
        command(Frames.STATE_PING);
    }

    public void doFwUpg() {
        command(Frames.FW_UPGRADE);
    }

    public void doUnpair() {
        command(Frames.UNPAIR);
    }

    /** Clears Android's GATT cache of the lock (its services change with a firmware update). */
    public void refreshBluetoothCache() {
        // The flag is reset even when there is no link. refresh is looked up by reflection because
        // it is not in the public BluetoothGatt API.
        shouldRefreshBluetoothCache = false;
        if (gatt == null) return;
        try {
            gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (ReflectiveOperationException e) {
            LogHelper.e("LockController", "No GATT cache refresh: " + e);
        }
    }

    // Settings

    public void doWriteSetting(int index, int value) {
        writeSetting(index, value);
    }

    void writeSetting(int index, long value) {
        settingWrites.add(new long[]{index, value});
        nextSettingWrite();
    }

    public void doClearSettingsQueue() {
        // The write in flight is kept; only the waiting ones go.
        settingWrites.clear();
    }

    void readSettings(int... indices) {
        // Each index goes out as one byte, and the answers come back as SETTING frames through
        // onSetting, in the order they were asked.
        for (int index : indices) command(Frames.READ_SETTING, (byte) index);
    }

    public void doReadCellularSettings() {
        readSettings(CELLULAR_SETTINGS);
    }

    public void doReadTrackingSettings() {
        readSettings(TRACKING_SETTINGS);
    }

    public void doReadModemType() {
        readSettings(SETTING_MODEM_TYPE);
    }

    public void doWriteModemType(int modemType) {
        writeSetting(SETTING_MODEM_TYPE, modemType);
    }

    public void doWriteNetworkCode(int networkCode) {
        writeSetting(SETTING_NETWORK_CODE, networkCode);
    }

    /** The server's values of the Leo tracking settings; unset ones (-1) are left alone. */
    public void doAction_writeLeoSettings() {
        SettingConfiguration c = settingConfiguration;
        int[][] settings = {{0x11, c.lockedSleep}, {0x32, c.unlockedSleep}, {0x4D, c.lockedInterval},
                {0x4C, c.unlockedInterval}, {0x4A, c.statePing}, {0x51, c.fullGps}, {0x53, c.gpsOffBatteryPercent},
                {0x41, c.periodAInterval}, {0x42, c.periodBInterval}, {0x55, c.periodAStart}, {0x56, c.periodBStart}};
        // Each row pairs a setting index with the server's value.
        for (int[] setting : settings) if (setting[1] != -1) writeSetting(setting[0], setting[1]);
    }

    public void doAction_writeTheftSettings() {
        if (settingConfiguration.theftInterval != -1) writeSetting(SETTING_THEFT_PING, settingConfiguration.theftInterval);
        if (settingConfiguration.theftDuration != -1) writeSetting(SETTING_THEFT_PERIOD, settingConfiguration.theftDuration);
    }

    public void doAction_writeProfileSettings() {
        for (int[] setting : PROFILE_SETTINGS) writeSetting(setting[0], setting[1]);
    }

    /** Shipping mode on or off; the callback hears whether the lock took it. */
    public void setShippingMode(boolean on, ResultCallback callback) {
        // This write bypasses the setting queue, so it can go while a queued write is in flight; a
        // second call replaces the earlier callback.
        shippingCallback = callback;
        command(Frames.WRITE_SETTING, Frames.indexAndValue(SETTING_SHIPPING_MODE, on ? 1 : 0));
    }

    public void disableRecoveryMode() {
        writeSetting(SETTING_RECOVERY_MODE, 0);
    }

    public void doWriteKeyfobSettings(BigInteger mac, BigInteger uuidLow, BigInteger uuidHigh, int major, int minor,
                                      KeyfobSettingsCallback callback) {
        keyfobCallback = callback;
        // Queued in this order with the MAC last. BigInteger.longValue keeps only the low 64 bits.
        writeSetting(SETTING_KEYFOB_UUID_LOW, uuidLow.longValue());
        writeSetting(SETTING_KEYFOB_UUID_HIGH, uuidHigh.longValue());
        writeSetting(SETTING_KEYFOB_MAJOR, major);
        writeSetting(SETTING_KEYFOB_MINOR, minor);
        writeSetting(SETTING_KEYFOB_MAC, mac.longValue());
    }

    public void revokeKeyfob() {
        // Writing 0 to the keyfob MAC setting is how a keyfob is revoked.
        writeSetting(SETTING_KEYFOB_MAC, 0);
    }

    // Cellular modem (AT commands answer with firmware log lines)

    void at(String command) {
        // Sent as ASCII; replies come back as LOG frames, which are handed to cellManager.
        command(Frames.AT, command.getBytes(StandardCharsets.US_ASCII));
    }

    public void AT_Test(int test) {
        // For example, test 3 sends "AT+TEST=3".
        at("AT+TEST=" + test);
    }

    public void AT_Text(String text) {
        at(text);
    }

    public void AtOn() {
        writeSetting(SETTING_AT_MODE, 1);
    }

    public void AtOff() {
        writeSetting(SETTING_AT_MODE, 0);
    }

    public void ATReset() {
        at("AT+CFUN=1,1");
    }

    public void doSetupLte() {
        at("AT+SETUPLTE");
    }

    public void connInfo() {
        at("AT+CONNINFO");
    }

    public void getLoc() {
        at("AT+LOC");
    }

    public void startGPSTracking() {
        writeSetting(SETTING_GPS_TRACKING, 1);
    }

    public void stopGPSTracking() {
        writeSetting(SETTING_GPS_TRACKING, 0);
    }
}
