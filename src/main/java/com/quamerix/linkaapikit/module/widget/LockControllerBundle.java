package com.quamerix.linkaapikit.module.widget;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockKeys;

/**
 * The keys a pairing knows of a lock: the origin keys from the server and the key in each of the
 * lock's two slots, the current one as the lock reports it.
 */
public class LockControllerBundle {

    public static class KeyState {
        int currentKeyIndex;

        public int getCurrentKeyIndex() {
            return currentKeyIndex;
        }

        public int getPreviousKeyIndex() {
            return 1 - currentKeyIndex;
        }
    }

    public final KeyState keyState = new KeyState();
    public int originKeyMode;
    String originKey, originKeyV2;
    final LockKeys[] keys = new LockKeys[2];
    final LockKeys.Privilege[] privileges = new LockKeys.Privilege[2];

    public void setOriginKeys(String originKey, String originKeyV2, int originKeyMode) {
        this.originKey = originKey;
        this.originKeyV2 = originKeyV2;
        this.originKeyMode = originKeyMode;
    }

    public void setKey(LockKeys key, int index, LockKeys.Privilege privilege) {
        keys[index] = key;
        privileges[index] = privilege;
    }
}
