/*
 * Drives the lock screen against the fleet server and a lock attached under MAC. One test opens
 * the tracking settings screen and checks how it shows the lock's stored settings. It then opens
 * an info dialog and turns the shipping switch on, which should reach both the lock and the
 * server's deploy_state. It then turns the switch back off with all tokens expired. The other test
 * opens the tracking debug screen, sends a preset command and a typed one, sends the log by email
 * and then clears it.
 */
package com.quamerix.maintenance.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.linkaapikit.module.widget.LockController;
import com.quamerix.maintenance.Fleet;
import com.quamerix.maintenance.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.FleetServer;
import stubs.Host;
import stubs.LockStandIn;

/** The lock screen's tracking settings and tracking debug screens. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenToolsTest {

    /**
     * Serves as the lock's serial for server lookups through lockAnywhere, and as the address the
     * lock is attached under and the screen is opened for.
     */
    static final String MAC = "C0:A1:00:00:00:01";
    FleetServer server;
    Host host = new Host();
    LockStandIn lock;

    @Before
    public void setUp() throws Exception {
        server = Fleet.start();
        lock = LockStandIn.of(server, MAC).attach();
    }

    String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    @Test
    public void trackingSettingsShowTheLocksValuesWithExplanationsAndShippingSwitch() {
        lock.settings.put(LockController.SETTING_THEFT_PING, 90L);
        lock.settings.put(LockController.SETTING_THEFT_PERIOD, 30L);
        lock.settings.put(0x11, 45L);
        LockScreens.open(host, MAC).findViewById(R.id.settings_written).performClick();
        host.until(() -> host.top() instanceof TrackingSettings);
        // A SETTING_THEFT_PING of 90 is expected to show as ON rather than as a time, with the
        // theft interval row visible.
        assertEquals("ON", text(R.id.label_settings_theft));
        assertEquals("30 sec", text(R.id.label_settings_theft_period));
        assertEquals("45 sec", text(R.id.label_settings_locked_sleep));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.label_settings_theft_interval).getVisibility());

        host.top().findViewById(R.id.info_settings_cell).performClick();
        assertEquals("Cell Tower Locator", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        ((Switch) host.top().findViewById(R.id.switch_shipping_mode)).setChecked(true);
        host.until(() -> "SUSPEND".equals(server.lockAnywhere(MAC).get("deploy_state").getAsString()));
        // Turning the switch on should write SETTING_SHIPPING_MODE 1 to the lock and set
        // deploy_state to SUSPEND on the server. The lock is checked only after the server shows
        // SUSPEND.
        assertEquals(1L, (long) lock.settings.get(LockController.SETTING_SHIPPING_MODE));

        // Setting every token's expiry to 0 makes the server answer 401 to the next merchant call.
        // Turning the switch off should therefore end in an Error dialog, with deploy_state left
        // at SUSPEND.
        server.expireAccessTokens();
        host.settle();
        ((Switch) host.top().findViewById(R.id.switch_shipping_mode)).setChecked(false);
        host.until(() -> "Error".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        assertEquals("SUSPEND", server.lockAnywhere(MAC).get("deploy_state").getAsString());
    }

    @Test
    public void trackingDebugSendsAtTestsAndCommandsAndShowsTheLog() {
        LockScreens.open(host, MAC).findViewById(R.id.row_cell_controls).performClick();
        host.until(() -> host.top() instanceof TrackingDebugActivity);
        host.top().findViewById(R.id.debug_101_test).performClick();
        // Each log line is expected as the command, a colon and the lock's reply, for example
        // "AT+TEST=101: OK".
        host.until(() -> text(R.id.debug_log).contains("AT+TEST=101: OK"));
        ((EditText) host.top().findViewById(R.id.debug_field)).setText("AT+CSQ");
        host.top().findViewById(R.id.debug_send).performClick();
        host.until(() -> text(R.id.debug_log).contains("AT+CSQ: OK"));

        host.top().findViewById(R.id.debug_email).performClick();
        host.settle();
        // The newest intent in host.external is expected to wrap the email intent in its
        // EXTRA_INTENT, and that email carries the log text.
        Intent email = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("AT+CSQ: OK"));

        host.top().findViewById(R.id.debug_clear).performClick();
        host.settle();
        assertEquals("", text(R.id.debug_log));
        // Clearing must empty both the on-screen log and LogHelper's stored log string.
        assertEquals("", LogHelper.getSzLog());
    }
}
