/*
 * Runs a staged cellular self-test on the connected lock and lets the user suspend or deploy it. A
 * test moves through the LockTestState machine by way of updateTestState. It starts with an
 * optional QR step, then a SIM check that passes on a firmware log line containing "OK", then LTE
 * and GPS stages that depend on polling the server through fetchLock. Each lock status packet
 * calls refreshStatus, which redraws the result circles and limits how often the server is polled.
 * The SIM, LTE and GPS stages each arm their own Handler timeout, which records a failure and ends
 * the run in TS_DONE. Suspend and deploy are sent to the lock first and then to the server, and
 * only then do local flags change.
 */
package com.quamerix.maintenance.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.flags.StateFlagsHelper;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.linkaapikit.module.widget.LockController;
import com.quamerix.maintenance.AppDelegate;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.dfu.DfuManagerPageFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps all test state in fields that UI handlers, timeout runnables and network callbacks read
 * and write. lockController comes from AppDelegate and must already be set when onCreate runs,
 * because onCreate uses it at once.
 */
public class CellTestActivity extends FragmentActivity {

    /**
     * Holds the cancel-GPS button. It is shown only while awaiting GPS, and hidden when a test
     * starts and at TS_DONE.
     */
    @BindView(R.id.stop_gps_block) LinearLayout stopGpsBlock;

    /**
     * Read from the launch intent; when true, refreshUi starts a test as soon as the screen is set
     * up.
     */
    boolean autoStartCellTest;

    Unbinder unbinder;
    LockController lockController;

    // Progress modal
    ProgressDialog progressDialog;

    /**
     * Despite the name, this holds the time of the last server poll: it is set on entering
     * TS_AWAITING_LTE and reset after each fetchLock in refreshStatus.
     */
    long testStartTime;
    /**
     * onCreate and onTestButton set this to LOCK_CHECKS_ALL itself, so both fields refer to one
     * map and writing through either changes both.
     */
    HashMap<LockChecks, Boolean> lockCheckResults = new HashMap<>();

    /**
     * True from onTestButton until TS_DONE or resetTest. It blocks a second start and makes the
     * TS_DONE handling run once per run.
     */
    boolean isTesting = false;
    boolean qrCodeRequired = false;
    /**
     * Set by the test button's enable dialog right after setShippingMode clears it. When the
     * server accepts the deploy, sendDeployState then starts the test instead of pinging the lock.
     */
    boolean testAfterEnable = false;

    /**
     * Minimum gap between server polls in refreshStatus. Polls happen only when a status packet
     * arrives, so the real spacing can be longer.
     */
    long pollIntervalMs = 5000;
    /**
     * Reset only when a test starts. Server timestamps for the cell ping and location must be
     * later than this to count, so results from before this run are ignored.
     */
    Date lastPollTime = new Date();

    /**
     * Starts true, is set by refreshUi from batteryGpsLevel, and afterwards changes only after a
     * successful deploy-state call.
     */
    boolean isSuspended = true;

    /**
     * Read from the launch intent; a value of exactly 100 makes refreshUi treat the lock as
     * suspended.
     */
    int batteryGpsLevel;

    /**
     * Holds only the latest failure: recordFailure overwrites it, while failureCount counts every
     * failure in the run.
     */
    String failureMessage;
    int failureCount = 0;

    /**
     * Each stage has its own Handler so one task can be removed without touching the others. The
     * Handlers are built while the activity is constructed, so their tasks run on that thread's
     * looper.
     */
    Handler simTimeoutHandler = new Handler();
    Handler gpsTimeoutHandler = new Handler();
    Handler lteTimeoutHandler = new Handler();

    /**
     * Gives the SIM timeout one modem reset and retry; updateTestState sets it again on each entry
     * to TS_CHECK_SIM.
     */
    boolean simRetryPending = true;

    // UI elements
    @BindView(R.id.sim_check) ImageView simCircle;
    @BindView(R.id.lte_check) ImageView lteCircle;
    @BindView(R.id.gps_check) ImageView gpsCircle;
    @BindView(R.id.siren_check) ImageView sirenCircle;
    @BindView(R.id.qr_code_check) ImageView qrCircle;
    @BindView(R.id.hv_charger_check) ImageView hvCircle;

    @BindView(R.id.cancel_gps_button) Button cancelGpsButton;
    @BindView(R.id.siren_button) Button sirenButton;

