/*
 * Screen that walks the user through a firmware update of the current lock and shows its progress.
 * onCreate reads the lock, the bootloader kind from the intent and the firmware file named by the
 * API's firmware version, and init shows step 2. Pressing step 2 copies these into a DfuManager
 * and enters state 3, after which doState waits 3 seconds and startDfu disconnects the lock and
 * starts scanning, guarded by a 10-second timeout. The progress listener updates the views and
 * sends completion and errors to onCompleteDfu, which retries once on error and shows step 5 on
 * success.
 */
package com.quamerix.maintenance.dfu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.linkaapikit.module.widget.LockController;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.helpers.Helpers;
import com.quamerix.maintenance.views.CommunicationActivity;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListener;

public class DfuManagerPageFragment extends Activity {

    Unbinder unbinder;

    @BindView(R.id.btn_step_2)
    Button btnStep2;


    @BindView(R.id.step_2)
    LinearLayout step2;

    @BindView(R.id.file_status_view)
    TextView fileStatusView;

    @BindView(R.id.text_percentage)
    TextView textPercentage;

    @BindView(R.id.cancel_fw_upg)
    TextView cancelFw;

    @BindView(R.id.text_uploading)
    TextView textUploading;

    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    @BindView(R.id.step_4)
    LinearLayout step4;

    @BindView(R.id.btn_step_5)
    Button btnStep5;

    @BindView(R.id.step_5)
    LinearLayout step5;

    @BindView(R.id.abort_btn)
    Button abortBtn;

    LockController lockController;
    /**
     * Screen state: 1 shows step 2, 3 shows the upload panel (step 4), 4 shows step 5, and 33
     * marks a finished failure or cancel; refreshState maps it to the visible panel.
     */
    int state = 1;
    boolean isPoweredOn = true;

    void init(Bundle savedInstanceState) {
        dfuManager = new DfuManager();
        refreshState();
    }

