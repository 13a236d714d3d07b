package stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIntentService;

/**
 * Stand-in for the firmware-update target (a lock's bootloader, a device): the DFU library's
 * service does not transfer anything here; it reports the library's progress events for the
 * address it was started for (connecting, starting, the percent sent as the file goes out in
 * 20-byte packets, validating, disconnecting, completed), holds while paused, and reports aborted
 * on abort. A file path that names no file ends in the library's file-not-found error. {@link #started} is the intent
 * the app started it with. Registered as a Robolectric shadow in robolectric.properties.
 */
@Implements(DfuBaseService.class)
public class DfuTarget extends ShadowIntentService {
    /** Bytes a data packet carries. */
    static final int PACKET = 20;
    public static volatile Intent started;
    static volatile boolean paused, aborted;

    @RealObject
    DfuBaseService service;

    @Implementation
    protected void onHandleIntent(Intent intent) throws InterruptedException {
        started = intent;
        paused = aborted = false;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(service);
        String address = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        String path = intent.getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            Intent error = new Intent(DfuBaseService.BROADCAST_ERROR);
            error.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
            error.putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_FILE_NOT_FOUND);
            error.putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER);
            broadcasts.sendBroadcast(error);
            return;
        }
        BroadcastReceiver actions = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent action) {
                int what = action.getIntExtra(DfuBaseService.EXTRA_ACTION, -1);
                paused = what == DfuBaseService.ACTION_PAUSE;
                aborted |= what == DfuBaseService.ACTION_ABORT;
            }
        };
        broadcasts.registerReceiver(actions, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        List<Integer> steps = new ArrayList<>(List.of(DfuBaseService.PROGRESS_CONNECTING, DfuBaseService.PROGRESS_STARTING));
        for (long sent = 0; ; sent += PACKET) {
            steps.add((int) (Math.min(sent, file.length()) * 100 / Math.max(file.length(), 1)));
            if (sent >= file.length()) break;
        }
        steps.addAll(List.of(DfuBaseService.PROGRESS_VALIDATING, DfuBaseService.PROGRESS_DISCONNECTING, DfuBaseService.PROGRESS_COMPLETED));
        int last = -1;
        for (int step : steps) {
            while (paused && !aborted) Thread.sleep(10);
            if (aborted) step = DfuBaseService.PROGRESS_ABORTED;
            Thread.sleep(2);
            if (step == last) continue;
            last = step;
            Intent progress = new Intent(DfuBaseService.BROADCAST_PROGRESS);
            progress.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
            progress.putExtra(DfuBaseService.EXTRA_DATA, step);
            progress.putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1);
            progress.putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1);
            broadcasts.sendBroadcast(progress);
            if (aborted) break;
        }
        broadcasts.unregisterReceiver(actions);
    }
}
