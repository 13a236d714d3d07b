/*
 * Keeps one BluetoothGatt link per controller. connect opens it; on connection the services are
 * discovered, the RX characteristic is kept for writes and TX notifications are switched on, then
 * onConnected runs and the write queue starts. Queued frames go out one per completed
 * characteristic write. GATT callbacks are posted to the main looper and dropped when their gatt
 * is no longer the current one, so events from a closed link never reach the subclass hooks.
 */
package com.quamerix.linkaapikit.module.widget;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.Frames;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.uuid.GattUuids;
import com.quamerix.linkaapikit.module.helpers.BLEHelpers;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.linkaapikit.module.model.Linka;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * One GATT link to a lock: connects, finds the UART service, enables the lock's notifications,
 * writes frames one at a time and hands each frame the lock sends to onFrame (format: Frames).
 * Every GATT event is handled on the main thread.
 */
public class LockActionController {

    public interface ActionCallback {
        void onResult(boolean success);
    }

    /**
     * The standard Client Characteristic Configuration descriptor; writing it turns notifications
     * on at the lock.
     */
    static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Context context;
    protected final Linka linka;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever there is no link; callbacks compare against it to ignore stale links.
     */
    BluetoothGatt gatt;
    /**
     * Null until service discovery, which keeps writeNext from sending before then.
     */
    BluetoothGattCharacteristic rx;
    final ArrayDeque<byte[]> writes = new ArrayDeque<>();
    /**
     * True while one write awaits onCharacteristicWrite.
     */
    boolean writing;

    public LockActionController(Context context, Linka linka) {
        this.context = context;
        this.linka = linka;
    }

    public Linka getLinka() {
        return linka;
    }

    protected void connect() {
        // A second call while a link exists does nothing. BLEHelpers.initialize must have set the
        // adapter first.
        if (gatt != null) return;
        BluetoothDevice device = BLEHelpers.bluetoothAdapter.getRemoteDevice(linka.lock_mac_address);
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /** Drops the link; onDisconnected follows. */
    protected void disconnect() {
        if (gatt == null) return;
        // closed runs at once, so the later STATE_DISCONNECTED event fails the g != gatt check and
        // is ignored.
        gatt.disconnect();
        closed();
    }

    protected void send(int type, byte... payload) {
        // Before services are found, the frame only waits in the queue.
        writes.add(Frames.frame(type, payload));
        writeNext();
    }

    void writeNext() {
        // Only one write is in flight at a time.
        if (writing || rx == null || writes.isEmpty()) return;
        writing = true;
        rx.setValue(writes.poll());
        gatt.writeCharacteristic(rx);
    }

    void closed() {
        // The link is kept locally because gatt is nulled first, which makes any callbacks still
        // posted for it stale.
        BluetoothGatt closing = gatt;
        gatt = null;
        rx = null;
        writes.clear();
        writing = false;
        linka.isConnected = false;
        closing.close();
        // Runs last, so the subclass sees the link fully torn down.
        onDisconnected();
    }

    /** The UART service is ready. */
    protected void onConnected() {
    }

    protected void onDisconnected() {
    }

    protected void onFrame(int type, byte[] payload) {
    }

    protected void onRssi(int rssi) {
    }

    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            handler.post(() -> {
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The link is only usable once the UART service is found.
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    closed();
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                BluetoothGattService service = g.getService(UUID.fromString(GattUuids.uartServiceUuidString));
                if (service == null) {
                    LogHelper.e("LockActionController", "No UART service on " + linka.lock_mac_address);
                    // disconnect leads through closed to onDisconnected.
                    disconnect();
                    return;
                }
                rx = service.getCharacteristic(UUID.fromString(GattUuids.rxCharUuidString));
                BluetoothGattCharacteristic tx = service.getCharacteristic(GattUuids.txCharUuid);
                // This only enables delivery on the phone; the descriptor write below enables it
                // on the lock.
                g.setCharacteristicNotification(tx, true);
                BluetoothGattDescriptor ccc = tx.getDescriptor(CCC_DESCRIPTOR);
                if (ccc != null) {
                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(ccc);
                }
                linka.isConnected = true;
                onConnected();
                // Sends frames queued during connection, including any the onConnected hook has
                // just added.
                writeNext();
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                // The write status is not checked; any completion releases the next frame.
                writing = false;
                writeNext();
            });
        }

        // Newer Android versions deliver the value here; older ones call the two-argument form
        // below.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(g, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            received(g, characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt g, final int rssi, int status) {
            handler.post(() -> {
                if (g == gatt) onRssi(rssi);
            });
        }

        void received(final BluetoothGatt g, byte[] value) {
            // The runnable gets its own copy of the bytes.
            final byte[] frame = value.clone();
            handler.post(() -> {
                byte[] payload = Frames.payload(frame);
                // Frames.payload returns null for a frame it rejects, and such frames are dropped.
                if (g != gatt || payload == null) return;
                // The first byte is the frame type, read unsigned as 0 to 255.
                onFrame(frame[0] & 0xff, payload);
            });
        }
    };
}
