/*
 * Dialog button handler that puts the lock to sleep and closes the communication screen, unless
 * the last status packet shows the lock locking or unlocking, in which case it shows a wait
 * message and does nothing else. If it proceeds, it marks the firmware up to date, calls doSleep
 * and finishes the activity at once, and disconnects the device 1500 ms later.
 */
package com.quamerix.maintenance.views;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.common.LockState;

class SleepAndExitClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no status packet yet, the state check is skipped and the sleep always proceeds.
        if (activity.lockStatusPacket != null) {
            // While the lock is locking or unlocking, closing is refused with a wait message.
            if (activity.lockStatusPacket.GetLockState().value == LockState.LOCKING) {
                Toast.makeText(activity, "Wait until locked", Toast.LENGTH_LONG).show();
                return;
            } else if (activity.lockStatusPacket.GetLockState().value == LockState.UNLOCKING) {
                Toast.makeText(activity, "Wait until unlocked", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Handler() binds to the calling thread's Looper, here the main thread that delivers the
        // dialog click, so disconnectDevice runs there after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.disconnectDevice();
            }
        }, 1500);
        activity.markFirmwareUpToDate();
        activity.lockController.doSleep();
        activity.finish();
    }

    CommunicationActivity activity;
}
