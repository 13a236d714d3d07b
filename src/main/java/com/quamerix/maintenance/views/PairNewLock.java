/*
 * Scans for nearby BLE locks, lists the ones not yet stored as a bicycle, and pairs the one the
 * user picks. onCreate binds views and asks for location permission and Bluetooth, and onResume
 * builds the list adapter with its tap handler. The scan callback fills scannedDevices and
 * linkaList on the UI thread, and refreshDeviceList copies linkaList into the adapter. A tap stops
 * scanning and offers "Add Lock": a four-digit number checked locally and on the server, or, when
 * AppDelegate.getIsApi is true, no number. pairLock then arms a 40-second timeout and reacts to
 * progress, success and error callbacks.
 */
package com.quamerix.maintenance.views;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.stetho.Stetho;
import com.quamerix.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;
import com.quamerix.linkaapikit.module.helpers.BLEHelpers;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.linkaapikit.module.model.Linka;
import com.quamerix.linkaapikit.module.widget.LockController;
import com.quamerix.maintenance.AppDelegate;
import com.quamerix.maintenance.MainActivity;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.objects.Bicycle;
import com.quamerix.maintenance.objects.DataObjectsStorage;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PairNewLock extends AppCompatActivity {



    String tag = "PairNewLock";
    /**
     * The one progress dialog shared by showModal, hideModal, both success callbacks and
     * onDestroy; it is null until the first showModal.
     */
    ProgressDialog progressDialog;
    @BindView(R.id.label_bikeshare_name)
    TextView labelBikeshareName;
    @BindView(R.id.label_access_token)
    TextView labelAccessToken;
    @BindView(R.id.label_status)
    TextView labelStatus;

    @BindView(R.id.scan)
    Button scan;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    /**
     * Set in onCreate from BLEHelpers.checkBLESupportForAdapter; while null, setScanning returns
     * at once, so no LE scan is ever started or stopped.
     */
    BluetoothAdapter bluetoothAdapter;
    Handler scanHandler = new Handler();
    /**
     * setScanning removes this task and posts it again 30 seconds ahead on each start, and removes
     * it on each stop.
     */
    Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {

        }
    };
    /**
     * Created anew in each onResume; before that it is null, and both the scan callback and
     * refreshDeviceList return early in that case.
     */
    BluetoothLEDeviceListAdapter deviceListAdapter;

    /**
     * Stops the LE scan so the callback no longer posts list updates once this activity is gone,
     * and drops a pending pairing timeout and the progress dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setScanning(false);
        pairingHandler.removeCallbacks(pairingTimeoutTask);
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Searched linearly by getBikeshareName and saveBikeshareAccessToken.
     */
    List<Bikeshares>bikeshares = new ArrayList<>();
    /**
     * Built with the looper of the thread that constructs the activity, so pairingTimeoutTask runs
     * on the UI thread and may touch views.
     */
    Handler pairingHandler = new Handler();
    /**
     * Posted with a 40-second delay by pairLock; the pairing callback, or leaving the screen,
     * removes it, so the failure dialog appears only when no result arrives within that time.
     */
    Runnable pairingTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Clears progress text such as "Pairing up lock" before the failure dialog shows.
            labelStatus.setText("");
            AlertDialog.Builder builder = new AlertDialog.Builder(PairNewLock.this);
            builder.setMessage("Pairing Failed...\nDid lock go to sleep?\nPlease Try Again").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Hides the "Pairing Up..." dialog that showModal opened before pairing began.
                    hideModal();
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    @OnClick(R.id.scan)
    void onScan(){
        labelStatus.setText("SCANNING...");
        // Starting a scan also empties both lists, so results from an earlier scan disappear from
        // the screen.
        setScanning(true);
    }


    /**
     * Set on every row tap; successCallback reads its address and stores it as the new bicycle's
     * serial number.
     */
    BluetoothLEDevice selectedDevice;
    /**
     * Assigned only after a valid entered number passes the local check; on the getIsApi path it
     * keeps its last value, 0 at first, and successCallback stores that value.
     */
    int lockNumber;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0] decides the branch; in the request order of
        // requestLocationPermission that is the coarse location permission.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                // An empty result array, as when the request is interrupted, counts as a denial
                // and shows the warning dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("AppSplashActivity", "coarse location permission granted");
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality Limited");
                    builder.setMessage("Not granting location permission will render the app not able to scan for any lock.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }

                    });
                    builder.show();
                }
                return;
        }
    }
    /**
     * Request code passed by requestLocationPermission and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    void requestLocationPermission() {
        // Runtime permissions exist only from API 23; on older versions they are granted at
        // install, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only fine location is checked here, but coarse and fine are requested together under
            // one request code.
            if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When not logged in, this starts the sign-in screen, but the rest of onResume still runs
        // and the adapter is built anyway.
        ensureLoggedIn();
        // Each resume gets a fresh, empty adapter, and the list stays blank until the next
        // refreshDeviceList or scan result.
        deviceListAdapter = new BluetoothLEDeviceListAdapter(this);
        deviceListAdapter.setOnClickDeviceItemListener(new BluetoothLEDeviceListAdapter.OnClickDeviceItemListener() {
            @Override
            public void onClickDeviceItem(final Linka linka, final int position) {
                LogHelper.e("devices ", scannedDevices.size() + " linka list " + linkaList.size());
                // The row position indexes scannedDevices while the rows display linkaList, so the
                // tap relies on BLEHelpers.upsertBluetoothLEDeviceList keeping both lists at
                // matching indexes.
                final BluetoothLEDevice targetDevice = scannedDevices.get(position);
                LogHelper.e("Selected lock ", targetDevice.getAddress());
                PairNewLock.this.selectedDevice = targetDevice;
                // Without an access token, only an error dialog shows; the device stays selected
                // and scanning goes on.
                if (!LinkaMerchantAPIServiceImpl.hasAccessToken()) {
                    new AlertDialog.Builder(PairNewLock.this)
                            .setTitle("Error")
                            .setCancelable(false)
                            .setMessage("Please obtain Access Key first")
                            .setNegativeButton("OK", null)
                            .show();
                } else {
                    // Scanning stops and both lists are emptied before the action dialog, so
                    // choosing "Cancel" leaves an empty list until the user scans again.
                    setScanning(false);
                    linkaList.clear();
                    scannedDevices.clear();
                    refreshDeviceList();

                    AlertDialog.Builder builder = new AlertDialog.Builder(PairNewLock.this);
                    builder.setTitle("Select Action");
                    builder.setItems(new CharSequence[]
                                    {"Add Lock", "Cancel"},
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The 'which' argument contains the index position
                                    // of the selected item
                                    switch (which) {
                                        case 0:
                                            // In the number path the user must enter a lock
                                            // number. In the getIsApi path, pairLock gets an empty
                                            // bikeid and lockNumber is left unchanged.
                                            if(!AppDelegate.getIsApi()) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(PairNewLock.this);
                                                builder.setTitle("Enter Lock Number");
                                                builder.setMessage("Enter a unique 4 digit lock number. This number will be used to connect to ACME device and can be changed later.");
                                                final EditText text = new EditText(PairNewLock.this);
                                                text.setInputType(InputType.TYPE_CLASS_NUMBER);
                                                builder.setView(text);
                                                builder.setCancelable(false);
                                                builder.setPositiveButton("OK",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                String enteredNumber = text.getText().toString();
                                                                // A non-numeric or empty entry leaves bikeId at 0,
                                                                // which fails the range check. For example, "0123"
                                                                // parses to 123 and is rejected, while "1234" is
                                                                // accepted.
                                                                int bikeId = 0;
                                                                try {
                                                                    bikeId = Integer.parseInt(enteredNumber);
                                                                } catch (Exception e) {
                                                                }
                                                                if (bikeId >= 1000 && bikeId <= 9999) {
                                                                    // A number already stored locally is refused here; a
                                                                    // number not found locally goes on to the server
                                                                    // check in verifyLockNumber.
                                                                    if (DataObjectsStorage.getMacFromBikeId(bikeId) == null) {
                                                                        LogHelper.e("Pairing up ", targetDevice.getAddress());
                                                                        LogHelper.e("Pairing up ", enteredNumber);
                                                                        showModal("Pairing Up...");
                                                                        verifyLockNumber(targetDevice, enteredNumber);
                                                                        // This is the value successCallback later writes as
                                                                        // the bicycle's lock_number.
                                                                        lockNumber = bikeId;
                                                                    } else {
                                                                        if(DataObjectsStorage.getMacFromBikeId(bikeId) == null) {
                                                                            return;
                                                                        }
                                                                        Toast.makeText(PairNewLock.this, "This Number is Already taken", Toast.LENGTH_LONG).show();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(PairNewLock.this, "Enter 4 digit", Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        });
                                                builder.show();
                                            }else{
                                                LogHelper.e("Pairing up ", targetDevice.getAddress());
                                                LogHelper.e("Pairing up ",     "");
                                                showModal("Pairing Up...");
                                                // On this path neither the local nor the server
                                                // number check runs.
                                                pairLock(targetDevice,"");
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                    builder.create().show();
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(deviceListAdapter);
    }

    List<BluetoothLEDevice> scannedDevices = new ArrayList<>();
    List<Linka> linkaList = new ArrayList<>();

    /**
     * LE scan results may arrive off the main thread, so each one is handled through
     * runOnUiThread, where the tap handler and refreshDeviceList also touch the two lists.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            PairNewLock.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (deviceListAdapter==null){
                        return;
                    }
                    Linka lock = null;
                    // Addresses already stored as a bicycle are not added. Other results are
                    // merged into both lists by BLEHelpers, and a non-null return triggers a
                    // redraw.
                    if(DataObjectsStorage.getBicycle(device.getAddress()) == null) {
                        lock = BLEHelpers.upsertBluetoothLEDeviceList(scannedDevices,linkaList,device,rssi,scanRecord);
                    }
                    if (lock != null) {
                        refreshDeviceList();
                    }
                }
            });
        }
    };
    /**
     * runOnUiThread runs at once when already on the UI thread and posts otherwise. setList copies
     * linkaList into the adapter's own list, so later changes to linkaList appear only after the
     * next refresh.
     */
    void refreshDeviceList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceListAdapter==null){
                    return;
                }
                deviceListAdapter.setList(linkaList);
                deviceListAdapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Starting re-arms the 30-second task, starts the LE scan and then empties both lists.
     * Stopping removes the task and stops the scan. Both paths end with a list refresh.
     */
    void setScanning(boolean is_scanning) {
        if (bluetoothAdapter==null) {
            return;
        }

        if(is_scanning){
            if(scanHandler != null) {
                scanHandler.removeCallbacks(scanTimeoutTask);
            }
            scanHandler.postDelayed(scanTimeoutTask,30000);
            bluetoothAdapter.startLeScan(leScanCallback);
            // Called here from the UI thread, so results already posted through runOnUiThread run
            // after this clear and land in the emptied lists.
            linkaList.clear();
            scannedDevices.clear();
        }
        else{
            if(scanHandler != null) {
                scanHandler.removeCallbacks(scanTimeoutTask);
            }
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        refreshDeviceList();
    }

    /**
     * Each call dismisses the dialog before it, then creates a new one and replaces the reference,
     * so hideModal acts on the one shown.
     */
    public void showModal(String message){
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
    /**
     * Requires an earlier showModal, since progressDialog starts as null. hide keeps the dialog
     * object, so a later showModal or onDestroy can still dismiss it.
     */
    public void hideModal(){
        progressDialog.hide();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logLevel = LogHelper.LogLevel.DEBUG;
        Stetho.initializeWithDefaults(this);
        setContentView(R.layout.activity_pair_new_lock);
        // Must run before the @BindView labels are used just below.
        ButterKnife.bind(this);
        addToolbarView();
        labelBikeshareName.setText("Selected Bikeshare: ");
        labelAccessToken.setText("Access Token: " + LinkaMerchantAPIServiceImpl.getAccessToken());
        labelStatus.setText("");
        // The permission request runs asynchronously, so the two informational dialogs below may
        // show while it is still pending; neither one stops the rest of onCreate.
        requestLocationPermission();
        if(!MainActivity.isLocationEnabled(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Location Services Required")
                    .setMessage("Please turn on Location")
                    .setPositiveButton("OK", null)
                    .show();
        }
        if(!MainActivity.checkLocationPermissions(this)){
            new AlertDialog.Builder(this)
                    .setTitle("Location Permissions Required")
                    .setMessage("Please grant location permissions")
                    .setPositiveButton("OK", null)
                    .show();
        }
        bluetoothAdapter = BLEHelpers.checkBLESupportForAdapter(this);
        // When the helper returns null, Bluetooth is not offered, and setScanning does nothing for
        // the rest of this screen's life.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
        refreshDeviceList();
    }

    /**
     * Asks the server for a lock with this number. A response accepted by check means the number
     * is taken, so pairing is refused. Any other response leads on to pairLock. A network failure
     * hides the dialog and shows "Network Error".
     */
    void verifyLockNumber(final BluetoothLEDevice scannedLock,final String bikeid){
        LinkaMerchantAPIServiceImpl.fetch_lock_by_number(bikeid, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                labelStatus.setText("Network Error");
                hideModal();
                Toast.makeText(PairNewLock.this,"Network error",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                boolean success = LinkaMerchantAPIServiceImpl.check(response, false, null);
                if (success) {
                    PairNewLock.this.hideModal();
                    LogHelper.e(tag, "Lock number already exists!");
                    Toast.makeText(PairNewLock.this,"Number is already taken",Toast.LENGTH_LONG).show();
                } else {
                    LogHelper.e(tag, "Lock number doesn't exist, can pair up!");
                    pairLock(scannedLock,bikeid);
                }
            }
        });
    }

    /**
     * scannedLock.getName() must be non-null, since equals is called on it for each of the names
     * below.
     */
    void pairLock(final BluetoothLEDevice scannedLock,final String bikeid){

        boolean leo = false;
        if ( scannedLock.getName().equals("LINKA LEO")){
            leo = true;
        }
        if ( scannedLock.getName().equals("LK-LEO2")){
            leo = true;
        }
        if ( scannedLock.getName().equals("RPB-FAT")){
            leo = true;
        }
        if ( scannedLock.getName().equals("RPB-STD")){
            leo = true;
        }
        if ( scannedLock.getName().equals("LK-TRAIL")){
            leo = true;
        }
        // Armed before the pairing request starts. It is removed in callback(Linka, ...) in the
        // error branch and in the success branch when labelStatus is non-null, and also in
        // onDestroy.
        pairingHandler.postDelayed( pairingTimeoutTask,40000);
        final LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks callbacks = new LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks() {

            @Override
            public void progressCallback(boolean isPaired, int progress) {
                // Progress 0 and 1 are the only steps shown; any other value, or a null
                // labelStatus, leaves the label unchanged.
                if (progress == 0 ){
                    if(labelStatus != null) {
                        labelStatus.setText("Registering access keys");
                    }else{
                        return;
                    }
                }else if( progress == 1 ) {
                    if(labelStatus != null) {
                        labelStatus.setText("Pairing up lock");
                    }else{
                        return;
                    }
                }else{
                    return;
                }
            }

            @Override
            public void successCallback(LockController lockController) {
                // Saves a new Bicycle with the number from the dialog and the selected device's
                // address as lock_serial_no. It then disconnects and deinitializes the controller
                // before confirming.
                progressDialog.dismiss();
                Bicycle bicycle = new Bicycle();
                bicycle.lock_number = PairNewLock.this.lockNumber;
                bicycle.lock_serial_no = PairNewLock.this.selectedDevice.getAddress();
                bicycle.rental_bitmask = 0;
                DataObjectsStorage.addBicycle(bicycle);
                lockController.doDisconnectDevice();
                lockController.deinitialize();
                AlertDialog.Builder builder = new AlertDialog.Builder(PairNewLock.this);
                builder.setMessage("Lock Paired").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        hideModal();
                        dialog.cancel();
                        // After "OK" the list is emptied, so the user scans again to see more
                        // locks.
                        linkaList.clear();
                        scannedDevices.clear();
                        refreshDeviceList();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }

            @Override
            public void callback(boolean does_advertise, boolean is_paired, int error) {

            }

            @Override
            public void callback(Linka linka, boolean doesAdvertise, boolean isPaired, int error) {
                // Not advertising while reported paired is treated as failure, and the error code
                // picks the message. 516 means another merchant account, 601 and 604 a consumer
                // account, and ERROR_CONNECT a failed connection. Any other code is shown as a raw
                // number.
                if( !doesAdvertise && isPaired ) {
                    pairingHandler.removeCallbacks(pairingTimeoutTask);
                    AlertDialog.Builder builder;
                    String message;
                    if (error == 516) {
                        builder = new AlertDialog.Builder(PairNewLock.this).setTitle("Unable to Add Lock");
                        message = "ACME is already paired to another merchant account. Please contact your ACME fleets representative to transfer this lock. \n\nLock ID: " + scannedLock.getAddress();
                    } else if (error == 601 || error == 604) {
                        builder = new AlertDialog.Builder(PairNewLock.this).setTitle("Unable to Add Lock");
                        message = "ACME is already paired to a consumer account. Please contact your ACME fleets representative to transfer this lock. \n\nLock ID: " + scannedLock.getAddress();
                    } else if (error == LinkaMerchantAPIServiceImpl.ERROR_CONNECT) {
                        builder = new AlertDialog.Builder(PairNewLock.this).setTitle("");
                        message = "Unable to connect to lock. Please try again";
                    } else {
                        builder = new AlertDialog.Builder(PairNewLock.this).setTitle("Error");
                        message = "" + error;
                    }
                    builder.setMessage(message).setNegativeButton("OK", null).show();
                    // The modal is hidden only when labelStatus is non-null.
                    if (labelStatus != null) {
                        labelStatus.setText("Error: " + error);
                        PairNewLock.this.hideModal();
                    }
                    return;
                }
                // Every other combination of advertising and paired flags counts as success.
                if (labelStatus != null) {
                    labelStatus.setText("Successfully paired up the lock");
                    PairNewLock.this.hideModal();
                    pairingHandler.removeCallbacks(pairingTimeoutTask);
                }
            }
        };

        LinkaMerchantAPIServiceImpl.tryPreparePairingUp(PairNewLock.this, scannedLock, callbacks, bikeid);
    }

    /**
     * Connects to a lock by id through the V2 call. On success, the controller is placed in
     * AppDelegate.currentLockController before CommunicationActivity starts. Here an error is
     * either "not advertising" or "paired", unlike pairLock, which needs both.
     */
    public void doPairup(String lockId) {
        LinkaMerchantAPIServiceImpl.tryPreparePairingUpV2(lockId, new LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks() {

            @Override
            public void callback(Linka linka, boolean doesAdvertise, boolean isPaired, int error) {
                if( !doesAdvertise || isPaired ) {
                    PairNewLock.this.hideModal();
                    LogHelper.e("LockConnectionService", "Connection Callback Error");
                }
            }

            @Override
            public void callback(boolean does_advertise, boolean is_paired, int error) {
                if( !does_advertise || is_paired ) {
                    PairNewLock.this.hideModal();
                    LogHelper.e("LockConnectionService", "Connection Callback Error");
                }
            }

            @Override
            public void progressCallback(boolean isPaired, int progress) {

            }

            @Override
            public void successCallback(LockController lockController) {
                // Like hideModal, this needs an earlier showModal, since progressDialog is
                // dereferenced.
                progressDialog.dismiss();
                AppDelegate.currentLockController = lockController;
                Intent intent = new Intent(PairNewLock.this, CommunicationActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns the name of the first entry that has a name and whose token equals access_token;
     * returns null when no entry matches or the list is empty.
     */
    public String getBikeshareName(String access_token) {
        for (int i = 0; i < bikeshares.size(); i++) {
            if (bikeshares.get(i).name != null &&
                    bikeshares.get(i).access_token != null &&
                    bikeshares.get(i).access_token.equals(access_token)) {
                Log.e("Main Activity", "Got bikeshare: " + bikeshares.get(i).name);
                return bikeshares.get(i).name;
            }
        }
        return null;
    }

    /**
     * The first entry with a matching name wins: both labels are updated and its token is saved,
     * even a null token. With no match, it returns null and changes neither labels nor the stored
     * token.
     */
    public String saveBikeshareAccessToken(String bikeshare_name) {
        for (int i = 0; i < bikeshares.size(); i++) {
            if (bikeshares.get(i).name != null && bikeshares.get(i).name.equals(bikeshare_name)) {
                Log.e("Main Activity", "Got access token for bikeshare: " + bikeshares.get(i).name);
                String access_token = bikeshares.get(i).access_token;
                labelBikeshareName.setText("Selected Bikeshare: " + bikeshare_name);
                labelAccessToken.setText("Access Token: " + access_token);
                LinkaMerchantAPIServiceImpl.saveAccessToken(access_token);
                return access_token;
            }
        }
        return null;
    }

    class Bikeshares {
        public String id;
        public String name;
        public String access_token;
    }

    /**
     * Keeps its own copy of the entries from setList and one click listener, which
     * onBindViewHolder hands to each row as it is bound.
     */
    public static class BluetoothLEDeviceListAdapter extends RecyclerView.Adapter<BluetoothLEDeviceListAdapter.ViewHolder> {

        public Context context;
        public List<Linka> mItems = new ArrayList<>();
        public OnClickDeviceItemListener onClickDeviceItemListener;

        public BluetoothLEDeviceListAdapter(Context context) {
            this.context = context;
            mItems = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_ble_device_simple, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Linka linka = mItems.get(position);
            holder.clickBlocked = false;
            // A row shows the name and MAC address on two lines; a null or empty name shows
            // "Unknown device" without the address.
            String deviceName = linka.getName();
            String address = linka.getMACAddress();

            if (deviceName != null && deviceName.length() > 0) {
                holder.deviceName.setText(deviceName + "\n" + address);
            } else {
                holder.deviceName.setText("Unknown device");
            }

            holder.linka = linka;
            // The position stored at bind time is passed unchanged to the listener on click.
            holder.position = position;
            holder.listener = onClickDeviceItemListener;
        }

        /**
         * Copies each entry, so the adapter's list is separate from the caller's list object, but
         * the entries themselves are shared.
         */
        public void setList(List<Linka> items) {
            mItems.clear();
            for (Linka d : items) {
                mItems.add(d);
            }
        }



        /**
         * Its views are bound by the generated ViewBinding class, and it carries the entry,
         * position and listener from the last bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            boolean clickBlocked = false;
            @BindView(R.id.device_name)
            TextView deviceName;
            @BindView(R.id.layout)
            View layout;

            Linka linka;
            int position;
            OnClickDeviceItemListener listener;

            @OnClick(R.id.layout)
            void onClickItemCell() {

                // Clicks do nothing until a bind has supplied a listener, or while clickBlocked is
                // true.
                if (listener == null || clickBlocked) {
                    return;
                }
                listener.onClickDeviceItem(linka, position);
            }

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }

        public void setOnClickDeviceItemListener(OnClickDeviceItemListener listener) {
            // Rows pick up this listener at their next onBindViewHolder.
            this.onClickDeviceItemListener = listener;
        }
        public interface OnClickDeviceItemListener {
            public void onClickDeviceItem(Linka bluetoothLEDevice, int position);
        }
    }

    /**
     * The title goes into the separate toolbar_title view while the toolbar's own title is
     * emptied; the back icon finishes the activity.
     */
    public void addToolbarView() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);

        toolbarTitle.setText("Add Locks");
        toolbar.setTitle("");

        toolbar.setNavigationIcon(R.drawable.back_white);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Starts the sign-in screen and returns false when not logged in; returns true otherwise.
     */
    private boolean ensureLoggedIn() {
        if ( !LinkaMerchantAPIServiceImpl.isLoggedIn() ) {
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            return false;
        }
        return true;
    }
}
