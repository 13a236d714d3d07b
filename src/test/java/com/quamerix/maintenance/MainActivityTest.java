/*
 * Drives the maintenance app through Host as a user would. setUp points the kit at the
 * FleetServer, and each test starts MainActivity, often through Fleet.mainScreen, which signs in
 * and picks a fleet by its listed name. Assertions read views, the latest dialog from
 * ShadowDialog, intents sent outside the app as recorded in host.external, and the service's
 * stored session. The tests cover sign-in errors, the fleet list going empty, the main screen's
 * title, version and firmware download, location handling, loss of the session, drawer navigation
 * and logout.
 */
package com.quamerix.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.maintenance.dfu.DfuManagerPageFragment;
import com.quamerix.maintenance.helpers.AppLocationService;
import com.quamerix.maintenance.views.ChooseServiceActivity;
import com.quamerix.maintenance.views.PairNewLock;
import com.quamerix.maintenance.views.SignInActivity;
import com.quamerix.maintenance.views.StationsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.FleetServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    FleetServer server;
    /**
     * JUnit builds a new test instance per test, so each test gets its own Host, with an empty
     * activity stack and no recorded external intents.
     */
    Host host = new Host();

    @Before
    public void setUp() throws Exception {
        server = Fleet.start();
    }

    void signIn(String password) {
        Fleet.signIn(host, password);
    }

    MainActivity mainScreen(String fleet) {
        return Fleet.mainScreen(host, fleet);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        // Whatever dialog was shown last, cast to AlertDialog. A ProgressDialog is an AlertDialog
        // too, which is why the waits below exclude it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startNotSignedInOpensSignIn() {
        host.start(MainActivity.class);
        // With no saved login, starting the main screen lands on sign-in.
        assertTrue(host.top() instanceof SignInActivity);
    }

    @Test
    public void signInShowsServersMessageForWrongPasswordThenOpensFleetList() {
        host.start(MainActivity.class);
        signIn("guess");
        // The wait passes over the progress dialog shown while the request runs and ends on the
        // error alert once it is showing.
        host.until(() -> dialog() != null && !(dialog() instanceof ProgressDialog) && dialog().isShowing());
        assertEquals("Incorrect email or password", shadowOf(dialog()).getMessage().toString());
        assertFalse(LinkaMerchantAPIServiceImpl.isLoggedIn());
        dialog().dismiss();

        host.top().findViewById(R.id.reset_password).performClick();
        host.settle();
        // Reset password leaves the app through an ACTION_VIEW intent, which the host records as
        // the first external intent.
        assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());

        signIn("ride-safe-42");
        host.until(() -> host.top() instanceof ChooseServiceActivity);
        ListView list = host.top().findViewById(R.id.bikeshare_list);
        host.until(() -> list.getAdapter() != null);
        // With the right password the seed user reaches the fleet list, which shows two fleets.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void fleetListEmptiedWhileAwayShowsNoFleetOnReturn() {
        host.start(MainActivity.class);
        signIn("ride-safe-42");
        host.until(() -> host.top() instanceof ChooseServiceActivity);
        ListView list = host.top().findViewById(R.id.bikeshare_list);
        host.until(() -> list.getAdapter() != null);
        // Removes the first entry of each merchant's users array on the server, so the next load
        // of the list finds no fleet for this user.
        for (String id : new String[]{"m1", "m2"}) server.merchant(id).getAsJsonArray("users").remove(0);
        // Takes the top activity through pause, stop, restart, start and resume, as leaving and
        // returning to the app does. The list is expected to reload on that return.
        host.stack.get(host.stack.size() - 1).pause().stop().restart().start().resume();
        host.until(() -> host.top().findViewById(R.id.no_bikeshares).getVisibility() == View.VISIBLE);
        // The empty-list message replaces the list rather than appearing beside it.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void chosenFleetTitlesMainScreenWithAppVersionAndDownloadsFirmware() {
        MainActivity main = mainScreen("Canal Cycles");
        assertEquals("Canal Cycles", text(main, R.id.toolbar_title));
        assertEquals("App Version: 1.0", text(main, R.id.app_version));
        assertTrue(LinkaMerchantAPIServiceImpl.getIsQuameRix());
        // A download left running by an earlier test may store the version first.
        File firmware = new File(main.getFilesDir(), "2.0.4");
        // Waits for both the stored version and a non-empty file, so the length is checked only
        // once the download has written it.
        host.until(() -> "2.0.4".equals(LinkaMerchantAPIServiceImpl.getFwVersion()) && firmware.length() > 0);
        assertEquals(2443, firmware.length());
    }

    @Test
    public void locationOffStartsLocationSettingsResolution() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = mainScreen("Harbor Bikes");
        // With GPS off, the screen starts a resolution request with code 1000, and an intent for
        // the location source settings is recorded.
        assertEquals(1000, shadowOf(main).getLastIntentSenderRequest().requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.external.get(0).getAction());
    }

    @Test
    public void locationGrantedWhenAskedStartsLocationService() {
        AppLocationService.instance = null; // a fresh start
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = mainScreen("Harbor Bikes");
        assertNull(AppLocationService.getInstance().getLocation());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the permission result directly, as if the user granted the screen's request.
        // After settling, the location service is expected to report a location.
        main.onRequestPermissionsResult(MainActivity.REQUEST_LOCATION_CODE,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(AppLocationService.getInstance().getLocation());
    }

    @Test
    public void fleetListRefusedWhenNoLongerLoggedInClearsLogin() throws Exception {
        mainScreen("Harbor Bikes");
        // After server.reset, asking for the fleet list again is refused. The app returns to
        // sign-in with the login cleared.
        server.reset();
        MainActivity main = (MainActivity) host.top();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.change_bikeshare));
        host.until(() -> host.top() instanceof SignInActivity);
        assertFalse(LinkaMerchantAPIServiceImpl.isLoggedIn());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity main = mainScreen("Harbor Bikes");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Items and screens pair by index: each drawer item must open the screen at the same
        // position.
        int[] items = {R.id.pair_new_lock, R.id.stations, R.id.recover};
        Class<?>[] screens = {PairNewLock.class, StationsActivity.class, DfuManagerPageFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.onNavigationItemSelected(drawer.getMenu().findItem(items[i]));
            Class<?> screen = screens[i];
            host.until(() -> screen.isInstance(host.top()));
            // Finishing the opened screen and waiting for main to be on top makes every round
            // start from the main screen.
            host.top().finish();
            host.until(() -> host.top() == main);
        }
        // change_bikeshare sits outside the loop: it opens the fleet list, and the test does not
        // return to main afterwards.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.change_bikeshare));
        host.until(() -> host.top() instanceof ChooseServiceActivity);
    }

    @Test
    public void logoutAfterConfirmingReturnsToSignIn() {
        MainActivity main = mainScreen("Harbor Bikes");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.logout));
        // Logout first asks for confirmation, and the wait recognises that dialog by its message.
        host.until(() -> dialog() != null && "Are you sure you want to logout?".equals(shadowOf(dialog()).getMessage().toString()));
        // Confirming with the positive button leads to sign-in with the session cleared.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> host.top() instanceof SignInActivity);
        assertFalse(LinkaMerchantAPIServiceImpl.isLoggedIn());
    }
}
