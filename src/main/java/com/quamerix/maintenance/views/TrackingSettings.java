/*
 * Shows a lock's tracking configuration, read from the launching intent's extras, and lets the
 * user switch shipping mode on or off. onCreate binds the views, takes the shared lock controller
 * from AppDelegate, copies each extra into a field and calls updateLabels, which turns the raw
 * numbers into label text through getTimeForSeconds and getTimeOfDayForMinutes. For most settings
 * -1 hides a label and 0 reads as OFF. Each info icon opens a fixed explanation dialog. Toggling
 * the shipping switch sets the mode on the lock, then reports it to the merchant API in
 * sendShippingMode. The ignoreSwitchChange flag stops a switch change made in code from starting
 * that flow again.
 */
package com.quamerix.maintenance.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.helpers.BLEHelpers;
import com.quamerix.linkaapikit.module.widget.LockController;
import com.quamerix.maintenance.AppDelegate;
import com.quamerix.maintenance.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TrackingSettings extends AppCompatActivity {

    /**
     * Builds an explicit intent with no extras. The caller must add keys such as "ping_theft" and
     * "period_a_start" before starting the activity; otherwise every numeric field reads as 0 and
     * the labels show OFF or "-".
     */
    public static Intent newInstance(Context context) {
        Intent intent = new Intent(context, TrackingSettings.class);
        return intent;
    }

    /**
     * Installs the layout's toolbar as the action bar with an empty title, so only the white back
     * icon shows.
     */
    public void addToolbarView(){

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.back_white);

        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        // The navigation (back) button closes this screen
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Stays empty when no extras arrive; both onCreate and updateLabels show an empty value as
     * "None".
     */
    String keyfob = "";

    @BindView(R.id.info_settings_theft) ImageView infoTheft;
    @BindView(R.id.info_settings_theft_interval) ImageView infoTheftInterval;
    @BindView(R.id.info_settings_theft_period) ImageView infoTheftPeriod;
    @BindView(R.id.info_settings_full) ImageView infoFull;
    @BindView(R.id.info_settings_full_interval) ImageView infoFullInterval;
    @BindView(R.id.info_settings_state) ImageView infoState;
    @BindView(R.id.info_shipping_mode) ImageView infoShipping;
    @BindView(R.id.info_settings_period_a_interval) ImageView infoPeriodAInterval;
    @BindView(R.id.info_settings_period_b_interval) ImageView infoPeriodBInterval;
    @BindView(R.id.info_settings_unlocked_sleep) ImageView infoUnlockedSleep;
    @BindView(R.id.info_settings_locked_sleep) ImageView infoLockedSleep;
    @BindView(R.id.info_settings_battery_gps) ImageView infoBatteryGps;
    @BindView(R.id.info_settings_unlocked_interval) ImageView infoUnlockedInterval;
    @BindView(R.id.info_settings_locked_interval) ImageView infoLockedInterval;
    @BindView(R.id.info_settings_timed_ping) ImageView infoTimed;
    @BindView(R.id.info_settings_unlocked) ImageView infoUnlocked;
    @BindView(R.id.info_settings_locked) ImageView infoLocked;
    @BindView(R.id.info_settings_power_wake) ImageView infoPower;
    @BindView(R.id.info_settings_cell) ImageView infoCell;

    /**
     * Value labels filled by updateLabels; a label is hidden when its source field is -1.
     */
    @BindView(R.id.label_settings_theft) TextView labelTheft;
    @BindView(R.id.label_settings_theft_interval) TextView labelTheftInterval;
    @BindView(R.id.label_settings_theft_period) TextView labelTheftPeriod;
    @BindView(R.id.label_settings_full) TextView labelFull;
    @BindView(R.id.label_settings_full_interval) TextView labelFullInterval;
    @BindView(R.id.label_settings_state) TextView labelState;
    @BindView(R.id.label_settings_period_a_start) TextView labelPeriodAStart;
    @BindView(R.id.label_settings_period_a_end) TextView labelPeriodAEnd;
    @BindView(R.id.label_settings_period_a_interval) TextView labelPeriodAInterval;
    @BindView(R.id.label_settings_period_b_start) TextView labelPeriodBStart;
    @BindView(R.id.label_settings_period_b_end) TextView labelPeriodBEnd;
    @BindView(R.id.label_settings_period_b_interval) TextView labelPeriodBInterval;
    @BindView(R.id.label_settings_unlocked_sleep) TextView labelUnlockedSleep;
    @BindView(R.id.label_settings_locked_sleep) TextView labelLockedSleep;
    @BindView(R.id.label_settings_battery_gps) TextView labelBatteryGps;
    @BindView(R.id.label_settings_unlocked_interval) TextView labelUnlockedInterval;
    @BindView(R.id.label_settings_locked_interval) TextView labelLockedInterval;
    @BindView(R.id.label_settings_timed_ping) TextView labelTimed;
    @BindView(R.id.label_settings_unlocked) TextView labelUnlocked;
    @BindView(R.id.label_settings_locked) TextView labelLocked;
    @BindView(R.id.label_settings_power_wake) TextView labelPower;
    @BindView(R.id.label_settings_cell) TextView labelCell;

    /**
     * Raw values copied from the extras in onCreate. Durations (theft, sleep and interval fields)
     * are seconds for getTimeForSeconds; period starts are minutes past midnight; fullGps counts
     * steps of 300 seconds; batteryGps is a percentage.
     */
    int pingTheft;
    int periodTheft;
    int unlockedSleep;
    int lockedSleep;
    int lockedInterval;
    boolean cellLocate;
    int unlockedInterval;
    int stateChange;
    int fullGps;
    int batteryGps;
    int periodAStart;
    int periodAInterval;
    int periodBStart;
    int periodBInterval;

    /**
     * Tapping this icon opens TrackingDebugActivity through onBetaIcon.
     */
    @BindView(R.id.beta_icon) ImageView beta;
    @BindView(R.id.keyfob_mac) TextView keyfobMac;
    @BindView(R.id.assign_keyfob) LinearLayout assignKeyfob;
    @BindView(R.id.switch_shipping_mode) Switch switchShipping;

    /**
     * Set in onCreate from AppDelegate.currentLockController and used both for the Leo writes and
     * for the shipping mode change.
     */
    LockController lockController;
    BluetoothAdapter bluetoothAdapter;

    @OnClick(R.id.beta_icon)
    void onBetaIcon() {
        startActivity(new Intent(this, TrackingDebugActivity.class));
    }

    /**
     * Each info handler from here on passes a fixed title and text to showInfoDialog; none of them
     * reads the current setting values.
     */
    @OnClick(R.id.info_settings_theft)
    void onTheft() {
        showInfoDialog(
                "Theft Tracking",
                "When the device is locked, and movement is detected, a theft event will be triggered. The device will send a theft notification to the webhook endpoint. If the device is able to obtain GPS information, this will be sent. The device will stay in theft mode until movement has stopped for a period of time"
        );
    }

    @OnClick(R.id.info_settings_theft_interval)
    void onTheftInterval() {
        showInfoDialog(
                "Theft Ping Rate",
                "Indicates the interval at which GPS data is sent during a theft event."
        );
    }


    @OnClick(R.id.info_settings_theft_period)
    void onTheftPeriod() {
        showInfoDialog(
                "Theft Period",
                "After movement has stopped, the device will continue to send GPS information for this duration of time, and then stop sending data. Theft tracking will resume when movement is detected"
        );
    }

    @OnClick(R.id.info_settings_full)
    void onFull() {
        showInfoDialog(
                "Full GPS",
                "This feature will only work when connected to a power supply and charging.\n\n" +
                        "Keep GPS on at all times, and at periodic intervals, send GPS information back to the webhook endpoint"
        );
    }

    @OnClick(R.id.info_settings_full_interval)
    void onFullInterval() {
        showInfoDialog(
                "Full GPS Ping Rate",
                "The interval at which GPS data is sent"
        );
    }

    @OnClick(R.id.info_settings_state)
    void onState() {
        showInfoDialog(
                "State Change Ping",
                "Upon every time the device is unlocked or locked, it will connect to the server, and send its lock state and battery information. If the device is able to obtain GPS information, this will be sent."
        );
    }

    @OnClick(R.id.info_shipping_mode)
    void onShippingMode() {
        showInfoDialog(
                "Shipping Mode",
                "If shipping mode is enabled, all cellular and GPS will be disabled. The audio will be turned off."
        );
    }

    @OnClick(R.id.info_settings_period_a_interval)
    void onPeriodAInterval() {
        showInfoDialog(
                "Period A Ping Rate",
                "Period pings will be sent at the start of Period A, and at periodic intervals after the starting time. "
        );
    }

    @OnClick(R.id.info_settings_period_b_interval)
    void onPeriodBInterval() {
        showInfoDialog(
                "Period B Ping Rate",
                "Period pings will be sent at the start of Period B, and at periodic intervals after the starting time. "
        );
    }

    @OnClick(R.id.info_settings_unlocked_sleep)
    void onUnlockedSleep() {
        showInfoDialog(
                "Unlocked Sleep",
                "When the device is unlocked, not charging, and disconnected from a phone, it will enter sleep mode after this period of time. Press the power button to wake the lock up."
        );
    }

    @OnClick(R.id.info_settings_locked_sleep)
    void onLockedSleep() {
        showInfoDialog(
                "Locked Sleep",
                "When the device is locked, not charging, and disconnected from a phone, it will enter sleep mode after this period of time. Shake the device, or press the power button to wake the lock up."
        );
    }

    @OnClick(R.id.info_settings_battery_gps)
    void onBatteryGps() {
        showInfoDialog(
                "Battery GPS Off",
                "Below this battery percentage, turn off all GPS and cellular communication"
        );
    }

    @OnClick(R.id.info_settings_unlocked_interval)
    void onUnlockedInterval() {
        showInfoDialog(
                "Ride Tracking Ping Rate",
                "The interval at which GPS data is sent."
        );
    }

    @OnClick(R.id.info_settings_locked_interval)
    void onLockedInterval() {
        showInfoDialog(
                "Parked Tracking Ping Rate",
                "The interval at which GPS data is sent."
        );
    }

    @OnClick(R.id.info_settings_timed_ping)
    void onTimedPing() {
        showInfoDialog(
                "Period Tracking",
                "At specific times over the course of each day, the device will wake up, and send its lock state and battery information. If the device is able to obtain GPS information, this will also be sent."
        );
    }

    @OnClick(R.id.info_settings_unlocked)
    void onUnlocked() {
        showInfoDialog(
                "Ride Tracking",
                "Warning - Turning on this feature will result in significant battery consumption. \n\n" +
                        "The device will send GPS data when unlocked, until the device goes to sleep."
        );
    }

    @OnClick(R.id.info_settings_locked)
    void onLocked() {
        showInfoDialog(
                "Parked Tracking",
                "Warning - Turning on this feature will result in significant battery consumption. \n\n" +
                        "The device will GPS send data when locked, until the device goes to sleep."
        );
    }

    @OnClick(R.id.info_settings_power_wake)
    void onPowerWake() {
        showInfoDialog(
                "Power button to Cell",
                "This feature is still under development. \n\n" +
                        "When the power button is pressed, the lock will connect to the server and execute any remote commands."
        );
    }

    @OnClick(R.id.info_settings_cell)
    void onCell() {
        showInfoDialog(
                "Cell Tower Locator",
                "NOTE: This feature is only available on the 3G module.\n\n" +
                        "When GPS information is weak or not available, provide an approximate location of the device using cellular towers."
        );
    }

    /**
     * The dialog has no buttons, so it closes only through back or a touch outside, which
     * AlertDialog allows by default.
     */
    void showInfoDialog(String title, String info) {
        new AlertDialog.Builder(TrackingSettings.this)
                .setTitle(title)
                .setMessage(info)
                .show();

    }

    // Override methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracking_settings);
        // Must run after setContentView and before any bound field is used, including in
        // updateLabels and setupShippingSwitch.
        ButterKnife.bind(this);

        // This static must already hold a controller: the next line dereferences it, so a null
        // value throws here.
        lockController = AppDelegate.currentLockController;

        // For Leo locks, two write actions are issued each time the screen is created, before the
        // extras are read; the fields below come only from the intent, not from these writes.
        if (lockController.getLinka().isLeoLock()) {
            lockController.doAction_writeLeoSettings();
            lockController.doAction_writeTheftSettings();
        }

        addToolbarView();

        // Bundle.getInt returns 0 for a missing key, so an absent extra reads as OFF rather than
        // -1 and its label stays visible.
        if (getIntent() != null && getIntent().getExtras() != null) {
            pingTheft = getIntent().getExtras().getInt("ping_theft");
            periodTheft = getIntent().getExtras().getInt("period_theft");
            lockedSleep = getIntent().getExtras().getInt("locked_sleep");
            unlockedSleep = getIntent().getExtras().getInt("unlocked_sleep");
            getIntent().getExtras().getInt("modem_type");
            cellLocate = getIntent().getExtras().getBoolean("cell_locate");
            lockedInterval = getIntent().getExtras().getInt("locked_interval");
            unlockedInterval = getIntent().getExtras().getInt("unlocked_interval");
            stateChange = getIntent().getExtras().getInt("state_change");
            fullGps = getIntent().getExtras().getInt("full_gps");
            batteryGps = getIntent().getExtras().getInt("battery_gps");
            periodAStart = getIntent().getExtras().getInt("period_a_start");
            periodAInterval = getIntent().getExtras().getInt("period_a_interval");
            periodBStart = getIntent().getExtras().getInt("period_b_start");
            periodBInterval = getIntent().getExtras().getInt("period_b_interval");
            keyfob = getIntent().getExtras().getString("keyfob", "");
            getIntent().getExtras().getBoolean("keyfob_firmware");

            // An empty keyfob string becomes "None", e.g. when the "keyfob" extra is missing.
            keyfob = !keyfob.isEmpty() ? keyfob : "None";
        }

        updateLabels();
        // Order matters: updateLabels sets the shipping switch from batteryGps before this
        // listener is attached, so that initial setChecked does not start the shipping flow.
        setupShippingSwitch();
    }

    /**
     * Set just before the Close button reverts the switch; the listener consumes it on the next
     * change and then clears it, so exactly one change is skipped.
     */
    boolean ignoreSwitchChange = false;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Asks BLEHelpers for an adapter and falls back to the platform default adapter when it
        // returns null.
        bluetoothAdapter = BLEHelpers.checkBLESupportForAdapter(this);
        if (bluetoothAdapter == null) {

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        }
    }

    /**
     * Attaches the listener that turns a user toggle into the shipping mode round trip: wait
     * dialog, lock update, then server update.
     */
    void setupShippingSwitch() {
        switchShipping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                // A reversal made by the Close button lands here with the flag set, so it is
                // dropped instead of sending the opposite mode.
                if (ignoreSwitchChange){
                    ignoreSwitchChange = false;
                    return;
                }

                // Dismisses any progress dialog from showModal so the wait dialog does not sit
                // under it.
                hideModal();

                // setCancelable(false) keeps back from closing the wait dialog, so the only way
                // out before the reply is Close, which dismisses it and reverts the switch.
                final AlertDialog waitDialog = new AlertDialog.Builder(TrackingSettings.this)
                        .setMessage("Loading...")
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Revert the switch without handling the change again
                                ignoreSwitchChange = true;
                                switchShipping.setChecked(!isChecked);
                            }
                        })
                        .setCancelable(false)
                        .show();

                // The success value is not read; the server request is made whether or not the
                // lock reports success.
                lockController.setShippingMode(isChecked, new LockController.BooleanCallback() {
                    @Override
                    public void onResult(boolean success) {
                        sendShippingMode(isChecked, waitDialog);
                    }
                });

            }

        });
    }

    /**
     * Reports the new mode for this lock's MAC address to the merchant API. The wait dialog
     * decides whether a reply still matters: once the user closes it, the reply is ignored.
     */
    void sendShippingMode(final boolean newState, final AlertDialog waitDialog) {
        LinkaMerchantAPIServiceImpl.shippingMode(
                lockController.getLinka().lock_mac_address,
                newState,
                new Callback<LinkaAPIServiceResponse>() {

                    @Override
                    public void onResponse(
                            Call<LinkaAPIServiceResponse> call,
                            Response<LinkaAPIServiceResponse> response) {
                        // Once the user has closed the wait dialog the switch is back where it was,
                        // and a late answer changes nothing.
                        if (waitDialog != null && !waitDialog.isShowing()) {
                            return;
                        }
                        // A refused request is reported as an error, as a failed one is.
                        if (!LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                            onFailure(call, null);
                            return;
                        }
                        // The user's touch has already moved the switch to newState, and
                        // CompoundButton calls its listener only when the state actually changes,
                        // so this does not re-enter the shipping flow.
                        switchShipping.setChecked(newState);

                        if (waitDialog != null) {
                            waitDialog.dismiss();
                            // The message follows the requested state, e.g. true gives "Success.
                            // Shipping Mode Enabled. Audio and Cellular are off".
                            String resultFeedback = (newState) ? "Enabled. Audio and Cellular are off" : "Disabled. Audio and Cellular are on";
                            new AlertDialog.Builder(TrackingSettings.this)
                                    .setMessage("Success. Shipping Mode " + resultFeedback)
                                    .setPositiveButton("OK", null)
                                    .show();
                        }

                    }

                    @Override
                    public void onFailure(Call<LinkaAPIServiceResponse> call, Throwable t) {

                        // Also reached from onResponse with a null throwable, which is never read
                        // here; it swaps the wait dialog for a plain "Error" dialog.
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                            new AlertDialog.Builder(TrackingSettings.this)
                                    .setMessage("Error")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }

                    }
                }
        );
    }

    void updateLabels() {

        // First pass: hide every label whose source is -1. The text is still set further down, but
        // the label stays invisible.
        if (pingTheft == -1) {
            labelTheftInterval.setVisibility(View.INVISIBLE);
            labelTheft.setVisibility(View.INVISIBLE);
        }
        if (periodTheft == -1) {
            labelTheftPeriod.setVisibility(View.INVISIBLE);
        }
        if (fullGps == -1) {
            labelFull.setVisibility(View.INVISIBLE);
            labelFullInterval.setVisibility(View.INVISIBLE);
        }
        if (stateChange == -1) {
            labelState.setVisibility(View.INVISIBLE);
        }
        if (periodAInterval == -1) {
            labelPeriodAInterval.setVisibility(View.INVISIBLE);
        }
        if (periodBInterval == -1) {
            labelPeriodBInterval.setVisibility(View.INVISIBLE);
        }
        if (periodAStart == -1) {
            labelPeriodAStart.setVisibility(View.INVISIBLE);
            labelPeriodBEnd.setVisibility(View.INVISIBLE);
        }
        if (periodBStart == -1) {
            labelPeriodBStart.setVisibility(View.INVISIBLE);
            labelPeriodAEnd.setVisibility(View.INVISIBLE);
        }
        if (unlockedSleep == -1) {
            labelUnlockedSleep.setVisibility(View.INVISIBLE);
        }
        if (lockedSleep == -1) {
            labelLockedSleep.setVisibility(View.INVISIBLE);
        }
        if (batteryGps == -1) {
            labelBatteryGps.setVisibility(View.INVISIBLE);
        }
        // Unlike the locked case below, -1 here hides only the interval label and leaves the Ride
        // Tracking ON/OFF label visible.
        if (unlockedInterval == -1) {
            labelUnlockedInterval.setVisibility(View.INVISIBLE);
        }
        if (lockedInterval == -1) {
            labelLocked.setVisibility(View.INVISIBLE);
            labelLockedInterval.setVisibility(View.INVISIBLE);
        }

        // Repeats the empty check because keyfob stays "" when onCreate had no extras.
        keyfobMac.setText((keyfob.isEmpty()) ? "None" : keyfob);


        // Power wake is always shown as OFF; no field feeds it.
        labelPower.setText("OFF");
        // Only exactly 1 reads as ON; 0 and -1 both read OFF.
        labelState.setText((stateChange == 1) ? "ON" : "OFF");
        labelCell.setText((cellLocate) ? "ON" : "OFF");

        labelFull.setText((fullGps == 0) ? "OFF" : "ON");
        // Each unit counts as 300 seconds, e.g. fullGps 2 gives 600 seconds, shown as "10 min"; 0
        // gives "-".
        int fullGpsSeconds = fullGps * 300;
        String fullGpsTime = getTimeForSeconds(fullGpsSeconds);
        labelFullInterval.setText(fullGpsTime);

        // Theft data
        if (pingTheft == 0) {
            // With theft off, interval and period are shown as "-" whatever their values are.
            labelTheft.setText("OFF");
            labelTheftInterval.setText("-");
            labelTheftPeriod.setText("-");
        } else {
            // NOTE: Interval cannot be OFF, as ping_theft = 0 sets it OFF anyway
            labelTheft.setText("ON");

            // A value of -1 also takes this branch, because only 0 counts as off.
            String pingPeriodTime = getTimeForSeconds(periodTheft);
            labelTheftPeriod.setText(pingPeriodTime);

            String theftTime = getTimeForSeconds(pingTheft);
            labelTheftInterval.setText(theftTime);
        }

        String batteryTxt = batteryGps + "%";
        labelBatteryGps.setText(batteryTxt);
        // The shipping switch shows as on when the battery GPS threshold is 100%
        switchShipping.setChecked(batteryGps == 100);

        // Sleep values are seconds, e.g. 90 shows as "1 min 30 sec".
        labelUnlockedSleep.setText(getTimeForSeconds(unlockedSleep));
        labelLockedSleep.setText(getTimeForSeconds(lockedSleep));

        // NOTE: Interval cannot be off, as if its set to 0, it's turned off already
        labelUnlocked.setText((unlockedInterval == 0) ? "OFF" : "ON");

        // NOTE: Interval cannot be off, as if its set to 0, it's turned off already
        labelLocked.setText((lockedInterval == 0) ? "OFF" : "ON");

        // Seconds as well; 0 shows "-" next to the OFF label set just above.
        labelUnlockedInterval.setText(getTimeForSeconds(unlockedInterval));
        labelLockedInterval.setText(getTimeForSeconds(lockedInterval));

        // Period tracking reads ON if either interval is nonzero, so a -1 interval also counts as
        // ON.
        labelTimed.setText(((periodAInterval == 0) && (periodBInterval == 0)) ? "OFF" : "ON");

        // We can have period on with no OFF state, interval cannot be OFF
        if (periodAInterval == 0) {
            // Period A off: both times are shown as "-" and the rate as OFF.
            labelPeriodAEnd.setText("-");
            labelPeriodAStart.setText("-");
            labelPeriodAInterval.setText("OFF");
        } else {
            // The two periods split the day, so A ends when B starts. For example, A start 480 and
            // B start 1200 show A as 08:00 to 20:00.
            labelPeriodAStart.setText(getTimeOfDayForMinutes(periodAStart));
            labelPeriodAEnd.setText(getTimeOfDayForMinutes(periodBStart));
            labelPeriodAInterval.setText(getTimeForSeconds(periodAInterval));
        }

        // We can have period on with no OFF state, interval cannot be OFF
        if (periodBInterval == 0) {
            // Period B off: both times are shown as "-" and the rate as OFF.
            labelPeriodBEnd.setText("-");
            labelPeriodBStart.setText("-");
            labelPeriodBInterval.setText("OFF");
        } else {
            // B runs from B's start to A's start, e.g. 20:00 to 08:00 for the values above.
            labelPeriodBEnd.setText(getTimeOfDayForMinutes(periodAStart));
            labelPeriodBStart.setText(getTimeOfDayForMinutes(periodBStart));
            labelPeriodBInterval.setText(getTimeForSeconds(periodBInterval));

        }
    }

    // Utils

    public String getTimeForSeconds(int seconds) {
        // 0 gives "-", below 60 gives seconds, e.g. 45 gives "45 sec". A negative value also takes
        // the seconds branch, so -1 gives "-1 sec".
        if (seconds == 0) {
            return "-";
        } else if (seconds < 60) {
            return "" + seconds + " sec";
        }
        // Whole minutes plus a remainder, e.g. 125 gives 2 and 5, so "2 min 5 sec"; 120 gives "2
        // min".
        int minVal = seconds / 60;
        int secsVal = seconds % 60;
        if (secsVal == 0) {
            return "" + minVal + " min";
        } else {
            return "" + minVal + " min " + secsVal + " sec";
        }
    }

    public String getTimeOfDayForMinutes(int minutesPastMidnight) {
        // Not wrapped at 24 hours, e.g. 1500 gives "25:00", and 450 gives "07:30".
        int hours = minutesPastMidnight / 60;
        int minutes = minutesPastMidnight % 60;

        // %02d pads to two digits but keeps a minus sign, so -1 minutes formats as "00:-1".
        String hourString = String.format("%02d", hours);
        String minuteString = String.format("%02d", minutes);

        return hourString + ":" + minuteString;
    }

    // Connecting Progress Modal methods

    ProgressDialog progressDialog;

    /**
     * Dismisses any earlier dialog first, so only one progress dialog is kept in the field at a
     * time; it cannot be cancelled by the user.
     */
    public void showModal(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Keeps the reference after dismissing, so a later call dismisses the same dialog again, and
     * showModal replaces it.
     */
    public void hideModal() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
