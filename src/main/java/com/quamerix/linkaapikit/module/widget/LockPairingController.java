package com.quamerix.linkaapikit.module.widget;

import android.content.Context;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.Frames;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockKeys;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.quamerix.linkaapikit.module.model.Linka;

/**
 * Connects to a lock to write new keys into its slots: the first key goes to the lock's current
 * slot, the next to the other one. An unpaired lock takes keys without a key of ours.
 */
public class LockPairingController extends LockActionController {

    public interface PairingListener {
        void onInitialized(LockPairingController controller);

        void onInitializeFailed(LockPairingController controller);
    }

    public interface DeinitializeListener {
        void onDeinitialized();
    }

    /** How long the lock has to answer the connection. */
    static final int INITIALIZE_TIMEOUT_MS = 10000;

    public final LockControllerBundle lockControllerBundle = new LockControllerBundle();
    final LockServiceProxy serviceProxy;
    PairingListener pairingListener;
    ActionCallback keyCallback;
    final Runnable initializeTimeout = () -> failInitialize();

    public LockPairingController(Context context, Linka linka, LockServiceProxy serviceProxy, PairingListener listener) {
        super(context, linka);
        this.serviceProxy = serviceProxy;
        this.pairingListener = listener;
    }

    /** Connects; the listener hears once the lock reported its key slot. */
    public void initialize(boolean connect) {
        handler.postDelayed(initializeTimeout, INITIALIZE_TIMEOUT_MS);
        if (connect) connect();
    }

    void failInitialize() {
        PairingListener listener = pairingListener;
        pairingListener = null;
        handler.removeCallbacks(initializeTimeout);
        if (gatt != null) disconnect();
        if (listener != null) listener.onInitializeFailed(this);
    }

    @Override
    protected void onConnected() {
        send(Frames.STATE_PING);
    }

    @Override
    protected void onDisconnected() {
        if (pairingListener != null) failInitialize();
        ActionCallback callback = keyCallback;
        keyCallback = null;
        if (callback != null) callback.onResult(false);
    }

    @Override
    protected void onFrame(int type, byte[] payload) {
        if (type == Frames.STATUS && pairingListener != null) {
            lockControllerBundle.keyState.currentKeyIndex = new LockStatusPacket(payload).GetKeySlot();
            PairingListener listener = pairingListener;
            pairingListener = null;
            handler.removeCallbacks(initializeTimeout);
            listener.onInitialized(this);
        } else if (type == Frames.ACK && payload[0] == Frames.SET_KEY && keyCallback != null) {
            ActionCallback callback = keyCallback;
            keyCallback = null;
            callback.onResult(payload[1] == 0);
        }
    }

    /**
     * Writes the key into the current slot while the bundle holds none there, else into the
     * previous one. False when the write can't start.
     */
    public boolean doAction_SetEncryptionKey(LockKeys keys, ActionCallback callback) {
        if (keys == null || gatt == null) return false;
        LockControllerBundle.KeyState state = lockControllerBundle.keyState;
        int slot = lockControllerBundle.keys[state.getCurrentKeyIndex()] == null ? state.getCurrentKeyIndex() : state.getPreviousKeyIndex();
        keyCallback = callback;
        send(Frames.SET_KEY, Frames.slotAndKey(slot, keys.bytes));
        return true;
    }

    public void deinitialize(final DeinitializeListener listener) {
        pairingListener = null;
        keyCallback = null;
        handler.removeCallbacks(initializeTimeout);
        if (gatt != null) disconnect();
        if (listener != null) handler.post(listener::onDeinitialized);
    }
}
