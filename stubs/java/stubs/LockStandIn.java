package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.Frames;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.uuid.GattUuids;
import com.quamerix.linkaapikit.module.widget.LockController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a lock (a device, not rebuilt here): answers the SDK's GATT traffic inside
 * Robolectric through its Bluetooth shadows, speaking the frames of Frames. It keeps two key
 * slots and takes a connection only with a key it holds; an unpaired lock (no keys) takes new keys
 * for the rest of that connection. Locking and unlocking pass through locking/unlocking to
 * locked/unlocked, settings are kept and read back, AT commands answer with firmware log lines,
 * sleep and firmware-update mode drop the link. While not connected (the app closed the link or
 * never made one) it advertises every second,
 * with its state in the manufacturer data that LockAdvertisingData reads; while connected it
 * reports its status every two seconds. Started GPS tracking checks the SIM (a log line) and,
 * unless shipping, reaches the fleet server over cellular: a ping, then a GPS fix. In its
 * bootloader (firmware-update mode) it advertises as "DfuTarg" one address up, as DFU targets do.
 */
public class LockStandIn {
    public static final int LOCKING = 1, UNLOCKING = 2, LOCKED = 3, UNLOCKED = 4;

    public final String mac;
    public final byte[][] keys = new byte[2][];
    public int currentSlot;
    public int lockState = LOCKED, battery = 80, flags, cellState = 2, bikeVoltage = 12000;
    public String firmware = "2.0.4", name = "Lock";
    public boolean sirenOn, simPresent = true, asleep, inBootloader;
    public final Map<Integer, Long> settings = new HashMap<>();

    final Handler handler = new Handler(Looper.getMainLooper());
    FleetServer server;
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic tx;
    boolean authenticated, pairing;

    public LockStandIn(String mac, String... slotKeys) {
        this.mac = mac;
        for (int i = 0; i < slotKeys.length; i++) keys[i] = hex(slotKeys[i]);
        currentSlot = slotKeys.length > 1 ? 1 : 0;
    }

