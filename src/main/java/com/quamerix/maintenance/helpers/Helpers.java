/*
 * Sends short commands to nearby locks by BLE advertising, not by a connection, and provides
 * colour helpers for buttons and text. sendRepeatedQuickCommand stops all advertising on three
 * advertisers, then schedules the same payload on each one at 1, 30 and 60 ms, so the command goes
 * out three times, each with its own callback. sendQuickCommand builds each packet: a service UUID
 * made from two fixed bytes, plus service data holding the last two MAC bytes and then the command
 * bytes. The advertisers and callbacks are static and shared by every call: advertisers are
 * fetched lazily, and callbacks are created only once.
 */
package com.quamerix.maintenance.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.bluetooth.uuid.BluetoothUuidUtils;

import com.quamerix.maintenance.AppDelegate;
import com.quamerix.maintenance.R;

public class Helpers {

    /**
     * One callback per advertiser, so each start reports its own success or failure; all three are
     * created together by initAdvertiseCallbacks.
     */
    static AdvertiseCallback primaryCallback;
    static AdvertiseCallback secondaryCallback;
    static AdvertiseCallback tertiaryCallback;

    static BluetoothLeAdvertiser primaryAdvertiser;
    static BluetoothLeAdvertiser secondaryAdvertiser;
    static BluetoothLeAdvertiser tertiaryAdvertiser;

    static String TAG = "Helpers";

    /**
     * Does nothing below Lollipop, where BLE advertising is unavailable.
     */
    static void sendRepeatedQuickCommand(final String mac, final byte[] data) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // All three are fetched again from the default adapter when any of them is null.
            if (primaryAdvertiser == null || secondaryAdvertiser == null || tertiaryAdvertiser == null) {
                primaryAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
                secondaryAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
                tertiaryAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
            }
            // Runs before stopAdvertising so the callbacks passed there are already set.
            initAdvertiseCallbacks();
            // the advertiser is null while Bluetooth is off
            if (primaryAdvertiser != null)
                primaryAdvertiser.stopAdvertising(primaryCallback);
            if (secondaryAdvertiser != null)
                secondaryAdvertiser.stopAdvertising(secondaryCallback);
            if (tertiaryAdvertiser != null)
                tertiaryAdvertiser.stopAdvertising(tertiaryCallback);

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the main thread; the advertiser fields are read when each
            // Runnable runs, not when it is posted.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendQuickCommand(mac, data, primaryAdvertiser, primaryCallback);
                }
            }, 1L);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendQuickCommand(mac, data, secondaryAdvertiser, secondaryCallback);
                }
            }, 30L);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendQuickCommand(mac, data, tertiaryAdvertiser, tertiaryCallback);
                }
            }, 60L);
        }

    }

    static void initAdvertiseCallbacks() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Checking primaryCallback alone is enough because all three are assigned in the same
            // pass.
            if (primaryCallback != null) return;
            primaryCallback = new AdvertiseCallback() {
                @Override
                public void onStartFailure(int errorCode) {
                    Log.e("BLE", "Advertising onStartFailure: " + errorCode);
                    super.onStartFailure(errorCode);
                }

                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                    Log.e(TAG, "Advertising started 1");
                }
            };

            secondaryCallback = new AdvertiseCallback() {
                @Override
                public void onStartFailure(int errorCode) {
                    Log.e("BLE", "Advertising onStartFailure: " + errorCode);
                    super.onStartFailure(errorCode);
                }

                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                    Log.e(TAG, "Advertising started 2");
                }
            };

            tertiaryCallback = new AdvertiseCallback() {
                @Override
                public void onStartFailure(int errorCode) {
                    Log.e("BLE", "Advertising onStartFailure: " + errorCode);
                    super.onStartFailure(errorCode);
                }

                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                    Log.e(TAG, "Advertising started 3");
                }
            };
        }
    }

    /**
     * Sends a fixed one-byte command to a fixed address and always returns true, whether or not
     * advertising starts.
     */
    public static boolean doAction_QuickCommandScanning() {
        final String maintenanceMac = "00:00:00:00:00:00";
        final byte[] data = {(byte) 0x01};

        sendRepeatedQuickCommand(maintenanceMac, data);

        return true;
    }

    /**
     * Returns without doing anything below Lollipop or when the advertiser is null.
     */
    public static void sendQuickCommand(String mac, byte[] data, BluetoothLeAdvertiser advertiser, AdvertiseCallback callback) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (advertiser == null)
                return;

            // Advertises at low latency and high power, is not connectable, and stops on its own
            // after 5000 ms.
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setTimeout(5000)
                    .setConnectable(false)
                    .build();

            // payload: last two bytes of the mac followed by the command data
            byte[] serviceData = new byte[22];
            byte[] macBytes = BluetoothUuidUtils.macToBytes(mac);
            // Indexes 4 and 5 require macToBytes to return at least six bytes.
            byte[] macData = new byte[]{macBytes[4], macBytes[5]};

            System.arraycopy(macData, 0, serviceData, 0, 2);
            System.arraycopy(data, 0, serviceData, 2, data.length);

            // Java bytes are signed, so a MAC byte 0xAB logs as -85.
            Log.e(TAG, "Sending quick command for mac " + macData[0] + "," + macData[1]);

            ParcelUuid calculatedServiceUUID = BluetoothUuidUtils.uuidFromBytes(new byte[]{(byte) 0x13, (byte) 0x8c});

            AdvertiseData advertiseData = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .addServiceUuid(calculatedServiceUUID)
                    .addServiceData(calculatedServiceUUID, serviceData)
                    .build();
            // The outcome arrives asynchronously in the given callback; a failure is only logged.
            advertiser.startAdvertising(settings, advertiseData, callback);
        }

    }

    /**
     * Below Lollipop this does nothing; otherwise it tints the background with linka_blue, using
     * AppDelegate's instance as the context, and makes the text white.
     */
    public static void setBlueColor(Button button) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(AppDelegate.getInstance(), R.color.linka_blue)));
            button.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    public static void setBlueColor(LinearLayout button) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(AppDelegate.getInstance(), R.color.linka_blue)));
        }
    }

    /**
     * TextView variants change only the text colour and run on every API level.
     */
    public static void setBlueColor(TextView button) {
        button.setTextColor(ContextCompat.getColor(AppDelegate.getInstance(), R.color.linka_blue));
    }

    public static void setGreenColor(TextView textView) {
        textView.setTextColor(Color.parseColor("#57B03E"));
    }

    /**
     * Grey counterpart of setBlueColor(Button): tint and white text, only from Lollipop on.
     */
    public static void setGreyColor(Button button) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#bcbcbc")));
            button.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    public static void setGreyColor(LinearLayout button) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#bcbcbc")));
        }
    }

    public static void setGreyColor(TextView textView) {
        textView.setTextColor(Color.parseColor("#bcbcbc"));
    }

    /**
     * Tints only the background and leaves the text colour unchanged, unlike the blue and grey
     * Button variants.
     */
    public static void setRedColor(Button button) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ff0000")));
        }
    }

    public static void setRedColor(TextView textView) {
        textView.setTextColor(Color.parseColor("#ff0000"));
    }
}
