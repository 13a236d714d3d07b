package com.quamerix.linkaapikit.module.widget;

import android.content.Context;

/**
 * The SDK's lock service, run in process: start() reports it connected to its listener.
 */
public class LockServiceProxy {

    final Context context;
    final LockBLEServiceListener listener;

    public LockServiceProxy(Context context, LockBLEServiceListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        listener.onServiceConnected(null, null, this);
    }
}
