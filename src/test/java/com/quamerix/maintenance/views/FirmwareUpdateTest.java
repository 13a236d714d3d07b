package com.quamerix.maintenance.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.quamerix.maintenance.Fleet;
import com.quamerix.maintenance.MainActivity;
import com.quamerix.maintenance.R;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.maintenance.dfu.DfuManagerPageFragment;
import com.quamerix.maintenance.objects.DataObjectsStorage;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.DfuTarget;
import stubs.FleetServer;
import stubs.Host;
import stubs.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    static final String MAC = "C0:A1:00:00:00:01";
    FleetServer server;
    Host host = new Host();
    LockStandIn lock;

    @Before
    public void setUp() throws Exception {
        server = Fleet.start();
        // Cleared because the field is static and would otherwise keep the previous test's start
        // intent.
        DfuTarget.started = null;
    }

    String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** Step 2 starts the update; the page then waits for the target and runs it. */
    void update() {
        // Later steps read DfuTarget.started, so it must be set before update() returns.
        host.top().findViewById(R.id.btn_step_2).performClick();
        host.until(() -> DfuTarget.started != null);
    }

    @Test
    public void firmwareUpdateFromLockScreenSendsDownloadedFileToBootloaderAndCompletes() throws Exception {
        // Choosing the fleet, the app downloads the fleet's firmware.
        lock = LockStandIn.of(server, MAC).attach();
        // The lock reports 2.0.3 and is unlocked, older than the 2.0.4 the next wait expects from
        // the fleet.
        lock.firmware = "2.0.3";
        lock.lockState = LockStandIn.UNLOCKED;
        MainActivity main = Fleet.mainScreen(host, "Harbor Bikes");
        // Waits for the fleet's firmware version and all three bikes to load before the lock
        // screen opens.
        host.until(() -> "2.0.4".equals(LinkaMerchantAPIServiceImpl.getFwVersion()) && DataObjectsStorage.bicycleList.size() == 3);
        LockScreens.openFrom(host, main, MAC).findViewById(R.id.row_firmware).performClick();
        host.until(() -> host.top() instanceof DfuManagerPageFragment && lock.inBootloader);
        update();
        // The DFU start targets the address ending in 02, not the lock's 01, and a file named
        // after the version in the app's files directory.
        assertEquals("C0:A1:00:00:00:02", DfuTarget.started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(new File(host.top().getFilesDir(), "2.0.4").getPath(), DfuTarget.started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        host.until(() -> host.top().findViewById(R.id.step_5).getVisibility() == View.VISIBLE);
        assertEquals("100%", text(R.id.text_percentage));
    }

    /** From a fresh start (no lock screen seen yet), the drawer's recover opens the update page. */
    MainActivity recover() {
        // Clearing the static current lock screen makes recover start as if after a fresh launch.
        CommunicationActivity.currentActivity = null;
        MainActivity main = Fleet.mainScreen(host, "Harbor Bikes");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.recover));
        host.until(() -> host.top() instanceof DfuManagerPageFragment);
        return main;
    }

    @Test
    public void recoverPausesOnAbortQuestionResumesOnNoAndAbortsOnYes() {
        lock = new LockStandIn("C0:A1:00:00:00:05");
        lock.inBootloader = true;
        lock.attach();
        MainActivity main = recover();
        update();
        assertEquals("C0:A1:00:00:00:06", DfuTarget.started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // Waits until progress shows as a percentage before pressing abort.
        host.until(() -> text(R.id.text_percentage).endsWith("%"));

        // The abort question pauses progress. The percentage read while the question is open must
        // change after No, which shows the upload resumed.
        host.top().findViewById(R.id.abort_btn).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        String paused = text(R.id.text_percentage);
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.until(() -> !paused.equals(text(R.id.text_percentage)));

        // This time Yes ends the page and returns to the main screen.
        host.top().findViewById(R.id.abort_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> host.top() == main);
    }

    @Test
    public void abortBeforeUploadStartsEndsThePageWithNothingStartedLater() {
        MainActivity main = recover();
        // Abort is pressed right after step 2, before any target has started. Eight more settles
        // give a delayed start time to run, and started must still be null.
        host.top().findViewById(R.id.btn_step_2).performClick();
        host.settle();
        host.top().findViewById(R.id.abort_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> host.top() == main);
        for (int i = 0; i < 8; i++) host.settle();
        assertNull(DfuTarget.started);
    }
}
