/*
 * Keeps one shared controller: init builds a lock service proxy from the given Context and a
 * listener, then starts it. getInstance returns null until init has run, and each later init call
 * replaces the stored instance with one holding a new, started proxy.
 */
package com.quamerix.linkaapikit.module.widget;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;

public class LocksController {


    static LocksController instance;
    public LockServiceProxy lockBLEServiceProxy;
    public static LockController currentLockController;
    private LockBLEServiceListener serviceListener;



    public static LocksController getInstance() {
        return instance;
    }

    public static LocksController init(Context context) {

        instance = new LocksController();
        instance.serviceListener = new LockBLEServiceListener() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder, LockServiceProxy lockBLEServiceProxy) {

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName, LockServiceProxy lockBLEServiceProxy) {

            }
        };
        // The listener is assigned first so the proxy is built with a non-null listener.
        instance.lockBLEServiceProxy = new LockServiceProxy(context, instance.serviceListener);

        // The proxy is stored on the instance before start, so the field is already set once it
        // starts.
        instance.lockBLEServiceProxy.start();
        return instance;
    }
}
