package com.quamerix.linkaapikit.module.widget;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * Told when the lock service proxy comes up and goes down.
 */
public interface LockBLEServiceListener {
    void onServiceConnected(ComponentName componentName, IBinder iBinder, LockServiceProxy lockBLEServiceProxy);

    void onServiceDisconnected(ComponentName componentName, LockServiceProxy lockBLEServiceProxy);
}
