/*
 * Drives a Nordic DFU firmware upload to a lock over Bluetooth LE. startDfu stores the context,
 * registers the progress listener and starts an LE scan. The scan callback picks the target, stops
 * the scan and calls startUpload, which builds a DfuServiceInitiator from filePath and launches
 * DfuService. destroyDfu undoes startDfu, and tryAbort, tryPause and tryResume steer a running
 * upload with local broadcasts on DfuService.BROADCAST_ACTION. Callers set mac_address, isLeoLock,
 * isBootloader and filePath before startDfu, because startUpload reads them only once a matching
 * device is found.
 */
package com.quamerix.maintenance.dfu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.quamerix.linkaapikit.module.helpers.LogHelper;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuManager {

    private  BluetoothAdapter mBluetoothAdapter;
    Context context;
    /**
     * An empty address means "match by DFU advertising name" in the scan callback, and any other
     * value must equal the device address exactly.
     */
    public String mac_address = "";
    public boolean isLeoLock = false;
    /**
     * Holds one of APPLICATION, OLD_MODIFIED_BOOTLOADER or NEW_BOOTLOADER and selects a branch in
     * startUpload.
     */
    public int isBootloader = 0;

    public static int APPLICATION = 0;
    public static int OLD_MODIFIED_BOOTLOADER = 1;
    public static int NEW_BOOTLOADER = 2;

    /**
     * Read by the page's doState before it schedules an upload, and cleared by its success path in
     * onCompleteDfu.
     */
    public boolean isUploading = false;

    public  String filePath = "";

    /**
     * Runs for each advertisement seen while scanning; on the first match it stops the scan before
     * starting the upload, so the search ends with that device.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
        new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                android.util.Log.e("Device Scan Activity", "Got device " + device.getAddress() );
                // With no address set, any device advertising as "DfuTarg" or "LinkaFu" is taken;
                // getName() can be null for unnamed devices, hence the null check before equals.
                if ( mac_address.isEmpty() )
                {
                    if ( device.getName() != null && ( device.getName().equals("DfuTarg") || device.getName().equals("LinkaFu") ) )
                    {
                        android.util.Log.e("Device Scan Activity", "Found device, starting DFU !!!!");

                        scanLeDevice(false);
                        startUpload(device.getAddress(), device.getName());
                    }
                }
                else if ( device.getAddress().equals(DfuManager.this.mac_address) )
                {
                    android.util.Log.e("Device Scan Activity", "Found device, starting DFU !!!!");
                    scanLeDevice(false);
                    startUpload(device.getAddress(), device.getName());
                }
            }
        };

    /**
     * Refetches the default adapter on every call, and stopping works only because the same
     * mLeScanCallback instance is passed to both startLeScan and stopLeScan.
     */
    private void scanLeDevice(final boolean enable) {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (enable) {
            android.util.Log.e("Device Scan Activity", "Starting scan for mac address " + mac_address );
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            android.util.Log.e("Device Scan Activity", "Stopping LE Scan2" );
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }


    /**
     * Stops the scan, and clearing the context turns any later startUpload into a no-op. The
     * listener must be the same instance passed to startDfu, or it stays registered.
     */
    public void destroyDfu(Context context, DfuProgressListener dfuProgressListener)
    {
        this.scanLeDevice(false);
        this.context = null;
        DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener);
    }

    public void startDfu(Context context, DfuProgressListener dfuProgressListener)
    {
        this.context = context;
        DfuServiceListenerHelper.registerProgressListener(context ,dfuProgressListener);
        scanLeDevice(true);
    }

    void startUpload(String mac_address, String device_name)
    {
        if ( this.context != null )
        {
            LogHelper.e("DFU", "Starting Upload for " + mac_address + "  " + device_name );
            // Configures the service to run without a foreground notification, not to keep the
            // bond, and to have the target confirm receipt after every 4 packets.
            starter = new DfuServiceInitiator(mac_address)
                    .setForeground(false)
                    .setDeviceName(device_name)
                    .setKeepBond(false)
                    .setDisableNotification(true)
                    .setPacketsReceiptNotificationsEnabled(true)
                    .setPacketsReceiptNotificationsValue(4);
            // Each branch passes filePath as an application image; the flags decide only which
            // branch runs, and the Leo-lock branch with a non-empty path also logs the path.
            if ( isBootloader == OLD_MODIFIED_BOOTLOADER )
                starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, filePath);
            else if ( isBootloader == NEW_BOOTLOADER )
                starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, filePath);
            else if ( isLeoLock )
            {
                if ( filePath != null && !filePath.isEmpty() )
                {
                    LogHelper.e("DFU", "Uploading from file path " + filePath);
                    starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, filePath);
                }
                else
                    starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, filePath);
            }
            else
                starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, filePath);


            // Progress from DfuService reaches the listener that startDfu registered through
            // DfuServiceListenerHelper.
            starter.start(this.context, DfuService.class);
        }
    }


    DfuServiceInitiator starter;

    public void tryAbort(Context context)
    {
        // Stopping the scan first keeps a device found after the abort from starting a new upload.
        this.scanLeDevice(false);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        Intent abortAction = new Intent(DfuService.BROADCAST_ACTION);
        abortAction.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_ABORT);
        manager.sendBroadcast(abortAction);
    }

    /**
     * Pause and resume only broadcast; unlike tryAbort they leave scanning and the stored context
     * alone.
     */
    public void tryPause(Context context)
    {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        Intent pauseAction = new Intent(DfuService.BROADCAST_ACTION);
        pauseAction.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_PAUSE);
        manager.sendBroadcast(pauseAction);
    }

    public void tryResume(Context context)
    {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        Intent resumeAction = new Intent(DfuService.BROADCAST_ACTION);
        resumeAction.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_RESUME);
        manager.sendBroadcast(resumeAction);
    }

}