    @BindView(R.id.button_test) Button buttonTest;
    @BindView(R.id.button_deploy) Button buttonDeploy;
    @BindView(R.id.button_off) Button buttonOff;

    @BindView(R.id.test_mode_view) LinearLayout testModeView;
    @BindView(R.id.test_instruction) TextView testInstruction;

    @BindView(R.id.firmware_upg_button) Button fwUpgButton;

    /**
     * Wall-clock milliseconds at which the current test state was entered.
     */
    public long m_nStateEntryTime;

    List<LinkaAPIServiceResponse.LeoActivity> leoActivities = new ArrayList<LinkaAPIServiceResponse.LeoActivity>();

    /**
     * Records the new state and its entry time, then runs that state's entry actions. TS_START and
     * TS_AUTH_COMPLETE have no case here, so entering them only records the state.
     */
    private void updateTestState(LockTestState new_state) {
        m_TestState = new_state;
        m_nStateEntryTime = System.currentTimeMillis();
        LogHelper.d(logTag, "TS: New test state: " + m_TestState.toString());
        LogHelper.i(logTag, String.format("TS: updateTestState(%s)", m_TestState.toString()));
        switch (new_state) {
            case TS_CHECK_SIM:
                // Test has begun
                testInstruction.setText("Test started, checking SIM");
                testInstruction.setEnabled(true);
                simCircle.setImageResource(R.drawable.yellow_circle);

                lockController.startGPSTracking();
                // The SIM stage passes when onFetchFirmwareLog sees "OK" while in this state.
                // Otherwise simTimeoutTask fires after TIMEOUT_CHECK_IMSI seconds, with its one
                // modem reset and retry armed again for each run.
                simRetryPending = true;
                // Worked timing: with no OK within 20 s, the task resets the modem and waits 30 s
                // more, so SIM Error is reported about 50 s after entering this state.
                startSimTimeout();
                break;
            case TS_AWAITING_CHECK_QR_CODE:
                // When the QR step is skipped, the MAC check is marked passed so that
                // updateCheckCircles can still report all checks passing.
                if (qrCodeRequired) {
                    // Start check with user to scan QR code
                    qrCircle.setImageResource(R.drawable.yellow_circle);
                    testInstruction.setText("Scan QR Code");
                    // Disable the GPS while the user scans the QR code
                    lockController.stopGPSTracking();
                } else {
                    // QR code not required so advance the state machine
                    lockCheckResults.put(LockChecks.CHECK_MAC_ADDRESS, true);
                    // From TS_AWAITING_CHECK_QR_CODE (ordinal 2) this moves to TS_CHECK_SIM
                    // (ordinal 3), re-entering updateTestState before this break is reached.
                    advanceTestState();
                }

                break;
            case TS_AWAITING_LTE:
                // Now awaiting LTE
                simTimeoutHandler.removeCallbacks(simTimeoutTask);
                startLteTimeout();
                // Starts the poll clock. The first fetchLock happens on the first status packet
                // that arrives more than pollIntervalMs later.
                testStartTime = new Date().getTime();
                lteCircle.setImageResource(R.drawable.yellow_circle);
                testInstruction.setText("Connecting to server. This may take up to 3 minutes");
                break;
            case TS_AWAITING_GPS:
                // Now awaiting GPS
                lteTimeoutHandler.removeCallbacks(lteTimeoutTask);
                stopGpsBlock.setVisibility(View.VISIBLE);
                // TIMEOUT_CHECK_GNSS is 600 s, the 10 minutes in the text below. testStartTime is
                // not reset here, so polling keeps the rhythm it had in the LTE stage.
                startGpsTimeout();
                gpsCircle.setImageResource(R.drawable.yellow_circle);
                testInstruction.setText("Obtaining GPS fix. This may take up to 10 minutes.");
                break;
            case TS_DONE:
                // Several paths end a run: the timeouts, cancel GPS, and all checks passing.
                // isTesting makes only the first of them show the result, although m_TestState is
                // already TS_DONE for the later ones.
                if (!isTesting) {
                    return;
                }
                isTesting = false;
                // Any failure to play the sound is caught so that the result dialog is still
                // shown.
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    ringtone.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The defaults fit the pass case. The fail branch renames the button to OK and
                // leaves its listener null, so it only closes the dialog.
                String buttonNegativeText = "Deploy";
                DialogInterface.OnClickListener negativeListener = null;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                // Only the last failure's message is shown, even when failureCount is above 1.
                if (failureCount > 0) {
                    // If we had a failure, tell the user
                    String testStatusText = "FAIL: " + failureMessage;
                    testInstruction.setText(testStatusText);
                    alertDialog.setTitle("Test Failed");
                    alertDialog.setMessage(failureMessage);
                    buttonNegativeText = "OK";
                } else {
                    // All checks passed
                    String testCompleteText = "Done testing: Status: PASS";
                    alertDialog.setTitle("Test Passed");
                    testInstruction.setText(testCompleteText);
                    alertDialog.setPositiveButton("OFF", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int id){
                            onOffButton();
                        }
                    });
                    negativeListener = new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            onDeployButton();
                        }
                    };
                }

                alertDialog.setNegativeButton(buttonNegativeText, negativeListener).show();

                // Clear failure variables for the next run
                failureCount = 0;
                failureMessage = "";
                stopGpsBlock.setVisibility(View.GONE);
                // Clears all three timeouts, so a stage timer still pending after a pass or a
                // cancel cannot record a failure later.
                cancelTimeouts();

                // After a run, Deploy is tinted blue and Test and Off are tinted gray.
                setBlueColor(buttonDeploy);
                setGrayColor(buttonTest);
                setGrayColor(buttonOff);
                break;
        }
    }

    /**
     * On its first firing it uses up the retry and resets the modem. On its second firing it fails
     * the test, unless CHECK_SIM became true in the meantime.
     */
    Runnable simTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // The bound views are null after onDestroy unbinds them, so a timer that fires after
            // the screen is gone does nothing.
            if (lockCheckResults == null || simCircle == null) {
                return;
            }

            if (simRetryPending) {
                // Reset the retry flag, reset, and start the timer again.
                simRetryPending = false;

                lockController.ATReset();

                // Reposts itself, so the next firing sees simRetryPending false and takes the
                // failure path.
                simTimeoutHandler.postDelayed(simTimeoutTask, TIMEOUT_CHECK_IMSI_2 * 1000);

                return;
            }

            // Unboxing cannot meet null here, because LOCK_CHECKS_ALL seeds CHECK_SIM and every
            // put in this class stores a non-null Boolean.
            if (lockCheckResults.get(LockChecks.CHECK_SIM)) {
                return;
            }
            simCircle.setImageResource(R.drawable.red_circle);
            recordFailure("SIM Error");
            updateTestState(LockTestState.TS_DONE);
        }
    };

    /**
     * Fires TIMEOUT_CHECK_LTE seconds (480 s, 8 minutes) after entering TS_AWAITING_LTE. It ends
     * the run as failed unless fetchLock has already marked LTE as passed.
     */
    Runnable lteTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (lockCheckResults == null || lteCircle == null) {
                return;
            }
            if (lockCheckResults.get(LockChecks.CHECK_LTE)) {
                return;
            }

            lteCircle.setImageResource(R.drawable.red_circle);
            recordFailure("LTE Timeout");
            updateTestState(LockTestState.TS_DONE);
        }
    };

    /**
     * Fires 600 s after entering TS_AWAITING_GPS. If a location reported before then has set
     * CHECK_GPS to true, the task simply returns.
     */
    Runnable gpsTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (lockCheckResults == null || gpsCircle == null) {
                return;
            }

            if (lockCheckResults.get(LockChecks.CHECK_GPS)) {
                return;
            }

            gpsCircle.setImageResource(R.drawable.red_circle);
            recordFailure("GNSS Timeout");
            updateTestState(LockTestState.TS_DONE);
        }
    };

    /**
     * The tint changes only on API levels above LOLLIPOP (22 and up); on older devices the call
     * does nothing, so button state is not shown by color there.
     */
    void setGrayColor(Button button) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#eeeeee")));
        }
    }
    void setBlueColor(Button button) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#b5dcff")));
        }
    }
    /**
     * Draws green for each passed check and returns whether every entry in lockCheckResults is
     * true. It returns false when the views are unbound or the run is over. For example, with MAC,
     * SIM and LTE true but GPS false, it returns false.
     */
    private boolean updateCheckCircles(LockStatusPacket prevLockStatusData) {
        if (qrCircle == null) {
            return false;
        }
        if (m_TestState == LockTestState.TS_DONE) {
            return false;
        }
        boolean allChecksPass = true;

        for (LockChecks key : lockCheckResults.keySet()) {
            Boolean check = lockCheckResults.get(key);
            // Values are never null, because every put in this class stores a literal true or
            // false.
            if (!check) {
                allChecksPass = false;
            }
        }

        // Checks with no map entry, such as siren and HV charger, fail the null test and are
        // skipped, so their circles keep the gray image set by onTestButton.
        if (lockCheckResults.get(LockChecks.CHECK_MAC_ADDRESS) != null && lockCheckResults.get(LockChecks.CHECK_MAC_ADDRESS))
            qrCircle.setImageResource(R.drawable.green_circle);

        if (lockCheckResults.get(LockChecks.CHECK_SIREN) != null && lockCheckResults.get(LockChecks.CHECK_SIREN))
            sirenCircle.setImageResource(R.drawable.green_circle);

        if (lockCheckResults.get(LockChecks.CHECK_LTE) != null && lockCheckResults.get(LockChecks.CHECK_LTE))
            lteCircle.setImageResource(R.drawable.green_circle);

        if (lockCheckResults.get(LockChecks.CHECK_GPS) != null && lockCheckResults.get(LockChecks.CHECK_GPS))
            gpsCircle.setImageResource(R.drawable.green_circle);

        if (lockCheckResults.get(LockChecks.CHECK_SIM) != null && lockCheckResults.get(LockChecks.CHECK_SIM))
            simCircle.setImageResource(R.drawable.green_circle);

        if (lockCheckResults.get(LockChecks.CHECK_HV_CHARGER) != null && lockCheckResults.get(LockChecks.CHECK_HV_CHARGER))
            hvCircle.setImageResource(R.drawable.green_circle);

        return allChecksPass;
    }

    private void recordFailure(String message) {
        failureMessage = message;
        failureCount++;
    }


    @BindView(R.id.device_address) TextView deviceAddress;
    @BindView(R.id.gps) TextView gpsCoordinate;
    @BindView(R.id.net_op) TextView networkOp;
    @BindView(R.id.battery_percent) TextView batteryPercent;
    @BindView(R.id.firmware_v) TextView fwVersion;

    @BindView(R.id.siren_row) LinearLayout sirenRow;
    @BindView(R.id.qr_code_row) LinearLayout qrRow;
    @BindView(R.id.hv_charge_row) LinearLayout hvRow;


    String logTag = "CellTest";


    private void startGpsTimeout() {
        gpsTimeoutHandler.postDelayed(gpsTimeoutTask, TIMEOUT_CHECK_GNSS * 1000);
    }

    private void startSimTimeout() {
        simTimeoutHandler.postDelayed(simTimeoutTask, TIMEOUT_CHECK_IMSI * 1000);
    }

    /**
     * Returns true only when the decoded flag text mentions Charging and not Charged. Zero flags
     * return false without decoding. The packet is read without a null check, so refreshStatus
     * needs prevLockStatusData to be set.
     */
    private boolean isCharging(LockStatusPacket statusPacket) {

        int stateFlags = statusPacket.GetStateFlags();
        if (stateFlags == 0) return false;
        if (StateFlagsHelper.describeFlags(stateFlags).contains("Charged")) {
            return false;
        }
        return StateFlagsHelper.describeFlags(stateFlags).contains("Charging");
    }

    private void startLteTimeout() {
        lteTimeoutHandler.postDelayed(lteTimeoutTask, TIMEOUT_CHECK_LTE * 1000);
    }

    /**
     * Moves to the next declared state. For example, from TS_AWAITING_CHECK_QR_CODE (ordinal 2) it
     * goes to TS_CHECK_SIM. It must not be called in TS_DONE, since values()[7] is outside the
     * seven states.
     */
    private void advanceTestState() {
        int next_ordinal_index = m_TestState.ordinal() + 1;
        updateTestState(LockTestState.values()[next_ordinal_index]);
    }

    /**
     * Runs for each lock status packet. It redraws the circles and battery text, polls the server
     * at most once per pollIntervalMs in the LTE and GPS stages, and ends the run in the GPS stage
     * once every check has passed.
     */
    private void refreshStatus() {
        // Update battery percent
        LockStatusPacket lockStatusPacket = lockController.prevLockStatusData;
        // This is computed before this call's poll, so a GPS result from that poll's reply is seen
        // on a later packet.
        boolean passedAllChecks = updateCheckCircles(lockStatusPacket);

        if (isCharging(lockStatusPacket)) {
            batteryPercent.setText("Charging");
        } else {
            batteryPercent.setText(lockController.getLinka().batteryPercent + "%");

        }

        switch (m_TestState) {
            case TS_AWAITING_LTE:
                LogHelper.e(logTag, "Awaiting checks");

                // Poll the server for check results
                long date = new Date().getTime();
                // Example: entering LTE at t=0 with packets at 3 s and 6 s. Only the 6 s packet
                // polls, and the clock then restarts at 6 s.
                if (date - testStartTime > pollIntervalMs){
                    fetchLock();
                    testStartTime = new Date().getTime();
                }
                break;

            case TS_AWAITING_GPS:
                // Poll the server for check results
                long date_gps = new Date().getTime();
                if (date_gps - testStartTime > pollIntervalMs){
                    fetchLock();
                    testStartTime = new Date().getTime();
                }

                // A GPS location reported through fetchLock completes the run here rather than in
                // the reply handler.
                if(passedAllChecks) {
                    updateTestState(LockTestState.TS_DONE);
                }
                break;

            default:
                break;
        }
    }

    /*
     * An enum holding the lock checks
     */
    public enum LockChecks {
        /**
         * Only MAC, SIM, LTE and GPS are seeded in LOCK_CHECKS_ALL. HV charger and siren never get
         * entries here, and onCreate hides their rows.
         */
        CHECK_MAC_ADDRESS,
        CHECK_HV_CHARGER,
        CHECK_SIREN,
        CHECK_SIM,
        CHECK_LTE,
        CHECK_GPS;
    }

    public static class ModemType {
        public static final int MODEM_TYPE_R410 = 0;
        public static final int MODEM_TYPE_U201 = 2;
    }

    /*
     * An enum holding all of the lock test states
     */
    public enum LockTestState {
        /**
         * Declaration order matters: advanceTestState steps to ordinal + 1, so reordering or
         * inserting constants changes where the skipped-QR path goes.
         */
        TS_START, // Initial state
        TS_AUTH_COMPLETE,
        TS_AWAITING_CHECK_QR_CODE, // Waiting for the user to scan the QR code
        TS_CHECK_SIM, // Checking the SIM before waiting for LTE
        TS_AWAITING_LTE, // Waiting for the lock to talk to the server
        TS_AWAITING_GPS, // Waiting for the server to report a GPS location
        TS_DONE, // Test finished
    }

    public LockTestState m_TestState = LockTestState.TS_START;
    /**
     * Seed map of the checks a run needs. Each run overwrites its values because lockCheckResults
     * points to this same map. Double-brace initialization makes it an anonymous HashMap subclass
     * that holds a reference to this activity.
     */
    public HashMap<LockChecks, Boolean> LOCK_CHECKS_ALL = new HashMap<LockChecks, Boolean>() {{
        put(LockChecks.CHECK_MAC_ADDRESS, false);
        put(LockChecks.CHECK_SIM, false);
        put(LockChecks.CHECK_GPS, false);
        put(LockChecks.CHECK_LTE, false);
    }};

    /**
     * Timeouts in seconds; the start helpers and the SIM retry multiply them by 1000 for
     * postDelayed.
     */
    public int TIMEOUT_CHECK_IMSI = 20;
    public int TIMEOUT_CHECK_IMSI_2 = 30;
    public int TIMEOUT_CHECK_LTE = 480;
    public int TIMEOUT_CHECK_GNSS = 600;

    @OnClick(R.id.siren_button)
    public void activateSiren() {
        lockController.doSiren(2);
    }

    public void addToolbarView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.back_white);
        toolbar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cell_test);
        // Keeps the screen on for the whole activity, which covers stages that last up to 480 s
        // for LTE and 600 s for GPS.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Binding must come before any use of the annotated views below.
        unbinder = ButterKnife.bind(this);

        getIntent().getExtras().getInt("modem_type");

        // getExtras() must be non-null: the launching intent has to carry extras, or these reads
        // throw.
        batteryGpsLevel = getIntent().getExtras().getInt("battery_gps");

        autoStartCellTest = getIntent().getExtras().getBoolean("cellTestAutomatically");
        lockCheckResults = LOCK_CHECKS_ALL;
        lockController = AppDelegate.currentLockController;
        qrCodeRequired = false;
        // QR scanning is required only when the stored merchant name contains a fixed substring. A
        // missing name reads as empty and leaves it off.
        SharedPreferences prefs = LinkaAPIServiceConfig.applicationContext.getSharedPreferences("LinkaAPIKit", MODE_PRIVATE);
        String merchantName = prefs.getString("merchantName", "");
        if (merchantName.contains("Genze")){
            qrCodeRequired = true;
        }

        if (qrCodeRequired) {
            qrRow.setVisibility(View.VISIBLE);
        } else {
            qrRow.setVisibility(View.GONE);
        }
        hvRow.setVisibility(View.GONE);
        sirenRow.setVisibility(View.GONE);

        fwVersion.setText(lockController.getLinka().fw_version);

        // The upgrade button shows only for a connected lock with a non-empty firmware version
        // that differs from CommunicationActivity's latest version. The strings are compared
        // exactly, so any difference counts.
        if (lockController.getLinka().isConnected && lockController.getLinka().fw_version != null
                && !lockController.getLinka().fw_version.isEmpty() && !lockController.getLinka().fw_version
                .equals(CommunicationActivity.getLatestFirmwareVersion())) {
            fwUpgButton.setVisibility(View.VISIBLE);
            fwUpgButton.setEnabled(true);
            fwUpgButton.setClickable(true);
        } else {
            fwUpgButton.setVisibility(View.GONE);
        }
        leoActivities.clear();
        addToolbarView();


        refreshUi();
    }

    //This will refresh the activity.
    void refreshUi() {
        testModeView.setVisibility(View.GONE);

        sirenButton.setVisibility(View.GONE);
        gpsCoordinate.setVisibility(View.GONE);
        networkOp.setVisibility(View.GONE);

        deviceAddress.setText(lockController.getLinka().lock_mac_address);

        // For example, a level of 100 marks the lock suspended and highlights Off. Any other
        // value, such as 99, highlights Deploy.
        if (batteryGpsLevel == 100) {
            isSuspended = true;
            setGrayColor(buttonDeploy);
            setGrayColor(buttonTest);
            setBlueColor(buttonOff);
        } else {
            isSuspended = false;

            setBlueColor(buttonDeploy);
            setGrayColor(buttonTest);
            setGrayColor(buttonOff);
        }

        if (autoStartCellTest) {
            onTestButton();
        }

        // These callbacks drive the test: an OK log line passes the SIM stage, each status packet
        // runs refreshStatus, and a disconnect closes the screen.
        lockController.setCellManager(new LockController.CellManagerCallback() {
            @Override public void onFetchFirmwareLog(String line) {
                // Any line containing OK counts, but only while in TS_CHECK_SIM. Later OK lines
                // are ignored because the state has already moved on.
                if (line.contains("OK")) {
                    if (m_TestState == LockTestState.TS_CHECK_SIM) {
                        // If we get an OK then we can advance
                        lockCheckResults.put(LockChecks.CHECK_SIM, true);
                        updateTestState(LockTestState.TS_AWAITING_LTE);
                    }
                }
            }

            @Override public void onUpdateDisconnected() {
                finish();
            }

            @Override
            public void onFetchLockStatusPacket(LockController controller, LockStatusPacket lockStatusPacket) {
                CellTestActivity.this.refreshStatus();
            }
        });
    }

    @OnClick(R.id.firmware_upg_button)
    public void onFwUpg() {
        lockController.doFwUpg();
        Intent intent = new Intent(CellTestActivity.this, DfuManagerPageFragment.class);
        startActivity(intent);
    }

    @OnClick(R.id.cancel_gps_button)
    void onCancelGps() {
        if (!lockController.getLinka().isConnected) {
            Toast.makeText(this, "Not connected to ACMELOCK", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (m_TestState == LockTestState.TS_AWAITING_GPS) {
            updateTestState(LockTestState.TS_DONE);
            gpsCircle.setImageResource(R.drawable.gray_circle);
        }
    }

    @OnClick(R.id.button_test)
    void onTestButton() {
        if (!lockController.getLinka().isConnected) {
            Toast.makeText(this, "Not connected to ACMELOCK", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // A second press during a run is ignored.
        if(isTesting) {
            return;
        }

        if (isSuspended) {
            new AlertDialog.Builder(this).setMessage("Enable Cellular and GPS functionality?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setShippingMode(false);
                            testAfterEnable = true;
                        }
                    }).setNegativeButton("Cancel", null).show();
            return;
        }
        // Marks the start of the run; fetchLock accepts only server timestamps later than this.
        lastPollTime = new Date();
        lockCheckResults = LOCK_CHECKS_ALL;
        // Putting an existing key is not a structural change, so writing to the map being iterated
        // does not throw ConcurrentModificationException.
        for (Map.Entry<LockChecks, Boolean> lockCheck : LOCK_CHECKS_ALL.entrySet()) {
            lockCheckResults.put(lockCheck.getKey(), false);
        }
        lteCircle.setImageResource(R.drawable.gray_circle);
        sirenCircle.setImageResource(R.drawable.gray_circle);
        qrCircle.setImageResource(R.drawable.gray_circle);
        gpsCircle.setImageResource(R.drawable.gray_circle);
        hvCircle.setImageResource(R.drawable.gray_circle);
        simCircle.setImageResource(R.drawable.gray_circle);

        stopGpsBlock.setVisibility(View.GONE);

        isTesting = true;
        testModeView.setVisibility(View.VISIBLE);

        setGrayColor(buttonOff);
        setBlueColor(buttonTest);
        setGrayColor(buttonDeploy);
        // Initiate the test process
        updateTestState(LockTestState.TS_AWAITING_CHECK_QR_CODE);
    }

    /**
     * Clears isTesting before changing state. TS_START has no case in updateTestState, so no
     * dialog or timer follows.
     */
    void resetTest() {
        isTesting = false;

        // Clear the test state
        cancelTimeouts();
        updateTestState(LockTestState.TS_START);
        testModeView.setVisibility(View.GONE);
    }

    @OnClick(R.id.button_off)
    void onOffButton() {
        if (!lockController.getLinka().isConnected) {
            Toast.makeText(this, "Not connected to ACMELOCK", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (isSuspended) {
            return;
        }

        // Ask user if they want to disable the GPRS / GPS functionality
        new AlertDialog.Builder(this).setMessage(
                "Suspending will disable all cellular and GPS functionality. Are you sure you would like to suspend the device?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        setShippingMode(true);

                        // Clear the test state to be ready for the next run
                        resetTest();
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    @OnClick(R.id.button_deploy)
    void onDeployButton() {
        if (!lockController.getLinka().isConnected) {
            Toast.makeText(this, "Not connected to ACMELOCK", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (isTesting) {
            // Ask user if they want to stop the running test
            new AlertDialog.Builder(this).setMessage("Stop Testing?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            resetTest();
                            lockController.triggerStatePing();
                            setBlueColor(buttonDeploy);
                            setGrayColor(buttonTest);
                            setGrayColor(buttonOff);
                        }
                    }).setNegativeButton("Cancel", null).show();
            return;
        }

        // Enable the GPRS and GPS
        if (isSuspended) {
            new AlertDialog.Builder(this).setMessage("Enable Cellular and GPS functionality?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setShippingMode(false);
                        }
                    }).setNegativeButton("Cancel", null).show();
        }
        else {

            lockController.triggerStatePing();

            return;

        }


    }

    /**
     * Sends the mode to the lock first; only a true result goes on to the server in
     * sendDeployState. The Loading dialog cannot be cancelled by back or outside taps, only by its
     * Cancel button or these callbacks.
     */
    void setShippingMode(final boolean isSuspend) {
        // Only the test button's enable starts a test afterwards; it sets the flag after this call.
        testAfterEnable = false;
        final AlertDialog dialog = new AlertDialog.Builder(this).setMessage("Loading...").setPositiveButton("Cancel", null).setCancelable(false).show();
        lockController.setShippingMode(isSuspend, new LockController.ShippingModeCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    sendDeployState(isSuspend, dialog);
                } else {
                    dialog.dismiss();
                    new AlertDialog.Builder(CellTestActivity.this).setMessage("Error. Unable to complete task").setPositiveButton("OK", null).show();
                }
            }
        });
    }

    /**
     * Local flags and button tints change only after the server accepts the call. A refusal or a
     * network failure leaves isSuspended unchanged.
     */
    void sendDeployState(final boolean isSuspend, final AlertDialog dialog) {
        String deployState = "DEPLOY";
        if (isSuspend) {
            deployState = "SUSPEND";
        }

        LinkaMerchantAPIServiceImpl.setDeployState(lockController.getLinka().lock_mac_address, deployState, new Callback<LinkaAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse> call, Response<LinkaAPIServiceResponse> response) {
                // A rejected response reuses the onFailure path with a null Throwable, which gives
                // the same error dialog.
                if (!LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    onFailure(call, null);
                    return;
                }
                if (dialog != null) {
                    dialog.dismiss();
                    // The success dialog is skipped when a test is about to start.
                    if (!testAfterEnable) {
                        String message = "Success. Cellular and GPS functionality enabled";
                        if (isSuspend) {
                            message = "Success. Cellular and GPS functionality disabled";
                        }
                        new AlertDialog.Builder(CellTestActivity.this).setMessage(message).setPositiveButton("OK", null).show();
                    }

                    if (isSuspend) {
                        if (lockController != null) {
                            lockController.settingConfiguration.deployState = "SUSPEND";
                        }
                        isSuspended = true;
                        setGrayColor(buttonDeploy);
                        setGrayColor(buttonTest);
                        setBlueColor(buttonOff);
                        testModeView.setVisibility(View.GONE);
                    }
                    else {
                        if (lockController != null) {
                            lockController.settingConfiguration.deployState = "DEPLOY";
                        }
                        isSuspended = false;
                        setBlueColor(buttonDeploy);
                        setGrayColor(buttonTest);
                        setGrayColor(buttonOff);
                        // When the enable came from the test button, onTestButton now runs with
                        // isSuspended false and starts the run.
                        if (testAfterEnable) {
                            onTestButton();
                        }
                        else {
                            lockController.triggerStatePing();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse> call, Throwable t) {
                if (dialog != null) {
                    dialog.dismiss();
                    new AlertDialog.Builder(CellTestActivity.this).setMessage("Error. Unable to complete send request").setPositiveButton("OK", null).show();
                }
            }
        });
    }

    /**
     * Removes pending tasks from all three handlers; removing a task that is not posted has no
     * effect.
     */
    void cancelTimeouts() {
        simTimeoutHandler.removeCallbacks(simTimeoutTask);
        lteTimeoutHandler.removeCallbacks(lteTimeoutTask);
        gpsTimeoutHandler.removeCallbacks(gpsTimeoutTask);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unbinder != null) {
            unbinder.unbind();
        }
        lockController.cellManager = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @OnClick(R.id.email)
    void onEmail() {
        final String lockAddress = lockController.getLinka().lock_mac_address;
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, lockAddress);
        emailIntent.putExtra(Intent.EXTRA_TEXT, LogHelper.getSzLog());
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(CellTestActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * show modal
     *
     * @param message text shown in the progress dialog
     */
    public void showModal(String message) {
        // Each call creates a new dialog and replaces the field, so hideModal and onDestroy act
        // only on the latest one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * hide modal
     */
    public void hideModal() {
        if (progressDialog == null) return;
        // hide keeps the dialog alive; only onDestroy dismisses it.
        progressDialog.hide();

    }

    /**
     * Asks the server for the lock's record and applies its cell ping and location timestamps to
     * the LTE and GPS checks. CHECK_GPS can become true in either stage, but refreshStatus acts on
     * it only in TS_AWAITING_GPS.
     */
    void fetchLock() {
        LogHelper.e(logTag, "Fetching lock ");

        LinkaMerchantAPIServiceImpl.fetch_lock(lockController.getLinka().lock_mac_address, new retrofit2.Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, retrofit2.Response<LinkaMerchantlockAPIServiceResponse> response) {
                LogHelper.e(logTag, "fetchLock result");

                // onDestroy unbinds the views, which nulls them, so a reply after that changes
                // nothing. Results are applied only when check returns true. Otherwise this poll
                // changes nothing and the stage timeout keeps running.
                if (gpsCircle == null) {
                    return;
                }
                if (LinkaMerchantAPIServiceImpl.check(response, false, CellTestActivity.this)) {
                    LogHelper.e(logTag, "fetchLock result2");
                    // Only the LTE stage moves on to GPS, once.
                    if (m_TestState == LockTestState.TS_AWAITING_LTE && response.body().data.lastCellPing != null && response.body().data.lastCellPing.getTime() > lastPollTime.getTime()) {
                        // Then transition to TS_AWAITING_GPS
                        lockCheckResults.put(LockChecks.CHECK_LTE, true);
                        updateTestState(LockTestState.TS_AWAITING_GPS);
                    }

                    if (response.body().data.lastCellLocation != null && response.body().data.lastCellLocation.getTime() > lastPollTime.getTime()) {
                        lockCheckResults.put(LockChecks.CHECK_GPS, true);
                    }
                 }
            }

            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                LogHelper.e(logTag, "fetchLock error");
                // Present an error on the screen
                new AlertDialog.Builder(CellTestActivity.this).setMessage("Check internet connection").show();
            }
        });
    }


}
