/*
 * Covers the fleet screens reached from the main activity's drawer and map, each test building a
 * main screen for one merchant on a fake fleet server. Helpers select drawer items, lay out a
 * RecyclerView so its rows exist as children, read text, type a lock number and file a maintenance
 * report, settling the host after each step. The tests pair a new lock and check the number rules,
 * show station counts and the legend, merge maintenance history per issue, report and resolve an
 * issue with coloured status dots, and run tracking history, live tracking and a start that times
 * out. DataObjectsStorage's static lists are read directly, so tests wait for the expected sizes
 * before asserting.
 */
package com.quamerix.maintenance.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quamerix.maintenance.Fleet;
import com.quamerix.maintenance.MainActivity;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.objects.DataObjectsStorage;
import com.quamerix.maintenance.objects.MaintenanceIssue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.FleetServer;
import stubs.Host;
import stubs.LockStandIn;
import stubs.PlayServices;

/** Pairing a new lock, stations, maintenance and tracking. */
@RunWith(RobolectricTestRunner.class)
public class FleetScreensTest {

    FleetServer server;
    Host host = new Host();
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Fleet.start();
    }

    /**
     * Calls the selection handler directly, with the menu item looked up by id, instead of opening
     * the drawer.
     */
    void drawer(int item) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(item));
    }

    static View row(RecyclerView rows, int position) {
        // A RecyclerView has no child views until it is measured and laid out. 1000 by 2000 px is
        // tall enough for the rows read here, and position counts laid-out children.
        rows.measure(1000, 2000);
        rows.layout(0, 0, 1000, 2000);
        return rows.getChildAt(position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    void enterLockNumber(RecyclerView rows, String number) {
        // Taps the first scanned row, picks the first entry of the list dialog it opens, types the
        // number into the EditText found in the next dialog and confirms.
        row(rows, 0).findViewById(R.id.layout).performClick();
        host.settle();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        host.settle();
        AlertDialog numberDialog = (AlertDialog) dialog();
        ((EditText) BikeIdScanFragmentAPITest.find(numberDialog.getWindow().getDecorView(), EditText.class)).setText(number);
        numberDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void pairNewLockChecksTheNumberThenWritesFreshKeys() {
        LockStandIn fresh = new LockStandIn("C0:B2:00:00:00:77");
        fresh.name = "LK-LEO2";
        fresh.attach();
        main = Fleet.mainScreen(host, "Canal Cycles");
        host.until(() -> DataObjectsStorage.bicycleList.size() == 1);
        drawer(R.id.pair_new_lock);
        host.until(() -> host.top() instanceof PairNewLock);
        // An interrupted location request is answered with empty arrays.
        ((PairNewLock) host.top()).onRequestPermissionsResult(1, new String[0], new int[0]);
        // The scan must list exactly the one fresh lock before a row is tapped.
        host.top().findViewById(R.id.scan).performClick();
        RecyclerView rows = host.top().findViewById(R.id.recycler_view);
        host.until(() -> rows.getAdapter().getItemCount() == 1);

        // Two digits fail the length check with a toast. 1234 is reported as taken, and 4321 is
        // accepted and pairs the lock.
        enterLockNumber(rows, "77");
        assertEquals("Enter 4 digit", ShadowToast.getTextOfLatestToast());

        // Each attempt rescans and waits for the row again before the next number is entered.
        host.top().findViewById(R.id.scan).performClick();
        host.until(() -> rows.getAdapter().getItemCount() == 1);
        enterLockNumber(rows, "1234");
        host.until(() -> "Number is already taken".equals(ShadowToast.getTextOfLatestToast()));

        host.top().findViewById(R.id.scan).performClick();
        host.until(() -> rows.getAdapter().getItemCount() == 1);
        enterLockNumber(rows, "4321");
        host.until(() -> dialog() instanceof AlertDialog && "Lock Paired".equals(shadowOf((AlertDialog) dialog()).getMessage().toString()));
        JsonObject paired = server.lockAnywhere(fresh.mac);
        assertEquals(4321, paired.get("lock_number").getAsInt());
        assertTrue(paired.get("is_key_registered").getAsBoolean());
        assertNotNull(fresh.keys[0]);
        assertNotNull(fresh.keys[1]);
    }

    @Test
    public void stationsShowCurrentAndPreviousBikeCountsAndLegend() throws Exception {
        // Removing the second station's name checks that the row falls back to No name.
        server.merchant("m1").getAsJsonArray("stations").get(1).getAsJsonObject().remove("name");
        main = Fleet.mainScreen(host, "Harbor Bikes");
        drawer(R.id.stations);
        host.until(() -> host.top() instanceof StationsActivity);
        RecyclerView rows = host.top().findViewById(R.id.recycler_view);
        host.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // The list is redrawn every 30 s, with both earlier logs by then.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Row 0 is looked up again after each layout, because prev_2 stays empty until the redraw.
        host.until(() -> row(rows, 0) != null && !text(row(rows, 0), R.id.number_bikes_prev_2).isEmpty());
        View ferry = row(rows, 0);
        assertEquals("Ferry Plaza", text(ferry, R.id.station_name));
        // Counts run from the newest log to the oldest: 2 now, 3 before that, and 1 before that.
        assertEquals("2", text(ferry, R.id.number_bikes));
        assertEquals("3", text(ferry, R.id.number_bikes_prev));
        assertEquals("1", text(ferry, R.id.number_bikes_prev_2));
        assertEquals("No name", text(row(rows, 1), R.id.station_name));
        host.top().findViewById(R.id.info_button).performClick();
        host.settle();
        assertTrue(shadowOf((AlertDialog) dialog()).getMessage().toString().contains("Red - No bikes"));
    }

    @Test
    public void maintenanceHistoryIsMergedPerIssue() throws Exception {
        main = Fleet.mainScreen(host, "Harbor Bikes");
        // The merchant's history must produce two issues before they are inspected.
        host.until(() -> DataObjectsStorage.maintenanceIssues.size() == 2);
        MaintenanceIssue bell = null, tyre = null;
        // Issues are picked by uuid, so the asserts do not depend on list order.
        for (MaintenanceIssue issue : DataObjectsStorage.maintenanceIssues) {
            if (issue.maintenance_uuid.equals("mt-0")) bell = issue;
            if (issue.maintenance_uuid.equals("mt-1")) tyre = issue;
        }
        assertTrue(bell.isResolved);
        assertNotNull(bell.resolvedAt);
        assertFalse(tyre.isResolved);

        // Once the history is empty, every bike is listed as having no issue.
        MaintenanceIssuesFragment issues = new MaintenanceIssuesFragment();
        // getData is called with main as its context on a fragment that is never attached. With
        // history present it lists 3 entries, one for each of the 3 bikes.
        issues.getData(main);
        host.until(() -> issues.mIssues.size() == 3);
        JsonArray history = server.merchant("m1").getAsJsonArray("maintenance");
        while (history.size() > 0) history.remove(0);
        // The server's history array has just been emptied in place, so this call sees none.
        issues.getData(main);
        host.until(() -> DataObjectsStorage.maintenanceIssues.isEmpty());
        for (MaintenanceIssue issue : issues.mIssues) assertEquals("No issue", issue.msg_desc);
    }

    @Test
    public void reportAnIssueThenMarkItResolved() throws Exception {
        main = Fleet.mainScreen(host, "Canal Cycles");
        host.until(() -> DataObjectsStorage.bicycleList.size() == 1 && PlayServices.latest().markers.size() == 1);
        PlayServices.latest().tap("setOnMarkerClickListener", PlayServices.latest().markers.get(0));
        host.settle();
        main.findViewById(R.id.remote_btn_maintenance).performClick();
        host.until(() -> host.top() instanceof MaintenanceBikeDetails);

        // An empty message ends in the toast checked next, and the list still holds one entry
        // after the real report that follows.
        report("");
        host.until(() -> "Bike already in maintenance".equals(ShadowToast.getTextOfLatestToast()));
        report("Brake cable loose");
        ListView issues = host.top().findViewById(R.id.bike_maintenance_list);
        host.until(() -> issues.getAdapter() != null && issues.getAdapter().getCount() == 1);
        // A report sets maintenance_required on the server, and resolving it clears the flag
        // again.
        assertTrue(server.lockAnywhere("C0:B2:00:00:00:09").get("maintenance_required").getAsBoolean());

        // Tapping the issue opens a dialog, and its resolved button sends the resolution.
        issues.performItemClick(null, 0, 0);
        host.settle();
        dialog().findViewById(R.id.btn_resolved).performClick();
        host.until(() -> "Maintenance Issue Resolved".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.lockAnywhere("C0:B2:00:00:00:09").get("maintenance_required").getAsBoolean());

        // Each row's dot keeps its own colour: the new report red, the resolved issue green.
        report("Bell missing");
        host.until(() -> issues.getAdapter().getCount() == 2);
        // getView with no convert view builds each row fresh, so each colour is read from its own
        // view.
        View reported = issues.getAdapter().getView(0, null, issues), resolved = issues.getAdapter().getView(1, null, issues);
        assertEquals(0xffe22904, dot(reported));
        assertEquals(0xff27c441, dot(resolved));
    }

    static int dot(View row) {
        // Reads the colour set on the GradientDrawable that is the dot's background.
        return ((GradientDrawable) row.findViewById(R.id.bike_status_dot).getBackground()).getColor().getDefaultColor();
    }

    void report(String message) {
        // Fills the first EditText found in the report dialog and confirms with the positive
        // button.
        host.top().findViewById(R.id.report_issue).performClick();
        host.settle();
        AlertDialog ask = (AlertDialog) dialog();
        ((EditText) BikeIdScanFragmentAPITest.find(ask.getWindow().getDecorView(), EditText.class)).setText(message);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** The tracking screen of bike 101, opened from its footer on the map. */
    TrackingFragment trackingScreen() throws Exception {
        main = Fleet.mainScreen(host, "Harbor Bikes");
        // Waits for three bikes and two markers, then taps the first marker so the tracking button
        // opens that bike's screen.
        host.until(() -> DataObjectsStorage.bicycleList.size() == 3 && PlayServices.latest().markers.size() == 2);
        PlayServices.latest().tap("setOnMarkerClickListener", PlayServices.latest().markers.get(0));
        host.settle();
        main.findViewById(R.id.remote_btn_tracking).performClick();
        host.until(() -> host.top() instanceof TrackingFragment);
        return (TrackingFragment) host.top();
    }

    @Test
    public void trackingHistoryRouteSummaryThenStartedTrackingGoesLive() throws Exception {
        // Adds a copy of the first tracking with a new id, zero fixes and no activities, which
        // gives two history rows.
        JsonObject noFixes = server.merchant("m1").getAsJsonArray("trackings").get(0).getAsJsonObject().deepCopy();
        noFixes.addProperty("_id", "t2");
        noFixes.addProperty("gps_fixes", 0);
        noFixes.add("activities", new JsonArray());
        server.merchant("m1").getAsJsonArray("trackings").add(noFixes);
        TrackingFragment tracking = trackingScreen();
        RecyclerView history = tracking.findViewById(R.id.recycler_view);
        host.until(() -> history.getAdapter().getItemCount() == 2);

        // The first row shows 3 fixes, draws one route polyline and puts a Start marker first.
        row(history, 0).findViewById(R.id.layout).performClick();
        host.until(() -> "TRACKING HISTORY".equals(text(tracking.getWindow().getDecorView(), R.id.tracking_title)));
        assertEquals("3 fixes", text(tracking.getWindow().getDecorView(), R.id.tracking_history_fixes));
        assertEquals(1, PlayServices.latest().polylines.size());
        assertEquals("Start", PlayServices.latest().markers.get(0).state.get("title"));

        // A tracking without fixes clears the route shown before.
        tracking.onBackPressed();
        // Back returns to the history list, which must again hold both rows before the second one
        // is tapped.
        host.settle();
        host.until(() -> history.getAdapter().getItemCount() == 2);
        row(history, 1).findViewById(R.id.layout).performClick();
        host.until(() -> "0 fixes".equals(text(tracking.getWindow().getDecorView(), R.id.tracking_history_fixes)));
        assertEquals(0, PlayServices.latest().polylines.size());

        tracking.onBackPressed();
        host.settle();
        // Tapping the title asks for live tracking, and the status must stay TRACKING_STARTING
        // while the server has no live report.
        tracking.findViewById(R.id.tracking_title).performClick();
        Thread.sleep(300); // the first poll's answer: no live tracking yet
        host.settle();
        assertEquals(TrackingFragment.TrackingStatus.TRACKING_STARTING, tracking.status);
        // Each cell report followed by 10 s on the looper adds one activity: 1 after the first
        // report and 2 after the second.
        server.cellReport("C0:A1:00:00:00:01", true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.until(() -> "LIVE TRACKING".equals(text(tracking.getWindow().getDecorView(), R.id.tracking_title)));
        assertEquals(1, tracking.activities.size());
        server.cellReport("C0:A1:00:00:00:01", true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.until(() -> tracking.activities.size() == 2);

        // Left while a poll is under way (the server holds it), its answer finds the screen gone.
        server.cellReport("C0:A1:00:00:00:01", true);
        // Holding the server's monitor keeps that poll's answer back until the screen has
        // finished. The sleep and settle after the block let the late answer arrive.
        synchronized (server) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            tracking.finish();
            host.until(() -> host.top() == main);
        }
        Thread.sleep(300);
        host.settle();
    }

    @Test
    public void startedTrackingThatNeverGoesLiveGivesUp() throws Exception {
        TrackingFragment tracking = trackingScreen();
        // Waits for TRACKING_STOPPED first, so the tap starts tracking from the stopped state.
        host.until(() -> tracking.status == TrackingFragment.TrackingStatus.TRACKING_STOPPED);
        tracking.findViewById(R.id.tracking_title).performClick();
        // Integer division cuts the timeout to whole seconds, so adding one second goes past it: a
        // 30000 ms timeout idles 31 s, and the status must be back at TRACKING_STOPPED.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(TrackingFragment.START_TIMEOUT_MS / 1000 + 1));
        host.settle();
        assertEquals(TrackingFragment.TrackingStatus.TRACKING_STOPPED, tracking.status);
    }
}
