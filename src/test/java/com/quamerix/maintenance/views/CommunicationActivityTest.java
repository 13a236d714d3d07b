package com.quamerix.maintenance.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.flags.StateFlagsHelper;
import com.quamerix.linkaapikit.module.widget.LockController;
import com.quamerix.maintenance.Fleet;
import com.quamerix.maintenance.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.CameraStandIn;
import stubs.FleetServer;
import stubs.Host;
import stubs.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class CommunicationActivityTest {

    static final String MAC = "C0:A1:00:00:00:01";
    FleetServer server;
    Host host = new Host();
    LockStandIn lock;
    CommunicationActivity screen;

    @Before
    public void setUp() throws Exception {
        server = Fleet.start();
    }

    /**
     * Sets both lock and screen, which the other helpers read. A later call replaces both.
     */
    CommunicationActivity lockScreen(String mac) {
        lock = LockStandIn.of(server, mac).attach();
        screen = LockScreens.open(host, mac);
        return screen;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void answer(int button) {
        dialog().getButton(button).performClick();
        host.settle();
    }

    JsonObject serverLock() {
        return server.lockAnywhere(lock.mac);
    }

    @Test
    public void connectShowsStatusSettleReachesLockAndServerAndLosingLockCloses() {
        lockScreen(MAC);
        assertEquals("86%", text(R.id.battery_percent));
        assertEquals("2.0.4", text(R.id.firmware_version));
        host.until(() -> screen.findViewById(R.id.icon_firmware).getVisibility() == View.GONE); // on the fleet's newest firmware
        assertEquals(MAC, text(R.id.text_mac));
        assertEquals("LEO2-000101", text(R.id.text_serial));
        assertTrue(text(R.id.text_model).contains("BG95"));
        assertTrue(text(R.id.cell_state).startsWith("Connected"));
        host.until(() -> serverLock().has("activities"));
        // Once activities appear on the server, the lock's setting 0x53 must read 15.
        assertEquals(15L, (long) lock.settings.get(0x53));

        // After the link drops, the main looper is advanced 11 s, and the screen must then be gone
        // from the top.
        lock.dropLink();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        host.until(() -> !(host.top() instanceof CommunicationActivity));
    }

    @Test
    public void lockScreenWithoutLocationStillLoadsSerialNumber() {
        // Fine location is denied before the screen opens, so the serial number has to load
        // without it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lockScreen(MAC);
        host.until(() -> "LEO2-000101".equals(text(R.id.text_serial)));
    }

    @Test
    public void swipeUnlocksThenLocksAndAShortSwipeLetGoDoesNothing() {
        lockScreen(MAC);
        // A release at 300 px on the 1000 px button must leave no swipe active and keep the unlock
        // hint on screen.
        swipe(300);
        assertFalse(screen.swipeActive);
        assertTrue(host.screen().contains("Press & slide to unlock"));
        for (int expected : new int[]{LockStandIn.UNLOCKED, LockStandIn.LOCKED}) {
            swipe(990);
            host.until(() -> lock.lockState == expected && screen.lockController.getLinka().isLocked == (expected == LockStandIn.LOCKED)
                    && screen.lockController.getLinka().isUnlocked == (expected == LockStandIn.UNLOCKED));
        }
    }

    /** A press on the swipe button, slid to x and let go there. */
    void swipe(int x) {
        // Measuring and laying out at 1000 by 100 px gives the button a known width, so x values
        // are fractions of it: 990 is 99% and 300 is 30%.
        SwipeButton swipe = screen.findViewById(R.id.slide_to_lock);
        swipe.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        swipe.layout(0, 0, 1000, 100);
        long t = SystemClock.uptimeMillis();
        // Sends down at x 10, a move to x/2 and up at x, all with one timestamp and y 50. For
        // swipe(990) that is 10, 495, 990.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, x / 2}, {MotionEvent.ACTION_UP, x}})
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 50, 0));
    }

    @Test
    public void panicButtonSoundsSirenAndStopsItOnTamperAlarm() {
        lockScreen(MAC);
        click(R.id.panic_button);
        host.until(() -> lock.sirenOn);
        lock.flags = StateFlagsHelper.TAMPER;
        screen.lockController.triggerStatePing();
        host.until(() -> screen.lockController.getLinka().isTamperAlert());
        host.settle();
        // A second press, made after the tamper alert is seen, must turn the siren off.
        click(R.id.panic_button);
        host.until(() -> !lock.sirenOn);
    }

    @Test
    public void airplaneModeOnThenOffReachesLockAndServer() {
        lockScreen(MAC);
        // The first confirmed press suspends the lock: SUSPEND on the server, shipping-mode
        // setting 1, and then the controller's own deployState. Waiting for deployState means the
        // second press starts from the suspended state.
        click(R.id.deploy_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        host.until(() -> "SUSPEND".equals(serverLock().get("deploy_state").getAsString()));
        assertEquals(1L, (long) lock.settings.get(LockController.SETTING_SHIPPING_MODE));
        host.until(() -> "SUSPEND".equals(screen.lockController.settingConfiguration.deployState));

        click(R.id.deploy_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        host.until(() -> "DEPLOY".equals(serverLock().get("deploy_state").getAsString()));
        assertEquals(0L, (long) lock.settings.get(LockController.SETTING_SHIPPING_MODE));
    }

    @Test
    public void airplaneModeRefusedByAnUnlockedLockIsNotSentToServer() {
        lockScreen(MAC);
        // The lock is made unlocked before the press, so the command fails with the task error and
        // the server's deploy_state must stay DEPLOY.
        lock.lockState = LockStandIn.UNLOCKED;
        click(R.id.deploy_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        host.until(() -> "Error. Unable to complete task".equals(shadowOf(dialog()).getMessage().toString()));
        assertEquals("DEPLOY", serverLock().get("deploy_state").getAsString());
    }

    @Test
    public void outOfServiceThenInService() {
        lockScreen(MAC);
        // The same view toggles the flag: the first press sets out_of_service true with a
        // confirming dialog, and the second sets it false.
        click(R.id.t3);
        host.until(() -> serverLock().get("out_of_service").getAsBoolean());
        assertEquals("Bike taken Out of Service", shadowOf(dialog()).getMessage().toString());
        click(R.id.t3);
        host.until(() -> !serverLock().get("out_of_service").getAsBoolean());
    }

    @Test
    public void endRentalClearsTheRentalOnServer() {
        lockScreen(MAC);
        // The lock opens on rental. Confirming on the rental row sets rental_bitmask to 0 on the
        // server, and the row then reads Available.
        assertEquals("On Rental", text(R.id.rental_state));
        click(R.id.row_rental_state);
        answer(DialogInterface.BUTTON_POSITIVE);
        host.until(() -> serverLock().get("rental_bitmask").getAsInt() == 0);
        host.until(() -> "Available".equals(text(R.id.rental_state)));
    }

    @Test
    public void recoveryModeOffReachesLockAndServer() {
        // The second lock opens with recovery on. Turning it off clears both the server's flag and
        // the lock's recovery setting.
        lockScreen("C0:A1:00:00:00:02");
        assertEquals("On", text(R.id.text_recovery));
        click(R.id.row_recovery);
        answer(DialogInterface.BUTTON_POSITIVE);
        host.until(() -> !serverLock().get("recovery_mode").getAsBoolean());
        host.until(() -> "OFF".equals(text(R.id.text_recovery)));
        assertEquals(0L, (long) lock.settings.get(LockController.SETTING_RECOVERY_MODE));
    }

    @Test
    public void cellControlsCheckSimThenUnlockOverCellular() {
        lockScreen(MAC);
        // Tapping the cell view creates actionButton1 later, so the test waits until the button
        // exists and is enabled. The unlock then shows as Unlocked on the server and as Command
        // done in the status text.
        click(R.id.leo_cell_view);
        host.until(() -> screen.actionButton1 != null && screen.actionButton1.isEnabled());
        screen.actionButton1.performClick();
        host.until(() -> "Unlocked".equals(serverLock().get("lock_state").getAsString()));
        host.until(() -> "Command done".equals(screen.commandStatusText.getText().toString()));
    }

    @Test
    public void cellControlsStayOffWhenSimIsNotConnected() {
        lockScreen("C0:A1:00:00:00:02");
        click(R.id.leo_cell_view);
        // Waits until the status label beside the button no longer reads the three-dot
        // placeholder, then checks that the button stayed disabled.
        host.until(() -> screen.actionButton1 != null && !"...".contentEquals(findSimStatus()));
        assertFalse(screen.actionButton1.isEnabled());
    }

    CharSequence findSimStatus() {
        // Assumes the button's parent holds the SIM status text as its first child, so a change to
        // that layout breaks this lookup.
        return ((TextView) ((android.view.ViewGroup) screen.actionButton1.getParent()).getChildAt(0)).getText();
    }

    @Test
    public void sleepAndExitRefusedWhileUnlockingThenSleepsTheLock() {
        lockScreen(MAC);
        // Back pressed during UNLOCKING raises a confirm dialog, and the yes answer is refused
        // with a toast while the lock is still unlocking.
        screen.lockController.doUnlock();
        host.until(() -> screen.lockStatusPacket.GetLockState().value == LockStandIn.UNLOCKING);
        screen.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wait until unlocked", ShadowToast.getTextOfLatestToast());
        host.until(() -> screen.lockStatusPacket.GetLockState().value == LockStandIn.UNLOCKED);
        // Once the lock is UNLOCKED, the same back and yes put it to sleep and close the screen.
        screen.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        host.until(() -> lock.asleep && !(host.top() instanceof CommunicationActivity));
    }

    /** The lock screen with the app's permissions granted and the fob's QR code before the camera. */
    void keyfobScreen(boolean fobNearby) throws Exception {
        lockScreen(MAC);
        // Grants every permission the package requests, read from its package info.
        String[] permissions = screen.getPackageManager().getPackageInfo(screen.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(screen.getApplication()).grantPermissions(permissions);
        // When fobNearby is false no fob is attached, but the camera still shows its code, so the
        // search has nothing to find.
        if (fobNearby) {
            LockStandIn fob = new LockStandIn("F0:0B:00:00:00:01");
            fob.name = "Smart Fob";
            fob.attach();
        }
        // CameraStandIn.scene is static, so each keyfob test sets it again here.
        CameraStandIn.scene = "F0:0B:00:00:00:01";
        // The helper returns only after the keyfob row becomes enabled.
        host.until(() -> screen.findViewById(R.id.row_keyfob).isEnabled());
    }

    @Test
    public void keyfobAssignedThroughQrScanThenUnassigned() throws Exception {
        keyfobScreen(true);
        click(R.id.row_keyfob);
        host.until(() -> host.top() instanceof QRCodeScannerActivity);
        host.until(() -> "Smart fob successfully assigned".equals(shadowOf(dialog()).getMessage().toString()));
        assertEquals("F0:0B:00:00:00:01", serverLock().get("keyfob").getAsString());
        // The setting holds the fob's six MAC bytes as one number: F0 0B 00 00 00 01 gives
        // 0xF00B00000001.
        assertEquals(0xF00B00000001L, (long) lock.settings.get(LockController.SETTING_KEYFOB_MAC));
        answer(DialogInterface.BUTTON_POSITIVE);
        host.until(() -> host.top() == screen && "F0:0B:00:00:00:01".equals(text(R.id.text_keyfob)));

        // Pressing the row again for an assigned fob asks to remove it. Yes clears the server's
        // keyfob to an empty string and the lock setting to 0.
        click(R.id.row_keyfob);
        answer(DialogInterface.BUTTON_POSITIVE);
        host.until(() -> "".equals(serverLock().get("keyfob").getAsString()));
        host.until(() -> lock.settings.get(LockController.SETTING_KEYFOB_MAC) == 0L);
    }

    @Test
    public void keyfobSearchStartsOnceBluetoothIsTurnedOnAtTheAppsRequest() throws Exception {
        keyfobScreen(true);
        // With Bluetooth off, the first external intent must be the enable request. The adapter is
        // then turned on and RESULT_OK is returned for that intent, and the search must go on to
        // assign the fob.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.row_keyfob);
        host.until(() -> !host.external.isEmpty() && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(host.external.get(0).getAction()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(host.top()).receiveResult(host.external.get(0), Activity.RESULT_OK, null);
        host.until(() -> "Smart fob successfully assigned".equals(shadowOf(dialog()).getMessage().toString()));
    }

    @Test
    public void keyfobSearchLeftUnfinishedEndsWithItsScreen() throws Exception {
        keyfobScreen(false);
        click(R.id.row_keyfob);
        host.until(() -> host.screen().contains("Scanning for Smart Fob"));
        QRCodeScannerActivity scanner = (QRCodeScannerActivity) host.top();
        // The scanner is closed mid-search. After 21 s more, no failure message may appear and no
        // LE scan callback may remain registered.
        scanner.finish();
        host.until(() -> host.top() == screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        host.settle();
        assertFalse(host.screen().contains("Unable to detect Smart Fob"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