    /** The lock the fleet server knows under mac, with the two master keys the server holds. */
    public static LockStandIn of(FleetServer server, String mac) {
        JsonObject lock = server.lockAnywhere(mac);
        LockStandIn standIn = new LockStandIn(mac, lock.get("access_key_master").getAsString(),
                lock.get("access_key_master_2").getAsString());
        standIn.server = server;
        standIn.battery = lock.get("lock_battery_percent").getAsInt();
        standIn.lockState = "Unlocked".equals(lock.get("lock_state").getAsString()) ? UNLOCKED : LOCKED;
        standIn.settings.put(LockController.SETTING_RECOVERY_MODE, lock.get("recovery_mode").getAsBoolean() ? 1L : 0L);
        return standIn;
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** The address the bootloader advertises: the lock's, plus one. */
    public String bootloaderMac() {
        long next = Long.parseLong(mac.replace(":", ""), 16) + 1;
        return String.format("%012X", next).replaceAll("(..)(?!$)", "$1:");
    }

    /** Answers connections to this MAC, and advertises, from now on. */
    public LockStandIn attach() {
        shadowOf(device()).setGattConnectionInterceptor(this::connected);
        shadowOf(device()).setName(name);
        handler.post(this::advertise);
        return this;
    }

    /** One advertisement to each scan the app runs, then the next in a second. */
    void advertise() {
        if (gatt != null && shadowOf(gatt).isClosed()) gatt = null;
        if (gatt == null && !asleep) {
            BluetoothDevice device = inBootloader ? BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bootloaderMac()) : device();
            if (inBootloader) shadowOf(device).setName("DfuTarg");
            byte[] name = (inBootloader ? "DfuTarg" : this.name).getBytes(StandardCharsets.US_ASCII);
            byte[] record = new byte[3 + 9 + 2 + name.length];
            System.arraycopy(new byte[]{2, 0x01, 0x06, 8, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) lockState,
                    (byte) flags, (byte) (flags >> 8), 0, 0, (byte) (name.length + 1), 0x09}, 0, record, 0, 14);
            System.arraycopy(name, 0, record, 14, name.length);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                callback.onLeScan(device, -60, record);
        }
        handler.postDelayed(this::advertise, 1000);
    }

    void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        authenticated = false;
        pairing = keys[0] == null && keys[1] == null;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattUuids.uartServiceUuidString),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.rxCharUuidString),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(GattUuids.txCharUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(tx);
        handler.post(() -> {
            app = shadowOf(newGatt).getGattCallback();
            shadowOf(newGatt).setGattCallback(new Wrapper());
            asleep = false;
            shadowOf(newGatt).notifyConnection(mac);
        });
    }

    /** Forwards GATT events to the app, and reads each frame the app writes. */
    class Wrapper extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = shadowOf(g).getLatestWrittenBytes().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            handler.post(() -> receive(frame));
        }
    }

    void send(int type, byte... payload) {
        if (gatt == null) return;
        byte[] frame = Frames.frame(type, payload);
        tx.setValue(frame);
        app.onCharacteristicChanged(gatt, tx, frame);
    }

    void status(int auth) {
        byte[] p = new byte[8];
        p[0] = (byte) lockState;
        p[1] = (byte) auth;
        p[2] = (byte) battery;
        p[3] = (byte) flags;
        p[4] = (byte) (flags >> 8);
        p[7] = (byte) currentSlot;
        send(Frames.STATUS, p);
    }

    void ack(int type, boolean done, int index) {
        send(Frames.ACK, (byte) type, (byte) (done ? 0 : 1), (byte) index);
    }

    void log(String line) {
        send(Frames.LOG, line.getBytes(StandardCharsets.US_ASCII));
    }

    /** The lock drops the link, as it does going to sleep or into its bootloader. */
    public void dropLink() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) handler.post(() -> shadowOf(g).notifyDisconnection(mac));
    }

    void receive(byte[] frame) {
        byte[] p = Frames.payload(frame);
        if (p == null || gatt == null) return;
        int type = frame[0] & 0xff;
        int auth = authenticated ? 2 : 0;
        if (type == Frames.AUTH) {
            for (byte[] key : keys) authenticated |= key != null && Arrays.equals(key, p);
            status(authenticated ? 2 : 1);
            if (authenticated) report(gatt);
            return;
        }
        if (type == Frames.SET_KEY) {
            boolean take = authenticated || pairing;
            if (take) {
                keys[p[0]] = Arrays.copyOfRange(p, 1, 17);
                currentSlot = p[0];
            }
            ack(type, take, 0);
            return;
        }
        if (type == Frames.STATE_PING) {
            status(auth);
            return;
        }
        if (!authenticated) {
            ack(type, false, type == Frames.WRITE_SETTING ? p[0] : 0);
            return;
        }
        switch (type) {
            case Frames.LOCK:
            case Frames.UNLOCK:
                boolean lock = type == Frames.LOCK;
                lockState = lock ? LOCKING : UNLOCKING;
                status(2);
                handler.postDelayed(() -> {
                    lockState = lock ? LOCKED : UNLOCKED;
                    status(2);
                }, 500);
                break;
            case Frames.SIREN:
            case Frames.SIREN_STOP:
                sirenOn = type == Frames.SIREN;
                status(2);
                break;
            case Frames.INFO_REQUEST:
                byte[] fw = firmware.getBytes(StandardCharsets.US_ASCII);
                byte[] info = new byte[fw.length + 2];
                info[0] = 2;
                System.arraycopy(fw, 0, info, 2, fw.length);
                send(Frames.INFO, info);
                int crc1 = keys[0] == null ? 0 : LockController.crc16(keys[0]), crc2 = keys[1] == null ? 0 : LockController.crc16(keys[1]);
                long at = settings.getOrDefault(LockController.SETTING_AT_MODE, 0L);
                send(Frames.CONTEXT, (byte) cellState, (byte) at, (byte) bikeVoltage, (byte) (bikeVoltage >> 8), (byte) crc1, (byte) (crc1 >> 8),
                        (byte) crc2, (byte) (crc2 >> 8));
                break;
            case Frames.READ_SETTING:
                send(Frames.SETTING, Frames.indexAndValue(p[0] & 0xff, settings.getOrDefault(p[0] & 0xff, 0L)));
                break;
            case Frames.WRITE_SETTING:
                int index = p[0] & 0xff;
                long value = Frames.int64(p, 1);
                // Shipping mode turns the modem off, and only a locked lock may ship.
                if (index == LockController.SETTING_SHIPPING_MODE && value == 1 && lockState != LOCKED) {
                    ack(type, false, index);
                    break;
                }
                settings.put(index, value);
                if (index == LockController.SETTING_SHIPPING_MODE) cellState = value == 1 ? 3 : 2;
                send(Frames.SETTING, Frames.indexAndValue(index, value));
                if (index == LockController.SETTING_GPS_TRACKING && value == 1) startTracking();
                break;
            case Frames.AT:
                String command = new String(p, StandardCharsets.US_ASCII);
                log("> " + command);
                log(simPresent ? command + ": OK" : command + ": ERROR no SIM");
                break;
            case Frames.SLEEP:
                asleep = true;
                dropLink();
                break;
            case Frames.FW_UPGRADE:
                inBootloader = true;
                ack(type, true, 0);
                dropLink();
                break;
            case Frames.UNPAIR:
                keys[0] = keys[1] = null;
                ack(type, true, 0);
                break;
        }
    }

    /** The periodic status report of one connection. */
    void report(BluetoothGatt connection) {
        handler.postDelayed(() -> {
            if (gatt != connection) return;
            status(2);
            report(connection);
        }, 2000);
    }

    void startTracking() {
        log(simPresent ? "+CPIN: READY OK" : "+CPIN: ERROR (no SIM)");
        if (!simPresent || cellState == 3 || server == null) return;
        handler.postDelayed(() -> server.cellReport(mac, false), 1000);
        handler.postDelayed(() -> server.cellReport(mac, true), 2000);
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
