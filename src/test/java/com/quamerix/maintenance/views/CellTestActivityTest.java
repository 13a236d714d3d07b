package com.quamerix.maintenance.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.quamerix.maintenance.Fleet;
import com.quamerix.maintenance.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.FleetServer;
import stubs.Host;
import stubs.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class CellTestActivityTest {

    static final String MAC = "C0:A1:00:00:00:01";
    FleetServer server;
    Host host = new Host();
    LockStandIn lock;
    CellTestActivity cellTest;

    @Before
    public void setUp() throws Exception {
        server = Fleet.start();
        lock = LockStandIn.of(server, MAC).attach();
    }

    /**
     * Returns the screen and also stores it in cellTest, which the tests read directly. Call it
     * only after setUp has attached the lock.
     */
    CellTestActivity open() {
        CommunicationActivity screen = LockScreens.open(host, MAC);
        screen.findViewById(R.id.row_cell_test).performClick();
        host.until(() -> host.top() instanceof CellTestActivity);
        cellTest = (CellTestActivity) host.top();
        // Set on the live screen before any test button is pressed, so every run in these tests
        // uses a 100 ms poll interval.
        cellTest.pollIntervalMs = 100;
        return cellTest;
    }

    /**
     * The most recent dialog shown, which after a click is the dialog that click raised.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks one button of the latest dialog, then settles the host so the button's effect runs
     * before the test's next step.
     */
    void answer(int button) {
        dialog().getButton(button).performClick();
        host.settle();
    }

    @Test
    public void simLteAndGpsStagesPassWhenLockAndServerReportThem() {
        open();
        cellTest.findViewById(R.id.button_test).performClick();
        host.until(() -> cellTest.m_TestState == CellTestActivity.LockTestState.TS_DONE);
        assertEquals("Test Passed", shadowOf(dialog()).getTitle().toString());
        assertTrue(cellTest.lockCheckResults.get(CellTestActivity.LockChecks.CHECK_LTE));
        assertTrue(cellTest.lockCheckResults.get(CellTestActivity.LockChecks.CHECK_GPS));
    }

    @Test
    public void simStageFailsOnItsTimeoutAfterOneModemResetInEachRun() {
        // With no SIM reported, the SIM stage can end only on its timeout.
        lock.simPresent = false;
        open();
        // Two runs check that a start after the error dialog is dismissed behaves the same as the
        // first start.
        for (int run = 0; run < 2; run++) {
            cellTest.findViewById(R.id.button_test).performClick();
            host.until(() -> cellTest.m_TestState == CellTestActivity.LockTestState.TS_CHECK_SIM);
            // At 21 s the stage must still be in TS_CHECK_SIM. Another 30 s, 51 s in all, must
            // bring it to TS_DONE with the SIM error message.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
            host.settle();
            assertEquals(CellTestActivity.LockTestState.TS_CHECK_SIM, cellTest.m_TestState);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            host.until(() -> cellTest.m_TestState == CellTestActivity.LockTestState.TS_DONE);
            assertEquals("SIM Error", shadowOf(dialog()).getMessage().toString());
            // Dismissing with the negative button returns to the screen so the next run can start.
            answer(DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void testOnASuspendedLockEnablesItAndALaterSuspendIsConfirmed() {
        // Setting gpsOffBatteryPercent to 100 on the server's record makes the screen open with
        // isSuspended true, as the next assert checks.
        server.lockAnywhere(MAC).getAsJsonObject("setting_configuration").addProperty("gpsOffBatteryPercent", 100);
        open();
        assertTrue(cellTest.isSuspended);
        cellTest.findViewById(R.id.button_test).performClick();
        // Starting a test on a suspended lock first asks a question, and the test begins only
        // after a yes, which the wait on isTesting confirms.
        answer(DialogInterface.BUTTON_POSITIVE);
        host.until(() -> cellTest.isTesting);
        cellTest.findViewById(R.id.button_deploy).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        cellTest.findViewById(R.id.button_off).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        host.until(() -> cellTest.isSuspended);
        assertEquals("Success. Cellular and GPS functionality disabled", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void offSuspendsTheLockThenDeployEnablesIt() {
        open();
        cellTest.findViewById(R.id.button_off).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Suspend shows up in two places, SUSPEND on the server and 1 in the lock's setting 0x68.
        // Deploy then gives DEPLOY and 0.
        host.until(() -> "SUSPEND".equals(server.lockAnywhere(MAC).get("deploy_state").getAsString()));
        assertEquals(1L, (long) lock.settings.get(0x68));
        host.until(() -> cellTest.isSuspended);
        cellTest.findViewById(R.id.button_deploy).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        host.until(() -> "DEPLOY".equals(server.lockAnywhere(MAC).get("deploy_state").getAsString()));
        assertEquals(0L, (long) lock.settings.get(0x68));

        // Waits for the screen to leave the suspended state before the tokens expire, so the
        // failed send is the only thing that can stop the next suspend.
        host.until(() -> !cellTest.isSuspended);
        // With the tokens expired, pressing off must end in the send error dialog, and isSuspended
        // stays false.
        server.expireAccessTokens();
        cellTest.findViewById(R.id.button_off).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        host.until(() -> "Error. Unable to complete send request".equals(shadowOf(dialog()).getMessage().toString()));
        assertFalse(cellTest.isSuspended);
    }

    @Test
    public void emailLogHandsTheLogToAnEmailApp() {
        open();
        cellTest.findViewById(R.id.email_icon).performClick();
        host.settle();
        // The last external intent is the chooser, and the email intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = host.external.get(host.external.size() - 1);
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Lock"));
    }
}
