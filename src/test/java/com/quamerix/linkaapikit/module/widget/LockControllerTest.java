/*
 * Drives LockController end to end against a LockStandIn attached for a MAC. PairUp asks the
 * merchant service to prepare pairing by MAC. It then waits until either a controller arrives
 * through successCallback or a failure code arrives through the three-argument callback. connect
 * hands one Screen to the controller as both its connection and communication manager, then
 * initializes, connects and waits for onSettled. From then on the Screen holds the last status,
 * info and context packets and each setting read. Tests lock and unlock, write and read back
 * settings, run the siren and toggle shipping mode. They also show pairing failing for a lock with
 * a key the server lacks and for an unknown MAC.
 */
package com.quamerix.linkaapikit.module.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.model.Linka;
import com.quamerix.maintenance.Await;
import com.quamerix.maintenance.Fleet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import stubs.FleetServer;
import stubs.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class LockControllerTest {

    static final String MAC = "C0:A1:00:00:00:01";
    /**
     * Set from Fleet.signedIn before each test, so every test here starts with a saved login,
     * access token and merchant.
     */
    FleetServer server;

    /** What a pair-up reported. */
    public static class PairUp implements LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks {
        /**
         * Filled by successCallback. Tests read it to tell whether pairing reached a usable
         * controller.
         */
        LockController controller;
        /**
         * Boxed so that null means no failure yet. It is set only when the callback reports
         * failed, and then holds that call's code.
         */
        Integer error;

        @Override
        public void callback(Linka linka, boolean success, boolean failed, int errorCode) {
        }

        @Override
        public void callback(boolean success, boolean failed, int errorCode) {
            if (failed) error = errorCode;
        }

        @Override
        public void progressCallback(boolean success, int progress) {
        }

        @Override
        public void successCallback(LockController lockController) {
            controller = lockController;
        }

        PairUp tryPairUp() {
            LinkaMerchantAPIServiceImpl.tryPreparePairingUpV2(MAC, this);
            return await();
        }

        public PairUp await() {
            // Ends on whichever arrives first, a controller or an error code. If neither comes
            // within Await's 15-second limit, the test fails with a timeout.
            Await.until(() -> controller != null || error != null);
            return this;
        }
    }

    /** The managers a lock screen sets, recording what arrives. */
    static class Screen implements LockController.LinkaBLEConnectionManager, LockController.LinkaBLECommunicationManager {
        /**
         * Flags the tests wait on with Await.until. They are set from the controller's callbacks,
         * which arrive while Await runs the main looper.
         */
        boolean settled, lost, settingsWritten;
        LockStatusPacket status;
        LockInfoPacket info;
        LockContextPacket context;
        /**
         * Keyed by setting index, so a later packet for the same index overwrites the earlier
         * value.
         */
        final Map<Integer, Integer> settings = new HashMap<>();

        public void onConnect(LockController c) {
        }

        public void onLostConnection(LockController c) {
            lost = true;
        }

        public void onReadRSSI(LockController c, int rssi) {
        }

        public void onSettled(LockController c) {
            settled = true;
        }

        public void onFetchLockStatusPacket(LockController c, LockStatusPacket p) {
            status = p;
        }

        public void onFetchLockBatteryLowWarning(LockController c, LockStatusPacket p) {
        }

        public void onFetchLockBatteryCriticallyLowWarning(LockController c, LockStatusPacket p) {
        }

        public void onFetchLockTamperWarning(LockController c, LockStatusPacket p) {
        }

        public void onFetchLockInfoPacket(LockController c, LockInfoPacket p) {
            info = p;
        }

        public void onFetchLockLockingBlocked() {
        }

        public void onFetchLockContextPacket(LockController c, LockContextPacket p) {
            context = p;
        }

        public void onFetchLockSettingsPacket(LockController c, LockSettingPacket p) {
            settings.put(p.settingIndex(), p.value());
        }

        public void onFinishedWritingSettings() {
            settingsWritten = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = Fleet.signedIn();
    }

    /** Pairs up with the stand-in by MAC and connects as the lock screen does. */
    static LockController connect(Screen screen) {
        // Pairing must succeed here. A failed pair-up leaves controller null, and the next line
        // then throws a NullPointerException.
        LockController controller = new PairUp().tryPairUp().controller;
        // Both managers are set before initialize and doConnectDevice, so the callbacks made while
        // connecting reach the Screen.
        controller.setConnectionManager(screen);
        controller.setCommunicationManager(screen);
        controller.initialize();
        controller.doConnectDevice();
        // Returns only after onSettled, so the status and context packets the caller asserts on
        // have already been recorded.
        Await.until(() -> screen.settled);
        return controller;
    }

    @Test
    public void pairUpByMacSettlesWithStatusThenLocksAndUnlocks() {
        LockStandIn lock = LockStandIn.of(server, MAC).attach();
        // Starting unlocked gives doLock a real change to make, so the later checks see the
        // LockStandIn go to LOCKED and back to UNLOCKED.
        lock.lockState = LockStandIn.UNLOCKED;
        Screen screen = new Screen();
        LockController controller = connect(screen);

        assertEquals(2, screen.status.GetAuthState().getValue());
        assertEquals(86, controller.getLinka().batteryPercent);
        assertEquals("2.0.4", controller.getLinka().fw_version);
        assertEquals(12000, screen.context.getHvVoltage());
        assertFalse(controller.shouldSendCRCMismatchNotifacation);
        assertTrue(controller.getLinka().isLeo2Lock());

        controller.doLock();
        // isLocking is awaited before isLocked, so the test requires the controller to report the
        // locking phase on its way to locked.
        Await.until(() -> controller.getLinka().isLocking);
        Await.until(() -> controller.getLinka().isLocked);
        assertEquals(LockStandIn.LOCKED, lock.lockState);
        controller.doUnlock();
        Await.until(() -> controller.getLinka().isUnlocked);
        assertEquals(LockStandIn.UNLOCKED, lock.lockState);
    }

    @Test
    public void settingWrittenIsReadBackAndSirenAndShippingModeReachTheLock() {
        LockStandIn lock = LockStandIn.of(server, MAC).attach();
        Screen screen = new Screen();
        LockController controller = connect(screen);

        controller.doWriteSetting(0x11, 300);
        Await.until(() -> screen.settingsWritten);
        // Clearing drops the values reported around the write, so the value checked below can only
        // come from doReadTrackingSettings.
        screen.settings.clear();
        controller.doReadTrackingSettings();
        // The read counts as finished once SETTING_THEFT_PERIOD arrives. By then index 0x11 must
        // read back the 300 written above.
        Await.until(() -> screen.settings.containsKey(LockController.SETTING_THEFT_PERIOD));
        assertEquals(300, (int) screen.settings.get(0x11));

        controller.doSiren(5);
        Await.until(() -> lock.sirenOn);
        controller.stopSiren();
        Await.until(() -> !lock.sirenOn);

        // Two separate slots keep the second wait from being satisfied by the first call's
        // success.
        boolean[] result = new boolean[2];
        // The cast chooses which callback type setShippingMode receives, and the second call uses
        // the other type, so both are exercised. The lock's stored shipping-mode setting is
        // expected to go to 1, then back to 0.
        controller.setShippingMode(true, (LockController.BooleanCallback) success -> result[0] = success);
        Await.until(() -> result[0]);
        assertEquals(1L, (long) lock.settings.get(LockController.SETTING_SHIPPING_MODE));
        controller.setShippingMode(false, (LockController.ShippingModeCallback) success -> result[1] = success);
        Await.until(() -> result[1]);
        assertEquals(0L, (long) lock.settings.get(LockController.SETTING_SHIPPING_MODE));
    }

    @Test
    public void shippingModeRefusedWhileUnlocked() {
        LockStandIn lock = LockStandIn.of(server, MAC).attach();
        lock.lockState = LockStandIn.UNLOCKED;
        LockController controller = connect(new Screen());
        Boolean[] result = new Boolean[1];
        // A boxed Boolean lets null mean no answer yet, so a false answer still ends the wait,
        // where a primitive false could not.
        controller.setShippingMode(true, success -> result[0] = success);
        Await.until(() -> result[0] != null);
        assertFalse(result[0]);
        // The request is refused while the lock is unlocked, so the lock holds no shipping-mode
        // entry at all.
        assertNull(lock.settings.get(LockController.SETTING_SHIPPING_MODE));
    }

    @Test
    public void lockWithAKeyTheServerDoesNotHoldFailsPairUp() {
        // This LockStandIn is given its key here rather than the one the server holds, so the
        // pair-up reports ERROR_CONNECT and yields no controller.
        new LockStandIn(MAC, "000102030405060708090a0b0c0d0e0f").attach();
        PairUp pairUp = new PairUp().tryPairUp();
        assertNull(pairUp.controller);
        assertEquals(LinkaMerchantAPIServiceImpl.ERROR_CONNECT, (int) pairUp.error);

        PairUp unknown = new PairUp();
        // The server has no record of this MAC, and pairing reports -1 through the failure
        // callback.
        LinkaMerchantAPIServiceImpl.tryPreparePairingUpV2("C0:FF:00:00:00:99", unknown);
        assertEquals(-1, (int) unknown.await().error);
    }
}
