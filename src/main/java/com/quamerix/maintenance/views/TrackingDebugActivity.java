/*
 * A debug screen that sends commands to the shared LockController and shows the LogHelper log as
 * it grows. onCreate binds the views, takes the controller from AppDelegate, sets up the toolbar,
 * fills the log view with the stored log and registers a callback that appends each new entry;
 * onDestroy removes that callback. Most buttons show a "Sent" toast and then call one controller
 * method, and two of them read the text field first. The email button sends the whole stored log,
 * with the lock's MAC address as the subject.
 */
package com.quamerix.maintenance.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.linkaapikit.module.widget.LockController;
import com.quamerix.maintenance.AppDelegate;
import com.quamerix.maintenance.R;

public class TrackingDebugActivity extends AppCompatActivity {

    @BindView(R.id.debug_field)
    TextView field;
    @BindView(R.id.debug_log)
    TextView status;

    /**
     * Taken from AppDelegate.currentLockController in onCreate. Every click handler except onClear
     * calls into it, so it must be non-null before any of those buttons is pressed.
     */
    LockController lockController;

    /**
     * The intent carries no extras, because this screen gets its lock from AppDelegate and not
     * from the intent.
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, TrackingDebugActivity.class);
    }

    /**
     * Uses findViewById, so it must run after setContentView. The toolbar becomes the action bar
     * with its title and subtitle blanked, and its back icon finishes the activity.
     */
    public void addToolbarView() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.back_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Turns seconds into a short label, for example 45 gives "45s", 120 gives "2m" because the
     * zero seconds are dropped, and 125 gives "2m 5s". Any value under 60, negatives included,
     * takes the first branch.
     */
    public String getTimeForSeconds(int timeInSeconds) {
        if (timeInSeconds < 60) {
            return timeInSeconds + "s";
        }
        int minutes = timeInSeconds / 60;
        int seconds = timeInSeconds % 60;
        if (seconds == 0) {
            return minutes + "m";
        }
        return minutes + "m " + seconds + "s";
    }

    /**
     * The ten test handlers differ only in the number passed to AT_Test. The toast appears before
     * the call, so it only confirms the tap and not that the command was delivered.
     */
    @OnClick(R.id.debug_101_test)
    void sendAtTest101() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.AT_Test(101);
    }

    @OnClick(R.id.debug_102_test)
    void sendAtTest102() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.AT_Test(102);
    }

    @OnClick(R.id.debug_103_test)
    void sendAtTest103() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.AT_Test(103);
    }

    @OnClick(R.id.debug_104_test)
    void sendAtTest104() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.AT_Test(104);
    }

    @OnClick(R.id.debug_105_test)
    void sendAtTest105() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.AT_Test(105);
    }

    @OnClick(R.id.debug_106_test)
    void sendAtTest106() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.AT_Test(106);
    }

    @OnClick(R.id.debug_107_test)
    void sendAtTest107() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.AT_Test(107);
    }

    @OnClick(R.id.debug_108_test)
    void sendAtTest108() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.AT_Test(108);
    }

    @OnClick(R.id.debug_109_test)
    void sendAtTest109() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.AT_Test(109);
    }

    @OnClick(R.id.debug_110_test)
    void sendAtTest110() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.AT_Test(110);
    }

    /**
     * Clears both the view and the stored log, so a later email holds only the lines logged after
     * this.
     */
    @OnClick(R.id.debug_clear)
    void onClear() {
        status.setText("");
        LogHelper.clearLog();
    }

    @OnClick(R.id.debug_conn_info)
    void onConn() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.connInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_debug);
        // Binding must come before the first use of status or field below.
        ButterKnife.bind(this);

        lockController = AppDelegate.currentLockController;

        addToolbarView();

        // Shows the log stored so far, and the callback below appends what comes after it.
        status.setText(LogHelper.getSzLog());

        LogHelper.setLogCallback(new LogHelper.LogCallback() {
            @Override
            public void newLog(String message) {
                // Appends LogHelper.getTempString() instead of the message parameter, and
                // separates entries with a space rather than a newline.
                status.append(" " + LogHelper.getTempString());
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Later log lines no longer reach this screen.
        LogHelper.setLogCallback(null);
    }

    @OnClick(R.id.debug_email)
    void onEmail() {
        // The MAC address of the current lock becomes the subject line of the email.
        String address = lockController.getLinka().lock_mac_address;

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"maintainer@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, address);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, LogHelper.getSzLog());
        try {
            // The chooser lets the user pick a mail app. When no app can handle the intent,
            // startActivity throws ActivityNotFoundException and the toast below is shown instead.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.debug_gps)
    void onGps() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.getLoc();
    }

    @OnClick(R.id.debug_imsi)
    void onImsi() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.doSetupLte();
    }

    @OnClick(R.id.debug_network)
    void onNetwork() {
        // This toast appears before the parse, so text that is not a number shows "Sent" and then
        // the failure toast.
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();

        String szNetwork = field.getText().toString();
        try {
            // Text that is not a whole number makes parseInt throw, and the catch below says so
            // in place of "Sent", so no network code is written.
            int nNetwork = Integer.parseInt(szNetwork);

            lockController.doWriteNetworkCode(nNetwork);
        } catch (Exception e) {
            Toast.makeText(this, "Network code not sent", Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.debug_off)
    void onOff() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.AtOff();
    }

    @OnClick(R.id.debug_on)
    void onOn() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.AtOn();
    }

    @Override
    public void onResume() {
        // Nothing is refreshed here, because the log view is kept current by the callback set in
        // onCreate.
        super.onResume();
    }

    @OnClick(R.id.debug_run)
    void onRun() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();
        lockController.startGPSTracking();
    }

    @OnClick(R.id.debug_send)
    void onSend() {
        Toast.makeText(this, "Sent", Toast.LENGTH_LONG).show();

        String szSend = field.getText().toString();
        // The field text is sent as typed, with no check, and may be empty.
        lockController.AT_Text(szSend);
    }
}
