/*
 * Tests the main screen's bike map and panels for the Harbor Bikes fleet. The server lists three
 * bikes there, but only two start as markers. mainScreenWithBikes waits for both counts through
 * PlayServices, which records the markers, polygons and camera the screen draws. The tests cover
 * map refresh, the filter dialog, search and the bike picker, the remote-command footer and a
 * refused command, and renewal of an expired token. They also cover scanning attached
 * LockStandIns, bulk unlock and lock, and that no Bluetooth LE scan outlives the screen. Map taps
 * go through PlayServices.latest().tap, and waits through host.until.
 */
package com.quamerix.maintenance.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.maintenance.AppDelegate;
import com.quamerix.maintenance.Fleet;
import com.quamerix.maintenance.MainActivity;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.objects.DataObjectsStorage;
import com.rey.material.widget.Slider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.FleetServer;
import stubs.Host;
import stubs.LockStandIn;
import stubs.PlayServices;

@RunWith(RobolectricTestRunner.class)
public class BikeIdScanFragmentAPITest {

    FleetServer server;
    Host host = new Host();
    /**
     * Set by mainScreenWithBikes. view() looks ids up in it, so each test calls that first.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Fleet.start();
    }

    void mainScreenWithBikes() {
        main = Fleet.mainScreen(host, "Harbor Bikes");
        // Three bikes in storage but only two markers: bike 103 is not drawn until its service
        // state changes in the refresh test.
        host.until(() -> DataObjectsStorage.bicycleList.size() == 3 && PlayServices.latest().markers.size() == 2);
    }

    static List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        // Titles come in marker order, read from each marker's recorded state.
        for (PlayServices.Shape marker : PlayServices.latest().markers) titles.add((String) marker.state.get("title"));
        return titles;
    }

    View view(int id) {
        return main.findViewById(id);
    }

    @Test
    public void bikesDrawnWithGeoblockAndRefreshPicksUpServerChange() {
        mainScreenWithBikes();
        assertEquals(List.of("Bike 101", "Bike 102"), markerTitles());
        // Each marker is tagged with its lock's MAC. The first is bike 101's lock, ending 01.
        assertEquals("C0:A1:00:00:00:01", PlayServices.markerOf(PlayServices.latest().markers.get(0)).getTag());
        host.until(() -> PlayServices.latest().polygons.size() == 1);
        // Besides the markers, the screen loads the fleet's geoblock, drawn as one polygon, and
        // two maintenance issues.
        assertEquals("Pier closed zone", DataObjectsStorage.geoblocks.get(0).description);
        host.until(() -> DataObjectsStorage.maintenanceIssues.size() == 2);

        // Sets bike 103's service state to false on the server without awaiting the reply. Idling
        // the looper 31 seconds lets the periodic refresh run, after which bike 103 gets a marker.
        LinkaMerchantAPIServiceImpl.setServiceState("C0:A1:00:00:00:03", false, new com.quamerix.maintenance.Await.Reply<>());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        host.until(() -> PlayServices.latest().markers.size() == 3);
        assertTrue(markerTitles().contains("Bike 103"));
    }

    @Test
    public void filterDialogHidesAndShowsMarkers() {
        mainScreenWithBikes();
        view(R.id.filter_icon).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((CheckBox) filter.findViewById(R.id.filter_check_available)).setChecked(false);
        ((CheckBox) filter.findViewById(R.id.filter_check_offline)).setChecked(true);
        // Cancelling the dialog is what applies the checkboxes. With available off and offline on,
        // bikes 101 and 103 are shown.
        filter.cancel();
        host.settle();
        assertEquals(List.of("Bike 101", "Bike 103"), markerTitles());

        view(R.id.filter_icon).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ((CheckBox) again.findViewById(R.id.filter_check_available)).setChecked(true);
        ((Slider) again.findViewById(R.id.date_slider)).setValue(0, false);
        // Available is back on, but with the date slider at 0 no marker remains.
        again.cancel();
        host.settle();
        assertEquals(List.of(), markerTitles());
    }

    @Test
    public void searchFindsABikeOrSaysNotFoundAndPickerPairsThePickedBike() {
        LockStandIn.of(server, "C0:A1:00:00:00:03").attach();
        mainScreenWithBikes();
        view(R.id.page_cellular).performClick();
        host.settle();
        EditText search = (EditText) view(R.id.lock_id);
        // A number that matches no bike shows search_not_found and its message.
        search.setText("999");
        host.until(() -> view(R.id.search_not_found).getVisibility() == View.VISIBLE);
        assertTrue(host.screen().contains("No bike with that number or serial"));

        // An exact number opens the remote-command footer for bike 103 and moves the camera to its
        // longitude, -122.41.
        search.setText("103");
        host.until(() -> view(R.id.footer_remote_command).getVisibility() == View.VISIBLE);
        assertEquals("103", ((TextView) view(R.id.remote_bike_id)).getText().toString());
        assertTrue(markerTitles().contains("Bike 103"));
        assertEquals(-122.41, PlayServices.camera.longitude, 0.001);

        search.setText("10");
        // A partial number submitted with the search action opens a picker dialog; "10" matches
        // all three bikes.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle();
        ListView list = findList(ShadowDialog.getLatestDialog());
        host.until(() -> list.getAdapter().getCount() == 3);
        // Row 2 must be bike 103, whose lock was attached above. Picking it pairs with that lock
        // and opens CommunicationActivity.
        list.performItemClick(null, 2, 2);
        host.until(() -> host.top() instanceof CommunicationActivity);
        assertEquals("C0:A1:00:00:00:03", AppDelegate.currentLockController.getLinka().lock_mac_address);
    }

    static ListView findList(Dialog dialog) {
        // The picker's list is found by type in the dialog's view tree, since the test holds no id
        // for it.
        return (ListView) find(dialog.getWindow().getDecorView(), ListView.class);
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * if there is none.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void footerRemoteUnlockReachesServerAndPollEndsInDone() throws Exception {
        mainScreenWithBikes();
        // Invokes the screen's marker click listener with the first marker, bike 101's.
        PlayServices.latest().tap("setOnMarkerClickListener", PlayServices.latest().markers.get(0));
        host.until(() -> view(R.id.footer_remote_command).getVisibility() == View.VISIBLE);
        assertEquals("Locked", ((TextView) view(R.id.remote_state)).getText().toString());
        view(R.id.remote_btn_unlock).performClick();
        // The unlock is confirmed from the server's record; the progress dialog closing afterwards
        // marks the end of the status poll.
        host.until(() -> "Unlocked".equals(server.lockAnywhere("C0:A1:00:00:00:01").get("lock_state").getAsString()));
        host.until(() -> !ShadowDialog.getLatestDialog().isShowing());

        view(R.id.remote_btn_tracking).performClick();
        host.until(() -> host.top() instanceof TrackingFragment);
        // The tracking screen receives the lock's MAC under lock_serial_no.
        assertEquals("C0:A1:00:00:00:01", host.top().getIntent().getStringExtra("lock_serial_no"));
    }

    @Test
    public void bikeWithoutActivityTimeOpensItsFooter() throws Exception {
        // Without lastActivity the footer still opens, and the battery text ends in "% - " with no
        // time after it.
        server.lockAnywhere("C0:A1:00:00:00:01").remove("lastActivity");
        mainScreenWithBikes();
        PlayServices.latest().tap("setOnMarkerClickListener", PlayServices.latest().markers.get(0));
        host.until(() -> view(R.id.footer_remote_command).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) view(R.id.remote_battery)).getText().toString().endsWith("% - "));
    }

    @Test
    public void closingTheMainScreenLeavesNoScanRunning() {
        mainScreenWithBikes();
        main.finish();
        // Waits until the stack is empty, then idles 11 seconds, so any delayed scan start has had
        // time to run before the check.
        host.until(() -> host.stack.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void remoteCommandRefusedShowsServersMessage() throws Exception {
        mainScreenWithBikes();
        // The second marker's lock is refused by the server, and its message is expected as a
        // toast.
        PlayServices.latest().tap("setOnMarkerClickListener", PlayServices.latest().markers.get(1));
        host.until(() -> view(R.id.footer_remote_command).getVisibility() == View.VISIBLE);
        view(R.id.remote_btn_lock).performClick();
        host.until(() -> "Lock is not connected to the cellular network".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void expiredTokenOnRefreshFetchesANewOne() throws Exception {
        mainScreenWithBikes();
        String expired = LinkaMerchantAPIServiceImpl.getAccessToken();
        // Once the server expires tokens, the 31-second refresh is refused. The screen shows the
        // server's message and fetches a new, non-empty token.
        server.expireAccessTokens();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        host.until(() -> !expired.equals(LinkaMerchantAPIServiceImpl.getAccessToken()));
        assertEquals("Access token is expired", ((TextView) view(R.id.scan_message)).getText().toString());
        assertNotEquals("", LinkaMerchantAPIServiceImpl.getAccessToken());
    }

    @Test
    public void bluetoothScanListsNearbyLocksAndRowOpensLockScreen() {
        LockStandIn.of(server, "C0:A1:00:00:00:01").attach();
        LockStandIn.of(server, "C0:A1:00:00:00:02").attach();
        mainScreenWithBikes();
        RecyclerView rows = scanNearby();
        // Measuring and laying out the RecyclerView makes it create row views; before layout
        // getChildAt has no rows to return.
        rows.measure(1000, 1000);
        rows.layout(0, 0, 1000, 1000);
        View row = rows.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.device_name)).getText().toString().startsWith("Bike 10"));
        ImageView state = row.findViewById(R.id.device_lock_state);
        // A nonzero resource id means the lock-state image was set from a drawable resource.
        assertTrue(shadowOf(state.getDrawable()).getCreatedFromResId() != 0);
        row.findViewById(R.id.layout).performClick();
        host.until(() -> host.top() instanceof CommunicationActivity);
        // Tapping a scanned row connects to that lock and opens CommunicationActivity.
        assertTrue(AppDelegate.currentLockController.getLinka().isConnected);
    }

    @Test
    public void unlockAllThenLockAllWorkThroughEachNearbyLock() {
        LockStandIn.of(server, "C0:A1:00:00:00:01").attach();
        LockStandIn.of(server, "C0:A1:00:00:00:03").attach();
        mainScreenWithBikes();
        // Each bulk run scans first, so it acts on the two attached locks, 01 and 03.
        bulk(R.id.command_unlock_all, "2 bikes unlocked out of 2", "Unlocked");
        bulk(R.id.command_lock_all, "2 bikes locked out of 2", "Locked");
    }

    @Test
    public void unlockAllGoesOnPastALockThatFailsToPair() {
        LockStandIn.of(server, "C0:A1:00:00:00:01").attach();
        LockStandIn.of(server, "C0:A1:00:00:00:03").attach();
        mainScreenWithBikes();
        // With the key marked revoked, pairing with lock 03 fails. The run goes on to the other
        // lock and reports one of two.
        server.lockAnywhere("C0:A1:00:00:00:03").addProperty("is_key_revoked", true);
        bulk(R.id.command_unlock_all, "1 bike unlocked out of 2", "Unlocked");
    }

    /** Taps "Scan nearby" and waits until this scan lists the two nearby locks. */
    RecyclerView scanNearby() {
        view(R.id.scan_nearby).performClick();
        host.settle();
        RecyclerView rows = (RecyclerView) view(R.id.recycler_view);
        // Waits for exactly two rows, so every caller attaches two LockStandIns first.
        host.until(() -> rows.getAdapter().getItemCount() == 2);
        return rows;
    }

    /**
     * Scans, taps the bulk command, waits for its summary and closes it; then waits until the
     * server holds both locks in the state.
     */
    void bulk(int command, String summary, String state) {
        scanNearby();
        view(command).performClick();
        host.until(() -> host.top() instanceof BulkCommandActivity);
        // The wait ends on the summary alert, recognised by its message, rather than on any dialog
        // shown during the run.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && summary.equals(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button closes the summary, and the bulk screen then gives way to main.
        host.until(() -> host.top() == main);
        // The server's lock_state for each of the two locks must reach the expected state.
        for (String mac : List.of("C0:A1:00:00:00:01", "C0:A1:00:00:00:03"))
            host.until(() -> state.equals(server.lockAnywhere(mac).get("lock_state").getAsString()));
    }
}
