/*
 * Opens the lock screen as the app does after pairing by MAC. Starting from the "Harbor Bikes"
 * main screen with its three bikes loaded, it pairs through the API kit and hands the controller
 * to AppDelegate. It then starts CommunicationActivity and returns once the screen is settled and
 * shows a battery percent.
 */
package com.quamerix.maintenance.views;

import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.widget.LockController;
import com.quamerix.linkaapikit.module.widget.LockControllerTest;
import com.quamerix.maintenance.AppDelegate;
import com.quamerix.maintenance.Fleet;
import com.quamerix.maintenance.MainActivity;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.objects.DataObjectsStorage;

import android.widget.TextView;

import stubs.Host;

/** The lock screen as the app opens it after a pair-up by MAC (a tapped scan row). */
public class LockScreens {

    public static CommunicationActivity open(Host host, String mac) {
        MainActivity main = Fleet.mainScreen(host, "Harbor Bikes");
        host.until(() -> DataObjectsStorage.bicycleList.size() == 3);
        return openFrom(host, main, mac);
    }

    /** From the main screen with its bikes loaded. */
    public static CommunicationActivity openFrom(Host host, MainActivity main, String mac) {
        // A one-element array lets the callback, which may run later, hand its controller back to
        // this method.
        LockController[] paired = new LockController[1];
        LinkaMerchantAPIServiceImpl.tryPreparePairingUpV2(mac, new LockControllerTest.PairUp() {
            @Override
            public void successCallback(LockController lockController) {
                paired[0] = lockController;
            }
        });
        host.until(() -> paired[0] != null);
        AppDelegate.currentLockController = paired[0];
        host.start(CommunicationActivity.newInstance(main));
        CommunicationActivity screen = (CommunicationActivity) host.top();
        TextView battery = screen.findViewById(R.id.battery_percent);
        // Waits for isSettled and also for a battery label ending in "%", for example "85%", so
        // the returned screen already shows the lock's battery.
        host.until(() -> screen.isSettled && battery.getText().toString().endsWith("%"));
        return screen;
    }
}
