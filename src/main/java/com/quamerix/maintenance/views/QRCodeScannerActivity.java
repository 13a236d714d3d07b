/*
 * Reads a QR code with the camera, treats it as a Smart Fob's MAC address, and fetches that fob's
 * record from the server. It then searches for the fob over Bluetooth LE; once the fob is seen, it
 * asks the server to assign the fob to the current lock and writes the fob's settings through the
 * shared LockController. The preview and barcode analysis are bound once the camera provider has
 * arrived and every permission the app requests is granted. The BarcodeScannerProcessor is given
 * this activity as its ExchangeScannedData receiver, and codes come back through sendScannedCode.
 * The readyToScan flag admits one code at a time; failure dialogs, or a refusal to enable
 * Bluetooth, set it again. A progress modal and two delayed tasks, a 20-second search timeout and
 * a 4-second power hint, follow the fob search.
 */
package com.quamerix.maintenance.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.mlkit.common.MlKitException;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.helpers.BLEHelpers;
import com.quamerix.linkaapikit.module.widget.LockController;
import com.quamerix.maintenance.AppDelegate;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.views.barcodescanner.BarcodeScannerProcessor;
import com.quamerix.maintenance.views.barcodescanner.CameraXViewModel;
import com.quamerix.maintenance.views.barcodescanner.ExchangeScannedData;
import com.quamerix.maintenance.views.barcodescanner.GraphicOverlay;
import com.quamerix.maintenance.views.barcodescanner.VisionImageProcessor;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QRCodeScannerActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ExchangeScannedData {

    /**
     * Filled by setBleScanning, so it stays null until a fob search is first attempted; onDestroy
     * checks for that before stopping the scan.
     */
    BluetoothAdapter bluetoothAdapter;
    /**
     * The lock the fob is paired to, taken from AppDelegate in onCreate; all settings writes and
     * the lock's MAC address come from it.
     */
    LockController lockController;
    @BindView(R.id.preview_view)
    PreviewView previewView;
    @BindView(R.id.graphic_overlay)
    GraphicOverlay graphicOverlay;

    private static final String TAG = "QrScanActivity";

    /**
     * Restored from saved state so a recreated screen uses the same lens; it also decides whether
     * overlay images are mirrored.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    private ImageAnalysis imageAnalysis;
    private VisionImageProcessor imageProcessor;
    /**
     * Set whenever a new analysis use case is built, so the first frame it delivers sizes the
     * overlay; cleared after that frame.
     */
    private boolean needsOverlaySetup;
    private CameraSelector cameraSelector;

    /**
     * Gate for sendScannedCode: a code is accepted only while this is true, and accepting one
     * clears it.
     */
    boolean readyToScan = false;

    /**
     * Both handlers are created with the activity on the main thread, so the timeout and the hint
     * run on the UI thread, where they may touch dialogs.
     */
    Handler timeoutHandler = new Handler();
    Handler modalHandler = new Handler();
    ProgressDialog progressDialog;

    /**
     * The colon-separated MAC from the scanned code; leScanCallback compares each found device's
     * address against it.
     */
    String keyfobAddress;
    /**
     * This field and the three below it are filled from the server's fob record in fetchKeyfob and
     * passed unchanged to doWriteKeyfobSettings.
     */
    BigInteger keyfobMac;
    BigInteger uuidLow, uuidHigh;
    int minor, major;


    public static QRScannerResult resultCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Arms the scanner so the first code read is accepted.
        readyToScan = true;

        setContentView(R.layout.activity_qr);
        ButterKnife.bind(this);

        if (savedInstanceState != null) {
            lensFacing = savedInstanceState.getInt("lens_facing", CameraSelector.LENS_FACING_BACK);
        }
        CameraSelector.Builder builder = new CameraSelector.Builder();
        builder.requireLensFacing(lensFacing);
        cameraSelector = builder.build();

        // Without a current lock there is nothing to pair with, so the screen closes before any
        // camera or permission work.
        lockController = AppDelegate.currentLockController;

        if (lockController == null) {
            finish();
            return;
        }

        CameraXViewModel cameraXViewModel = new ViewModelProvider(this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(CameraXViewModel.class);
        // The provider arrives asynchronously; setCameraProvider binds the use cases at that point
        // if permissions allow.
        cameraXViewModel.getProcessCameraProvider().observe(this, provider -> setCameraProvider(provider));
        // When a permission is missing, binding waits for onRequestPermissionsResult instead.
        if (!hasAllPermissions()) {
            requestMissingPermissions();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        // A fob search still running ends with the screen.
        hideModal();
        // Removing both tasks keeps the timeout dialog and the power hint from appearing on a
        // destroyed screen.
        timeoutHandler.removeCallbacks(scanTimeoutTask);
        modalHandler.removeCallbacks(showPowerHintTask);
        // The adapter is null here if no fob search was ever attempted.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume rebinds the use cases, and that builds a new processor, so stopping this one on
        // pause loses nothing.
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; only OK runs the default handling that closes the
        // screen.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage("Exit QR Scan?");
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("OK", (dialog, which) -> {
            super.onBackPressed();
        });
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing until the camera provider has arrived, because both bind methods return
        // early while it is null.
        bindCameraUseCases();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logged whatever the result; the check below decides whether the camera can start.
        Log.i(TAG, "Permission granted!");
        // Binds only when every requested permission is now granted; a partial grant leaves the
        // camera unbound.
        if (hasAllPermissions()) {
            bindCameraUseCases();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("lens_facing", lensFacing);
    }

    private void setCameraProvider(ProcessCameraProvider cameraProvider) {
        this.cameraProvider = cameraProvider;
        if (hasAllPermissions()) {
            bindCameraUseCases();
        }
    }

    private void bindCameraUseCases() {
        bindPreview();
        bindImageAnalysis();
    }

    private void bindImageAnalysis() {
        if (cameraProvider == null) {
            return;
        }
        // Unbinding the old use case and stopping the old processor first keeps at most one
        // analyzer and one processor live across repeated binds.
        if (imageAnalysis != null) {
            cameraProvider.unbind(imageAnalysis);
        }
        if (imageProcessor != null) {
            imageProcessor.stop();
        }

        try {
            Log.i(TAG, "Using Barcode Detector Processor");
            // If construction throws, a toast reports it and no analysis is bound, while the
            // preview keeps running.
            imageProcessor = new BarcodeScannerProcessor(this, this);
        } catch (Exception e) {
            Log.e(TAG, "Can not create image processor.", e);
            Toast.makeText(getApplicationContext(), "Can not create image processor: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();

        imageAnalysis = builder.build();
        needsOverlaySetup = true;

        // Frames are analysed on the main executor, so analyzeImage and the overlay run on the UI
        // thread.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), imageProxy -> analyzeImage(imageProxy));
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis);
    }

    public static void setQrScannerResult(QRScannerResult callbackResult) {
        resultCallback = callbackResult;
    }

    private void analyzeImage(ImageProxy image) {
        if (needsOverlaySetup) {
            // Front-lens frames are mirrored, so the overlay must flip its drawing to match.
            final boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
            final int rotationDegrees = image.getImageInfo().getRotationDegrees();
            // At 0 or 180 degrees the frame's size is used as delivered; at 90 or 270 the sides
            // are swapped, so a 640x480 frame rotated 90 degrees sizes the overlay as 480x640.
            if (rotationDegrees == 0 || rotationDegrees == 180) {
                graphicOverlay.setImageSourceInfo(
                        image.getWidth(), image.getHeight(), isImageFlipped);
            } else {
                graphicOverlay.setImageSourceInfo(
                        image.getHeight(), image.getWidth(), isImageFlipped);
            }
            needsOverlaySetup = false;
        }
        try {
            // An ML Kit failure only shows a short toast; the following frames are still
            // processed.
            imageProcessor.processImageProxy(image, graphicOverlay);

        } catch (MlKitException e) {
            Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void bindPreview() {
        if (cameraProvider == null) {
            return;
        }
        // Replacing rather than adding the preview keeps one preview bound after repeated resumes.
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        Preview.Builder builder = new Preview.Builder();
        previewUseCase = builder.build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        cameraProvider.bindToLifecycle(this, cameraSelector, previewUseCase);
    }


    /**
     * Reads the permissions declared in the app's manifest; if none are declared or the lookup
     * fails, the result is an empty array and hasAllPermissions returns true.
     */
    private String[] getRequestedPermissions() {
        try {
            PackageInfo packageInfo =
                    getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null && permissions.length > 0) {
                return permissions;
            }
            return new String[0];
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Every requested permission must be granted, not just the camera, before the camera is bound.
     */
    private boolean hasAllPermissions() {
        for (String permission : getRequestedPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    private void requestMissingPermissions() {
        List<String> permissions = new ArrayList<>();
        for (String permission : getRequestedPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                permissions.add(permission);
            }
        }
        if (!permissions.isEmpty()) {
            // Request code 1 is not examined in onRequestPermissionsResult; only the current grant
            // state matters there.
            ActivityCompat.requestPermissions(
                    this, permissions.toArray(new String[0]), 1);
        }
    }

    private static boolean isPermissionGranted(Context context, String permission) {

        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return false;
    }


    /**
     * If Bluetooth is off, this asks the user to turn it on and returns without scanning;
     * onActivityResult scans once it is on.
     */
    void setBleScanning(boolean enable) {
        // The adapter is fetched again on every call, so a search works even if Bluetooth support
        // changed since the last one.
        bluetoothAdapter = BLEHelpers.checkBLESupportForAdapter(this);
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
            return;
        }
        // With no adapter, neither starting nor stopping a search does anything.
        if (bluetoothAdapter == null) return;
        if (enable) {

            showModal("Scanning for Smart Fob");
            // Cancelling any earlier timeout gives each new search the full 20 seconds.
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(scanTimeoutTask);
            }
            // After 20,000 ms without a match, scanTimeoutTask ends the search; after 4,000 ms the
            // modal switches to the power hint.
            timeoutHandler.postDelayed(scanTimeoutTask, 20000);
            modalHandler.postDelayed(showPowerHintTask, 4000);

            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            hideModal();
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(scanTimeoutTask);
            }
            if (modalHandler != null) {
                modalHandler.removeCallbacks(showPowerHintTask);
            }

            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The answer to the Bluetooth request of setBleScanning: on, the fob search starts; else
        // the scanner is re-armed.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                setBleScanning(true);
            } else {
                readyToScan = true;
            }
        }
    }

    /**
     * Ends a search that found no fob by stopping the scan and showing a dialog whose OK re-arms
     * the QR scanner.
     */
    Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            setBleScanning(false);
            hideModal();
            new AlertDialog.Builder(QRCodeScannerActivity.this)
                    .setMessage("Unable to detect Smart Fob. Ensure the Smart Fob battery is full and the Smart Fob is awake")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener
                            () {
                        public void onClick(DialogInterface dialog, int which) {
                            readyToScan = true;
                        }
                    })
                    .setCancelable(false)
                    .show();

        }
    };

    /**
     * showModal dismisses the "Scanning" modal before showing this hint, so only one modal is ever
     * visible.
     */
    Runnable showPowerHintTask = new Runnable() {
        @Override
        public void run() {
            showModal("Hold the power button on Smart Fob for 5 seconds to turn it on.");
        }
    };


    /**
     * Runs for each LE advertisement seen. The address match is exact and case-sensitive, and
     * sendScannedCode upper-cases the scanned code to line up with Android's upper-case address
     * strings.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord) {
            final String addr = device.getAddress();
            if (addr.equals(keyfobAddress)) {
                // Stopping the search first keeps further advertisements from the same fob from
                // starting the save again.
                setBleScanning(false);
                showModal("Saving Smart Fob settings");
                // The server assignment and the settings write are both started here without
                // waiting on each other; the success dialog comes only from the write.
                lockController.doClearSettingsQueue();
                assignKeyfob(addr, lockController.getLinka().lock_mac_address);
                writeKeyfobSettings();
            }
        }
    };


    @Override
    public void sendScannedCode(final String code) {
        // Codes may arrive off the UI thread; posting to the main looper makes the check and clear
        // of readyToScan, and any dialogs, happen on the UI thread, one code at a time.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!readyToScan) {
                return;
            }
            readyToScan = false;
            if (code != null && !code.isEmpty()) {
                // Upper-casing matches the form of the addresses reported by the Bluetooth scan.
                String input = code.toUpperCase().trim();

                // The settings are written to the lock itself, so without a live connection the
                // screen closes instead of pairing.
                if (!lockController.getLinka().isConnected) {
                    Toast.makeText(QRCodeScannerActivity.this, "Not connected to ACMELOCK", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                handleMacAddress(input);
            }
        });
    }

    public interface QRScannerResult {
        void onSuccess(String scannedValue);
    }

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

    public void hideModal() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    void handleMacAddress(String mac) {
        if (!mac.isEmpty()) {
            // A bare 12-digit MAC gets colons between each byte
            if (!mac.contains(":") && mac.length() >= 12) {
                // For example, "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF"; characters past the
                // twelfth are dropped, and input that has colons or is shorter than 12 passes
                // through unchanged.
                String prefix = mac.substring(0, 2) + ":"
                        + mac.substring(2, 4) + ":"
                        + mac.substring(4, 6) + ":";
                mac = prefix + mac.substring(6, 8) + ":"
                        + mac.substring(8, 10) + ":"
                        + mac.substring(10, 12);
            }
            // Stored before the server lookup so that leScanCallback can match the fob once the
            // search starts.
            keyfobAddress = mac;
            fetchKeyfob(keyfobAddress);
        }
    }


    void writeKeyfobSettings() {
        // Sends the values gathered by fetchKeyfob. On success, the lock's configuration records
        // the fob address and OK closes the screen; on error, OK re-arms the scanner for another
        // try.
        lockController.doWriteKeyfobSettings(keyfobMac, uuidLow, uuidHigh, major, minor, new LockController.KeyfobSettingsCallback() {
            public void onSuccess() {
                hideModal();
                lockController.settingConfiguration.keyfob = keyfobAddress;
                new AlertDialog.Builder(QRCodeScannerActivity.this)
                        .setMessage("Smart fob successfully assigned")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }

            public void onError() {
                hideModal();
                new AlertDialog.Builder(QRCodeScannerActivity.this)
                        .setMessage("Error, please try again")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                readyToScan = true;
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }


    void fetchKeyfob(String mac_address) {
        showModal("Pairing");
        // The "Pairing" modal stays up until the server answers; every failure path closes it and
        // offers an OK that re-arms the scanner.
        LinkaMerchantAPIServiceImpl.keyfob_get(mac_address, new Callback<LinkaAPIServiceResponse.GetKeyfobResponse>() {

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.GetKeyfobResponse> call, Throwable t) {

                hideModal();
                new AlertDialog.Builder(QRCodeScannerActivity.this)
                        .setMessage("Unable to find Keyfob. Please reach out to ACMELOCK support to assign keyfob")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                readyToScan = true;
                            }
                        })
                        .setCancelable(false)
                        .show();

            }

            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.GetKeyfobResponse> call, Response<LinkaAPIServiceResponse.GetKeyfobResponse> response) {
                // A reply without the fob's data is answered as a fob not found.
                if (LinkaMerchantAPIServiceImpl.check(response, false, LinkaAPIServiceConfig.getApplicationContext())
                        && response.body().data != null) {
                    hideModal();
                    if (response != null && response.body() != null) {
                        if (response.body().data != null) {
                            // For example, "AA:BB:CC:DD:EE:FF" loses its colons and is read as the
                            // hex number AABBCCDDEEFF.
                            String mac = response.body().data.mac_address.replace(":", "");
                            keyfobMac = new BigInteger(mac, 16);
                            // Padding guarantees both 16-digit halves exist
                            String uuidString = response.body().data.uuid.replace("-", "");
                            uuidString += "00000000000000000000000000000000";
                            // The first 16 hex digits form uuidHigh and the next 16 form uuidLow;
                            // a 20-digit value, for example, gives a low half of its last 4 digits
                            // followed by 12 zeros.
                            String uuidHighStr = uuidString.substring(0, 16);
                            String uuidLowStr = uuidString.substring(16, 32);
                            uuidLow = new BigInteger(uuidLowStr, 16);
                            uuidHigh = new BigInteger(uuidHighStr, 16);
                            // minor and major arrive as strings and are read in base 10.
                            minor = Integer.parseInt(response.body().data.minor, 10);
                            major = Integer.parseInt(response.body().data.major, 10);
                        }
                    }
                    // The Bluetooth search starts only after the fob's values are filled, so a
                    // match can write them straight away.
                    setBleScanning(true);
                } else {
                    hideModal();
                    new AlertDialog.Builder(QRCodeScannerActivity.this)
                            .setMessage("Unable to find Keyfob. Please reach out to ACMELOCK support to assign keyfob")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    readyToScan = true;
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        });

    }

    void assignKeyfob(String keyfobMacAddress, String lockMacAddress) {
        // Runs alongside writeKeyfobSettings. A successful reply does nothing here, while a
        // rejected or failed call closes the "Saving" modal and shows a dialog whose OK re-arms
        // the scanner.
        LinkaMerchantAPIServiceImpl.keyfob_assign(keyfobMacAddress, lockMacAddress, new Callback<LinkaAPIServiceResponse>() {
            @Override public void onResponse(Call<LinkaAPIServiceResponse> call, Response<LinkaAPIServiceResponse> response) {
              boolean ok = LinkaMerchantAPIServiceImpl.check(response, false, LinkaAPIServiceConfig.getApplicationContext());
              if (!ok) {
                hideModal();
                new AlertDialog.Builder(QRCodeScannerActivity.this)
                    .setMessage("Unable to assign keyfob. ")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) { readyToScan = true; }
                    })
                    .setCancelable(false)
                    .show();
              }
            }
            @Override public void onFailure(Call<LinkaAPIServiceResponse> call, Throwable t) {
              hideModal();
              new AlertDialog.Builder(QRCodeScannerActivity.this)
                  .setMessage("Unable to assign Smart fob. ")
                  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { readyToScan = true; }
                  })
                  .setCancelable(false)
                  .show();
            }
          });
    }
}
