/*
 * Runs one lock or unlock command on a list of lock serial numbers taken from the launching
 * intent, pairing with the locks over BLE one at a time from the end of the list back to the
 * start. onCreate also sends a server lock or unlock request for every serial. doPairup asks the
 * merchant API to prepare pairing, and configureLockController wires the returned controller,
 * connects it, queues the command and arms a 6 s connect timeout. Status packets drive completion:
 * a reached goal state removes the serial and advances. Timeouts, blocked locks and pairing errors
 * advance without removing it, so the remaining list size yields the success count. The finished
 * flag stops queue work once the activity is closing.
 */
package com.quamerix.maintenance.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.common.LockState;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceManager;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.helpers.BLEHelpers;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.linkaapikit.module.model.Linka;
import com.quamerix.linkaapikit.module.model.LinkaMerchantActivity;
import com.quamerix.linkaapikit.module.widget.LockController;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.helpers.AppLocationService;
import com.quamerix.maintenance.helpers.Helpers;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BulkCommandActivity extends AppCompatActivity {

    /**
     * Log tag used for this activity's own log lines. Callbacks from the connection code log under
     * other tags.
     */
    static String TAG = "Bulk Command Activity";
    /**
     * Set in onCreate and cleared in onDestroy, so it points to the most recently created instance
     * while it lives.
     */
    static BulkCommandActivity currentInstance;

    /**
     * Returns null when no instance is alive. Otherwise it returns whatever controller the last
     * successful pairing stored, which may itself be null before the first pairing completes.
     */
    public static LockController getCurrentLockController() {
        if (currentInstance == null) return null;
        return currentInstance.lockController;
    }


    /**
     * Adds no extras. The caller must put "command" and "lock_serial_no" on the intent, because
     * onCreate reads both without checks.
     */
    public static Intent newInstance(Context context) {

        Intent intent = new Intent(context, BulkCommandActivity.class);

        return intent;
    }

    /**
     * Replaced on each successful pairing. Listeners and timeouts that fire later act on whichever
     * controller is stored at that moment.
     */
    LockController lockController;
    BluetoothAdapter bluetoothAdapter;

    /**
     * Set when the lock reports it has settled. connected mirrors the latest connect or
     * lost-connection callback.
     */
    boolean settled;
    boolean connected;
    LockInfoPacket lockInfoData;
    LockStatusPacket lockStatusData;
    LockContextPacket lockContextData;

    /**
     * Latest RSSI reading from the connection manager. statusReceived turns true once any status
     * packet arrives.
     */
    int rssi;
    boolean statusReceived;
    boolean yellowSet = false;

    /**
     * Set when the summary is dismissed, on toolbar back and in onDestroy. Timeouts and
     * advanceQueue return early once it is true.
     */
    boolean finished = false;
    /**
     * True from a completed status until the delayed removal runs, so only one removal and advance
     * happen per lock.
     */
    boolean lockRequestSent = false;

    /**
     * Either "lock" or "unlock". Messages and retries treat any value other than "unlock" as a
     * lock.
     */
    String command;
    ProgressDialog progressDialog;
    ArrayList<String> lockSerialNos;

    /**
     * Overwritten by every successful server response, so after the onCreate loop it holds the id
     * of whichever response arrived last.
     */
    String commandId;

    /**
     * The connect timeout is posted on connectHandler. The later 5 s action timeout is posted on
     * timeoutHandler, and each handler's removeCallbacks acts on its own posts.
     */
    Handler connectHandler = new Handler();
    Handler timeoutHandler = new Handler();
    /**
     * True from doConnectDevice until the first status packet, which swaps the connect timeout for
     * the action timeout.
     */
    boolean connecting = false;

    /**
     * Last position delivered by AppLocationService. retryCount is reset to 0 on each connect.
     */
    Location location;
    int retryCount;

    /**
     * Snapshot of the full serial list. lockSerialNos shrinks as locks succeed, and this copy
     * gives the total for the summary.
     */
    ArrayList<String> allSerialNos = new ArrayList<>();

    /**
     * Index of the serial currently being processed. It counts down from the last entry.
     */
    int currentIndex = 0;

    /**
     * Fires when a connection or a command does not finish in time. The lock is dropped and left
     * in lockSerialNos, so it counts as a failure.
     */
    Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if(finished)
                return;

            LogHelper.d("Communication Activity", "connectTimeout ...");
            connecting = false;
            lockController.doDisconnectDevice();
            hideModal();
            advanceQueue();
        }
    };

    String modalMessage = "";

    /**
     * Clearing modalMessage lets showModal open a dialog again even if the next message is
     * identical to the last one.
     */
    public void hideModal(){
        modalMessage = "";

        if (progressDialog != null)
            progressDialog.dismiss();
    }

    public void showModal(String message) {
        // Repeated calls with the same text are ignored. Each status packet calls showModal, and
        // this stops the dialog from being rebuilt each time.
        if (modalMessage.equals(message)) {
            return;
        }

        // Only one progress dialog is kept: a visible one is dismissed before its replacement is
        // created.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        modalMessage = message;
    }




    public boolean isLeoLock(){

        // Needs a paired controller. It is only called from onSettled, after pairing has stored
        // one.
        return lockController.getLinka().isLeoLock();

    }

    // Works through the serial numbers from the end of the list; shows a summary when done
    void advanceQueue(){
        // Once finished is set, late timeouts and delayed runnables do nothing.
        if(finished)
            return;

        timeoutHandler.removeCallbacks(connectTimeoutTask);
        // Walking backwards keeps indices below currentIndex stable when a successful serial is
        // removed at currentIndex.
        currentIndex--;
        if(currentIndex >= 0)
            doPairup(lockSerialNos.get(currentIndex));
        else {
            // Successes are the serials removed so far. For example, with 5 total and 2 left, the
            // dialog reads "3 bikes unlocked out of 5".
            int successCount = allSerialNos.size() - lockSerialNos.size();
            String message = successCount + (successCount == 1 ? " bike " : " bikes ") + (command.equals("unlock") ? "unlocked" : "locked") + " out of " + allSerialNos.size();
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface alertDialog, int which) {
                            finished = true;
                            finish();
                        }
                    })
                    .show();

        }

    }

    /**
     * Assembles a text of connection state and the latest info, status and context packets.
     * Context packets are also logged.
     */
    void refreshStatusText() {

        String status = "";

        status += "Connection status: " + (connected ? "Connected" : "Disconnected");

        LockContextPacket contextPacket = lockContextData;
        // The status packet is included only when the auth state value is 2 and the lock is
        // connected.
        if (lockInfoData != null && contextPacket != null && lockStatusData != null && ((lockStatusData.GetAuthState().getValue() == 2) && lockController.getLinka().isConnected) ) {

            status += "\n\nlockStatusData - " + lockStatusData.toString();

        }
        if (lockInfoData != null) {
            status += "\n\nlockInfoData - " + lockInfoData.toString();
        }

        if (lockContextData != null) {
            status += "\n\nlockContextData - " + lockContextData.toString();
            LogHelper.i("Context packet", lockContextData.toString() );
        }

        status += "\n\n";

    }

    /**
     * Sets the custom title view and gives the toolbar a back icon. Tapping the icon marks
     * finished before closing, so queued work stops.
     */
    public void addToolbarView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.toolbar_title);
        title.setText("Bulk Commands");

        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.back_white);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finished = true;
                finish();
            }
        });
    }

    /**
     * Starts pairing for one serial number. On success, successCallback replaces lockController
     * and wires it. On failure, the modal is hidden, the error shown and the queue advanced, so the
     * lock counts as a failure.
     */
    public void doPairup(String pairSerialNumber) {

        // The modal is hidden when pairing succeeds or the error callback fires.
        showModal("Pairing...");

        // Errors may arrive through either callback overload. Only the (isSuccess, isFailed,
        // errorCode) variant advances the queue.
        LinkaMerchantAPIServiceImpl.tryPreparePairingUpV2(pairSerialNumber, new LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks() {
            @Override
            public void callback(Linka lockObject, boolean isSuccess, boolean isFailed, int returnStatus) {
                if (isFailed || !isSuccess) {
                    hideModal();
                    LogHelper.e("LockConnectionService", "Connection Callback Error");
                    return;
                }


            }

            @Override
            public void callback(boolean isSuccess, boolean isFailed, int errorCode) {

                if (isFailed || !isSuccess) {
                    hideModal();
                    LogHelper.e("LockConnectionService", "Connection Callback Error");

                    new AlertDialog.Builder(BulkCommandActivity.this)
                            .setMessage("Error: " + errorCode)
                            .setNegativeButton("OK", null)
                            .show();
                    // Advancing straight away moves on to the next serial while the error dialog
                    // is still on screen.
                    advanceQueue();
                }

            }

            @Override
            public void progressCallback(boolean isSuccess, int progressPercent) {

            }

            @Override
            public void successCallback(LockController controller) {
                LogHelper.e("LockConnectionService", "successCallback");
                hideModal();

                // The new controller replaces the previous one before configureLockController
                // wires it.
                lockController = controller;

                configureLockController();

            }

        });

    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulk_commands);

        // Published before any work starts, so getCurrentLockController can reach this instance's
        // controller.
        currentInstance = this;

        ButterKnife.bind(this);
        // Both extras are required. A missing bundle or key fails here or on the lines after.
        command = this.getIntent().getExtras().getString("command");
        lockSerialNos = (ArrayList<String>) this.getIntent().getExtras().getSerializable("lock_serial_no");
        allSerialNos.addAll(lockSerialNos);
        // Expects at least one serial number, since the first pairing reads index size - 1.
        currentIndex = lockSerialNos.size() - 1;

        LogHelper.e(TAG, "Got command = " + command);
        LogHelper.e(TAG, "Got mac addresses = " + lockSerialNos.toString());

        Helpers.doAction_QuickCommandScanning();

        addToolbarView();

        // BLE pairing starts with the last serial in the list. The server requests below go out
        // for every serial without waiting on it.
        doPairup(lockSerialNos.get(currentIndex));

        // Server commands go out for every entry alongside the BLE work: a lock request with
        // "lock", an unlock request with any other command.
        for(String lockId : lockSerialNos) {
            if(command.equals("lock")) {
                sendLockCommand(lockId);
            }else {
                sendUnlockCommand(lockId);
            }
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (progressDialog != null)
            progressDialog.dismiss();

        // Drops the BLE link of the lock being processed, if any pairing succeeded.
        if (lockController != null) {
            lockController.doDisconnectDevice();
        }

        bluetoothAdapter = BLEHelpers.checkBLESupportForAdapter(this);

        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Stops pending timeouts and delayed advances from starting new pairings after the
        // activity is gone.
        finished = true;
        if (AppLocationService.getInstance() != null)
            AppLocationService.getInstance().set_LocationCallbacks(null);
        // Cleared only if it still points here, since a newer instance may already have replaced
        // it.
        if (currentInstance == this)
            currentInstance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.e(TAG, "on Pause");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.e(TAG, "on Resume");
    }





    /**
     * Sends a server lock request for one serial. Its result never affects the BLE queue or the
     * success count.
     */
    void sendLockCommand(String lockSerialNo) {


        LinkaMerchantAPIServiceImpl.command_lock(lockSerialNo, new Callback<LinkaAPIServiceResponse.CommandStatusResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Response<LinkaAPIServiceResponse.CommandStatusResponse> response) {
                LinkaAPIServiceResponse error = LinkaAPIServiceManager.extractErrorFromResponse(response);
                // On a passing check the command id is stored. Otherwise a toast shows the
                // server's error message, if it has one.
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    commandId = response.body().data.command_id;
                }
                else if (error != null && error.message != null) {
                    Toast.makeText(BulkCommandActivity.this, error.message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Throwable t) {

                // Transport failures show a generic network toast for each serial that failed.
                Toast.makeText(BulkCommandActivity.this, "Please check network", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Unlock counterpart of sendLockCommand, with the same handling of the result.
     */
    void sendUnlockCommand(String lockSerialNo) {


        LinkaMerchantAPIServiceImpl.command_unlock(lockSerialNo, new Callback<LinkaAPIServiceResponse.CommandStatusResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Response<LinkaAPIServiceResponse.CommandStatusResponse> response) {
                LinkaAPIServiceResponse error = LinkaAPIServiceManager.extractErrorFromResponse(response);
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    commandId = response.body().data.command_id;
                }
                else if (error != null && error.message != null) {
                    Toast.makeText(BulkCommandActivity.this, error.message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Throwable t) {

                Toast.makeText(BulkCommandActivity.this, "Please check network", Toast.LENGTH_LONG).show();

            }
        });
    }


    /**
     * Wires refresh, location, connection and communication listeners onto the current controller,
     * then connects and queues the command. The listeners must be in place before initialize and
     * connect so that no early callback is missed.
     */
    void configureLockController() {

        if (lockController == null) {
            return;
        }

        lockController.setOnRefreshListener(new LockController.OnRefreshListener() {
            @Override
            public void onRefresh(LockController lockController) {


            }

            @Override
            public void onRefreshSettings(LockController lockController) {
            }
        });

        // Starts the shared location service only if it does not exist yet. The callback is
        // replaced on every pairing.
        if (AppLocationService.getInstance() == null) {
            AppLocationService.init(this);
            AppLocationService.getInstance().startLocation();

        }


        AppLocationService.getInstance().set_LocationCallbacks(new AppLocationService.LocationCallbacks() {
            @Override
            public void OnLocationChangedCallback(Location location, double speed, double distance, double elapsedTimeInSecs) {

                BulkCommandActivity.this.location = location;
            }
        });





        lockController.setConnectionManager(new LockController.LinkaBLEConnectionManager() {
            @Override
            public void onConnect(LockController lockController) {
                // Reads the connection state from the lock model rather than assuming true.
                connected = lockController.getLinka().isConnected;
                refreshStatusText();
                LogHelper.e("Communication Activity", "Stop scanning2...");
                retryCount = 0;


            }

            @Override
            public void onLostConnection(LockController lockController) {
                connected = false;
                refreshStatusText();
                // Cleared on disconnect. It is only read in onSettled.
                yellowSet = false;
            }


            @Override
            public void onReadRSSI(LockController lockController, int rssi) {
                BulkCommandActivity.this.rssi = rssi;
                refreshStatusText();
            }

            @Override
            public void onSettled(LockController lockController) {

                settled = true;
                LogHelper.d("Communication Activity", "Stop scanning5...");

                // Reports the lock's activity to the merchant service each time the lock settles.
                LinkaMerchantActivity.sendActivity(lockController.getLinka());


                if(!yellowSet) {


                    LogHelper.e(TAG, "Setting Yellow");


                }



                // Leo locks also get their Leo and theft settings written on settle.
                if (isLeoLock()) {

                    lockController.doAction_writeLeoSettings();

                    lockController.doAction_writeTheftSettings();

                }


                // Firmware containing "1.5." or exactly "2.0" gets these four (index, value)
                // writes. The stall setting is written as 60, which onFetchLockSettingsPacket
                // checks on read-back.
                if (lockController.getLinka().fw_version.contains("1.5.") || lockController.getLinka().fw_version.equals("2.0")) {

                    lockController.doWriteSetting(53, 63);

                    lockController.doWriteSetting(LockController.SETTING_STALL, 60);

                    lockController.doWriteSetting(45, 0x12);

                    lockController.doWriteSetting(48, 0);

                }

            }
        });


        lockController.setCommunicationManager(new LockController.LinkaBLECommunicationManager() {





            @Override
            public void onFetchLockInfoPacket(LockController lockController, LockInfoPacket lockInfoPacket) {
                lockInfoData = lockInfoPacket;
                refreshStatusText();
            }

            @Override
            public void onFetchLockSettingsPacket(LockController lockController, LockSettingPacket settingsPacket) {

                // Every settings packet is logged. Only the stall setting leads to further action.
                LogHelper.e("SETTINGS", " Got Setting = " + settingsPacket.settingIndex());

                // If the stall setting reads back as anything but the 60 written in onSettled, a
                // lock on "2.0" firmware gets its profile settings rewritten.
                if (settingsPacket.settingIndex() == LockController.SETTING_STALL) {

                    LogHelper.e("SETTINGS", " Got Stall Setting = " + settingsPacket.value());

                    if (settingsPacket.value() != 60 && lockController != null) {

                        if (lockController.getLinka().fw_version.equals("2.0"))
                            lockController.doAction_writeProfileSettings();
                    }

                }


            }

            @Override
            public void onFetchLockContextPacket(LockController lockController, LockContextPacket lockContextPacket) {
                lockContextData = lockContextPacket;
                refreshStatusText();
            }


            // A blocked lock is dropped without removing its serial, so it counts as a failure.
            // The 500 ms delay lets the disconnect go out before the next pairing starts, and the
            // action timeout is cancelled so it cannot advance the queue a second time.
            @Override
            public void onFetchLockLockingBlocked() {

                timeoutHandler.removeCallbacks(connectTimeoutTask);
                lockController.doDisconnectDevice();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        advanceQueue();
                    }
                }, 500);
            }

            @Override
            public void onFinishedWritingSettings() {
                LogHelper.e(TAG, "onFinishedWritingSettings");
            }

            @Override
            public void onFetchLockTamperWarning(LockController lockController, LockStatusPacket lockStatusPacket) {
            }

            @Override
            public void onFetchLockBatteryLowWarning(LockController lockController, LockStatusPacket lockStatusPacket) {
            }

            @Override
            public void onFetchLockBatteryCriticallyLowWarning(LockController lockController, LockStatusPacket lockStatusPacket) {
            }


            @Override
            public void onFetchLockStatusPacket(LockController lockController, LockStatusPacket lockStatusPacket) {
                // The first status packet after connecting proves the link works. The 6 s connect
                // timeout is swapped for a 5 s window in which the command must complete.
                if(connecting) {
                    showModal(command.equals("unlock") ? "Unlocking..." : "Locking...");
                    connectHandler.removeCallbacks(connectTimeoutTask);
                    timeoutHandler.postDelayed(connectTimeoutTask, 5000);
                    connecting = false;
                }
                // Stored for the status text before the retry and completion checks below.
                lockStatusData = lockStatusPacket;
                statusReceived = true;

                LogHelper.e("STATUS", " Got lock Status Packet ");


                refreshStatusText();

                // For unlock, a locked state triggers another unlock request. For lock, an unlocked
                // state triggers another lock request.
                if(lockStatusPacket.GetLockState().value == LockState.LOCKED && command.equals("unlock")) {

                    lockController.doUnlock();



                }

                if(lockStatusPacket.GetLockState().value == LockState.UNLOCKED && command.equals("lock") ) {

                    lockController.doLock();
                }



                // Any state other than the one that triggers a retry counts as done: not locked for
                // unlock, not unlocked for lock.
                boolean complete = (lockStatusPacket.GetLockState().value != LockState.LOCKED && command.equals("unlock")) || (lockStatusPacket.GetLockState().value != LockState.UNLOCKED && command.equals("lock"));
                if(complete && !lockRequestSent ) {
                    // Guards against further status packets, and the action timeout, during the
                    // 500 ms delay scheduling a second removal and advance.
                    lockRequestSent = true;
                    timeoutHandler.removeCallbacks(connectTimeoutTask);
                    LogHelper.e(TAG, " finished, lock state = " + lockStatusPacket.GetLockState().value);



                    // Disconnects straight away. The serial is removed and the queue advanced 500
                    // ms later.
                    lockController.doDisconnectDevice();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lockRequestSent = false;
                            // Removing at currentIndex marks this serial as a success. Entries
                            // still to be processed sit at lower indices and keep their positions.
                            lockSerialNos.remove(currentIndex);
                            advanceQueue();
                        }
                    }, 500);
                }


            }
        });

        // Order matters: initialize, connect, clear any queued settings, then queue the lock or
        // unlock request.
        lockController.initialize();
        lockController.doConnectDevice();
        lockController.doClearSettingsQueue();

        // Exactly one of these fires for "lock" or "unlock". Any other command value queues
        // nothing.
        if(command.equals("unlock"))
            lockController.doUnlock();

        if(command.equals("lock"))
            lockController.doLock();

        // If no status packet arrives within 6 s, connectTimeoutTask disconnects and advances.
        connectHandler.postDelayed(connectTimeoutTask, 6000);
        connecting = true;

        // Shown last, so this modal replaces the pairing modal until the first status packet
        // switches it to the command message.
        showModal("Connecting...");

    }



} // END PUBLIC CLASS