    String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_dfu_manager_page);
        unbinder = ButterKnife.bind(this);

        lockController = CommunicationActivity.getCurrentLockController();

        // Without a current lock controller the lock is treated as a Leo lock.
        isLeoLock = lockController != null ? lockController.getLinka().isLeoLock() : true;


        if ( this.getIntent() != null )
        {
            if ( this.getIntent().getExtras() != null )
            {
                // Missing extra defaults to 0, which is DfuManager.APPLICATION.
                isBootloader = this.getIntent().getExtras().getInt("bootloader", 0);
            }
        }

        Helpers.setGreyColor(btnStep2);
        this.init(savedInstanceState);
        progressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // filePath stays null when there is no firmware version or no file of that name in the
        // app's files directory, and that null is what DfuManager receives.
        String fwVersion = LinkaMerchantAPIServiceImpl.getFwVersion();

        if ( fwVersion != null && !fwVersion.isEmpty() )
        {
            File file = new File( this.getFilesDir(), fwVersion );
            if ( file.exists() )
                filePath = file.getPath();
        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // After unbind the bound views are null; the delayed tasks in doState and startDfu check
        // textUploading for null for this reason.
        if(unbinder != null)  unbinder.unbind();
    }

    DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress)
        {
            textUploading.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDeviceConnected(String deviceAddress)
        {
            textUploading.setText("Connected");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress)
        {
            // Clearing this flag is what keeps the 10-second timeout in startDfu from reporting a
            // failure.
            pendingDFUStart = false;
            textUploading.setText(R.string.dfu_status_starting);
            // The abort button stays disabled once the service is starting, until onDfuAborted
            // re-enables it.
            tryDisableAbortAlertButton();
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress)
        {
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress)
        {
            textUploading.setText(R.string.dfu_status_switching_to_dfu);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal)
        {
            // The bar stays indeterminate until the first progress report switches it to a 0–100
            // value.
            progressBar.setIndeterminate(false);
            progressBar.setProgress(percent);

            textPercentage.setText(percent + "%");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress)
        {
            textUploading.setText(R.string.dfu_status_validating);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress)
        {
            textUploading.setText(R.string.dfu_status_disconnecting);
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress)
        {
            textUploading.setText("Disconnected");
        }

        @Override
        public void onDfuCompleted(String deviceAddress)
        {
            textUploading.setText(R.string.dfu_status_completed);
            // The success handling in onCompleteDfu runs 200 ms later through a Handler on this
            // thread's looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    onCompleteDfu(false, false, null);
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(String deviceAddress)
        {
            textUploading.setText("Aborted");
            tryEnableAbortBtn();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message)
        {
            // The text joins message and code with no separator, so message "Timeout" with error 4
            // shows "Error Timeout4"; with a null message the earlier status text stays.
            if ( message != null )
                textUploading.setText("Error " + message + error);

            // Every error goes through the retry logic in onCompleteDfu, whether or not a message
            // came with it.
            onCompleteDfu(false, true, message);
        }
    };

    DfuManager dfuManager;

    @Override
    public void onBackPressed() {
        // Back is ignored, so the screen is left only through cancel, step 5 or the abort dialog,
        // each of which runs quitDfu.
        LogHelper.e("Back Pressed", " Do nothing");
    }

    void setDfuMode()
    {
        LogHelper.e("DFU","Setting DFU Mode");
        if ( lockController != null ) {

            // For a Leo lock the target address is the lock's MAC advanced by one through
            // incrementMacAddress; without a controller mac_address stays empty and the scan
            // matches by DFU name instead.
            if ( isLeoLock )
                dfuManager.mac_address = incrementMacAddress(lockController.getLinka().lock_mac_address);
            else
                dfuManager.mac_address = lockController.getLinka().lock_mac_address;
        }
        dfuManager.isLeoLock = isLeoLock;
        dfuManager.isBootloader = this.isBootloader;
        dfuManager.filePath = filePath;

        // onClick calls refreshState and doState right after this, which show step 4 and schedule
        // the upload.
        state = 3;
    }

    void startDfu()
    {
        LogHelper.e("DFU","Starting DFU");
        if ( lockController != null ) {
            // The lock's own link is refreshed, unpaired and disconnected before DfuManager starts
            // scanning for the target.
            lockController.refreshBluetoothCache();
            lockController.doUnpair();
            lockController.doDisconnectDevice();
        }
        textUploading.setText(R.string.dfu_status_initializing);
        dfuManager.startDfu(this, dfuProgressListener);

        // Set after the scan starts and cleared by onDfuProcessStarting; if it is still true after
        // 10 000 ms, the timeout shows a dialog, aborts, unregisters the listener and returns to
        // state 1.
        pendingDFUStart = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run()
            {
                // A null view means the screen was unbound in the meantime, so nothing is shown.
                if ( textUploading != null )
                {
                    if ( pendingDFUStart )
                    {
                        new AlertDialog.Builder(DfuManagerPageFragment.this)
                                .setTitle("Firmware Update Timed Out")
                                .setCancelable(false)
                                .setMessage("Toggle bluetooth off and on, and try again")
                                .setNegativeButton("OK", null).show();

                        abortController();
                        dfuManager.destroyDfu(DfuManagerPageFragment.this, dfuProgressListener);
                        state = 1;
                        refreshState();
                    }
                }
            }
        }, 10000);

    }

    boolean pendingDFUStart = false;

    void doState()
    {
        // Only state 3 schedules work, and only while DfuManager is not marked as uploading.
        if ( this.state == 3 && !this.dfuManager.isUploading) // start the dfu upload.
        {
            textUploading.setText("Loading ...");
            LogHelper.e("DFU","Do state 3, Waiting 1 second");
            Handler handler = new Handler();
            // The upload starts 3000 ms after state 3 is entered, unless the screen was closed
            // (textUploading is null after unbind) by then.
            handler.postDelayed(new Runnable() {
                public void run()
                {
                    if ( textUploading != null )
                        startDfu();
                }
            }, 3000);
        }
    }

    /**
     * Cleared by the first retry and never set back in this class, so at most one retry happens
     * while this screen exists.
     */
    boolean trySecondTime = true;

    /**
     * Three outcomes: cancelled sets state 33; an error retries once via startDfu and then sets
     * state 33 with the message; otherwise the run succeeded and step 5 is shown.
     */
    void onCompleteDfu(boolean cancelled, boolean error, String errorMessage)
    {
        if ( cancelled )
        {
            state = 33;
            textUploading.setText("Cancelled");
        }
        else
        {
            LogHelper.e("DFU Manager", "DFU Failed ... " + error + errorMessage);
            if ( error )
            {
                if ( trySecondTime )
                {
                    LogHelper.e("DFU Manager", "Trying DFU a second time");
                    trySecondTime = false;
                    // The retry calls startDfu again, which scans anew and starts a fresh
                    // 10-second timeout.
                    startDfu();
                }
                else
                {
                    state = 33;
                    textUploading.setText("Error");
                    textPercentage.setText(errorMessage);
                }
            }
            else
            {
                wasDFUSuccessful = true;
                dfuManager.isUploading = false;
                // Unregisters the listener and stops the scan before showing step 5, so no further
                // callbacks update this screen.
                dfuManager.destroyDfu(this, dfuProgressListener);
                state = 4;

                refreshState();
                // doState has nothing to do in state 4.
                doState();
            }
        }
    }

    boolean wasDFUSuccessful = false;

    void tryEnableAbortBtn()
    {
        if ( !abortBtn.isEnabled() )
        {
            abortBtn.setEnabled(true);
            Helpers.setBlueColor(abortBtn);
        }
    }

    void tryDisableAbortAlertButton()
    {
        if ( abortBtn.isEnabled() )
        {
            abortBtn.setEnabled(false);
            Helpers.setGreyColor(abortBtn);
        }
    }

    /**
     * All three panels are hidden first, so at most one is visible afterwards; state 2 leaves all
     * hidden, and any unlisted state such as 33 shows step 2 without re-enabling its button.
     */
    void refreshState()
    {
        step2.setVisibility(View.GONE);
        step4.setVisibility(View.GONE);
        step5.setVisibility(View.GONE);

        switch (state)
        {
            case 1:
                btnStep2.setEnabled(true);
                Helpers.setBlueColor(btnStep2);
                step2.setVisibility(View.VISIBLE);
                break;
            case 2:
                break;
            case 3:
                LogHelper.e("DFU","Refreshing State 3");
                step4.setVisibility(View.VISIBLE);
                break;
            case 4:
                step5.setVisibility(View.VISIBLE);
                btnStep5.setEnabled(true);

                if ( lockController != null )
                    lockController.shouldRefreshBluetoothCache = true;
                break;
            default:
                step2.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Sends the abort broadcast, unregisters the listener, drops the lock's stored firmware
     * version and closes the screen.
     */
    public void quitDfu()
    {
        abortController();
        dfuManager.destroyDfu(this, dfuProgressListener);

        if ( lockController  != null )
            lockController.getLinka().removeFwVersion();

        finish();
    }

    @OnClick({R.id.btn_step_2, R.id.btn_step_5})
    public void onClick(View view) {
        // Step 5 returns early because quitDfu finishes the activity; only step 2 goes on to
        // refreshState and doState.
        switch (view.getId()) {
            case R.id.btn_step_5:
                quitDfu();
                return;
            case R.id.btn_step_2:
                setDfuMode();
                break;
        }
        refreshState();
        doState();
    }

    @OnClick(R.id.cancel_fw_upg)
    void cancelFw()
    {
        quitDfu();
    }

    boolean isLeoLock = false;
    int isBootloader = 0;


    AlertDialog abortAlertDialog;

    @OnClick(R.id.abort_btn)
    void tryAbortDFU()
    {
        // Dismisses any earlier dialog so at most one abort prompt is open.
        if ( abortAlertDialog != null )
        {
            abortAlertDialog.dismiss();
            abortAlertDialog = null;
        }


        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Warning")
                .setMessage("Cancel the Firmware Update process?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        quitDfu();
                        return;
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        resumeController();
                        return;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        resumeController();
                    }
                }).create();
        alertDialog.show();
        // The upload is paused while the dialog is up. "No" or closing the dialog resumes it, and
        // "Yes" quits.
        pauseController();
        abortAlertDialog = alertDialog;
    }

    void pauseController()
    {
        if ( this.dfuManager != null )
        {
            this.dfuManager.tryPause(this);
        }
    }

    void abortController()
    {
        if ( this.dfuManager != null )
        {
            this.dfuManager.tryAbort(this);
        }
    }

    void resumeController()
    {
        if ( this.dfuManager != null )
        {
            this.dfuManager.tryResume(this);
        }
    }

    public static void setBlueColor(Button btn)
    {
        Helpers.setBlueColor(btn);
    }

    public static void setGreyColor(Button btn)
    {
        Helpers.setGreyColor(btn);
    }

    /**
     * Adds one to a colon-separated hex MAC, carrying past 'F' and skipping ':'. Example
     * "AA:BB:CC:DD:EE:FF": the last 'F' becomes '0', the next 'F' becomes '0', ':' is skipped,
     * then 'E' becomes 'F', giving "AA:BB:CC:DD:EF:00". Only uppercase 'F' carries.
     */
    public static String incrementMacAddress(String mac)
    {
        String newMac = "";
        int index = mac.length() -1;

        boolean finished = false;
        while ( !finished )
        {
            String left_string = mac.substring(0, index);
            int cur_char = mac.charAt(index);
            int end_index = index + 1;
            if ( end_index >= mac.length() )
                end_index = mac.length();

            String right_string = mac.substring(end_index, mac.length());
            // Digit '9' jumps to 'A' rather than to the next char code, ':'.
            if ( cur_char == '9' )
            {
                newMac = left_string + 'A' + right_string;
                finished = true;
            }
            else if ( cur_char == 'F' )
            {
                // The carry writes '0' into mac and moves left, so the next pass sees the updated
                // string.
                mac = left_string + '0' + right_string;
                index--;
            }
            else if ( cur_char == ':' )
            {
                index--; // skip the separator
            }
            else
            {
                // Any other character is advanced by one char code, e.g. '3' to '4' or 'B' to 'C',
                // and the loop ends.
                cur_char += 1;
                newMac = left_string + (char)cur_char + right_string;
                finished = true;
            }
        }

        return newMac;
    }

}
