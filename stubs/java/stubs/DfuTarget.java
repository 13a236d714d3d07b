package stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIntentService;

/**
 * Stand-in for the firmware-update target (a lock's bootloader, a device): the DFU library's
 * service does not transfer anything here; it reports the library's progress events for the
 * address it was started for (connecting, starting, 0 to 100 %, validating, disconnecting,
 * completed), holds while paused, and reports aborted on abort. {@link #started} is the intent
 * the app started it with. Registered as a Robolectric shadow in robolectric.properties.
 */
@Implements(DfuBaseService.class)
public class DfuTarget extends ShadowIntentService {
    public static volatile Intent started;
    static volatile boolean paused, aborted;

    @RealObject
    DfuBaseService service;

    @Implementation
    protected void onHandleIntent(Intent intent) throws InterruptedException {
        started = intent;
        paused = aborted = false;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(service);
        BroadcastReceiver actions = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent action) {
                int what = action.getIntExtra(DfuBaseService.EXTRA_ACTION, -1);
                paused = what == DfuBaseService.ACTION_PAUSE;
                aborted |= what == DfuBaseService.ACTION_ABORT;
            }
        };
        broadcasts.registerReceiver(actions, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        String address = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        int[] steps = {DfuBaseService.PROGRESS_CONNECTING, DfuBaseService.PROGRESS_STARTING, 0, 10, 20, 30, 40, 50, 60, 70, 80,
                90, 100, DfuBaseService.PROGRESS_VALIDATING, DfuBaseService.PROGRESS_DISCONNECTING, DfuBaseService.PROGRESS_COMPLETED};
        for (int step : steps) {
            while (paused && !aborted) Thread.sleep(10);
            if (aborted) step = DfuBaseService.PROGRESS_ABORTED;
            Intent progress = new Intent(DfuBaseService.BROADCAST_PROGRESS);
            progress.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
            progress.putExtra(DfuBaseService.EXTRA_DATA, step);
            progress.putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1);
            progress.putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1);
            broadcasts.sendBroadcast(progress);
            if (aborted) break;
            Thread.sleep(50);
        }
        broadcasts.unregisterReceiver(actions);
    }
}
