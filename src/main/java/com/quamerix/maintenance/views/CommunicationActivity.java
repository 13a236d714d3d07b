/*
 * Runs a maintenance session with one bike lock. onCreate takes the shared lock controller and
 * either scans over Bluetooth LE or connects directly. It registers connection and communication
 * callbacks that store incoming status, info, context and setting packets in fields, and
 * refreshStatus, setBikeStatus and updateBatteryView turn those fields into the visible rows.
 * Server calls handle rental, service state, airplane (deploy) state, recovery mode, the serial
 * lookup and remote cellular commands. Timers shape the session: a 20 s scan timeout, a 10 s
 * connect timeout ended by the first status packet, a 5 s watchdog that closes the screen once a
 * settled lock stops sending status, a 30 s server poll for isLeoLock() locks, and a 5 s delayed
 * disconnect after the app is paused. Setting replies fill a cache of tracking values that
 * openTrackingSettings and openCellTest hand to other screens, guarded by counters that also time
 * out the loading spinner.
 */
package com.quamerix.maintenance.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.common.LockState;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.flags.StateFlagsHelper;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceManager;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;
import com.quamerix.linkaapikit.module.helpers.BLEHelpers;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.linkaapikit.module.model.LinkaMerchantActivity;
import com.quamerix.linkaapikit.module.widget.LockController;
import com.quamerix.maintenance.AppDelegate;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.dfu.DfuManager;
import com.quamerix.maintenance.dfu.DfuManagerPageFragment;
import com.quamerix.maintenance.helpers.AppLocationService;
import com.quamerix.maintenance.helpers.Helpers;
import com.quamerix.maintenance.objects.Bicycle;
import com.quamerix.maintenance.objects.DataObjectsStorage;
import com.quamerix.maintenance.objects.MaintenanceIssue;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Only the most recently created instance is published through currentActivity, so
 * getCurrentLockController reaches whichever screen ran onCreate last. All the callbacks
 * registered below write into the fields of that instance.
 */
public class CommunicationActivity extends AppCompatActivity
{
    static String logTag = "Communication Activity";
    LockController lockController;
    int retryCount;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Set only by setMaintenanceStatus. It is AVAILABLE when no maintenance is required, or
     * MAINTENANCE or IN_PROGRESS from the first unresolved issue of this lock. It stays null if
     * that issue has another status, and setBikeStatus then leaves the maintenance text as it was.
     */
    DataObjectsStorage.BikeStatus bikeStatus;


    /**
     * The one modal spinner of this screen. showModal replaces it and hideModal dismisses it, so a
     * second spinner never stacks on top of the first.
     */
    ProgressDialog progressDialog;

    /**
     * Becomes true in onFinishedWritingSettings and false on a lost connection. onSettled tints
     * the sync icon with the transparent colour only while it is false, so a reconnect shows the
     * pending state again until the lock confirms the writes.
     */
    boolean settingsFinished = false;

    /**
     * Set by onSettled. Before that, the watchdog reschedules itself without checking for status.
     * onResume finishes the screen only when this is true and the lock is no longer connected.
     */
    boolean isSettled = false;
    /**
     * Copied from the lock's tamper flag on each updateBatteryView. While it is true, the panic
     * button stops the siren instead of starting it.
     */
    boolean tamperAlert = false;

    /**
     * Created during construction on the thread that builds the activity. fetchLockTask posted
     * here therefore runs on that same looper.
     */
    Handler fetchHandler = new Handler();
    /**
     * Raised by every status packet and lowered by each watchdog tick, so it records whether at
     * least one packet arrived in the last 5 s window.
     */
    boolean statusReceived = false;

    Handler watchdogHandler = new Handler();
    /**
     * Checks once every 5 s. Example: the lock settles at 0 s and a status packet arrives at 3 s,
     * so the 5 s tick clears the flag and reschedules. If no packet comes before the 10 s tick,
     * that tick disconnects the lock, shows a toast and closes the screen.
     */
    Runnable watchdogRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if( !statusReceived && isSettled )
            {
                lockController.doDisconnectDevice();

                Toast.makeText( CommunicationActivity.this, "Disconnected", Toast.LENGTH_LONG ).show();
                finish();
            }
            else
            {
                statusReceived = false;
                // Removing before posting keeps a single pending watchdog, even when onResume has
                // already posted one.
                watchdogHandler.removeCallbacks( watchdogRunnable );
                watchdogHandler.postDelayed( watchdogRunnable, 5000 );
            }
        }
    };

    Handler exitHandler = new Handler();
    /**
     * Posted 5 s after the app reports APP_ON_PAUSE and cancelled by APP_ON_RESUME. A short trip
     * away keeps the connection, while a longer one drops the lock and closes this screen.
     */
    Runnable exitRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            lockController.doDisconnectDevice();
            finish();
        }
    };

    /**
     * Stored bike record for this lock's MAC, looked up in onCreate. The rental and maintenance
     * rows and the server calls that take a serial or lock number read it.
     */
    Bicycle bicycle;

    /**
     * Taken from the lock on connect and cleared on a lost connection. refreshStatus only uses it
     * for the connection line of its status text.
     */
    boolean isConnected;
    int rssi;
    /**
     * Latest packets from the lock, each null until its first arrival. refreshStatus draws the
     * status rows only when all three are present.
     */
    LockContextPacket lockContextPacket;
    LockStatusPacket lockStatusPacket;
    LockInfoPacket lockInfoPacket;
    /**
     * Last position delivered by the location service callback registered in onCreate.
     */
    Location lastLocation;

    /**
     * -1 means not yet read from the lock. openCellTest needs both this and batteryGps to differ
     * from -1, and resets both to -1 after launching.
     */
    int modemType = -1;
    /**
     * True when setting 0x46 is reported with the value 3. It is passed to the tracking settings
     * screen as the cell_locate extra.
     */
    boolean cellLocateEnabled;
    boolean cellTestAuto = false;

    /**
     * deviceFound keeps repeated advertisements of the same lock from starting a second connect
     * during one scan. scanSawDevice records whether any advertisement came in at all, and decides
     * which dialog the scan timeout shows. swipeActive is true while the slider is being touched,
     * and keeps updateBatteryView from showing the battery image.
     */
    boolean deviceFound = false;
    boolean scanSawDevice = false;
    boolean swipeActive = false;


    /**
     * Tracking and sleep values cached from setting packets, each -1 until the lock reports it.
     * openTrackingSettings passes them unchanged as intent extras, so a value still at -1 reaches
     * that screen as -1.
     */
    int lockedInterval = -1;
    int unlockedInterval = -1;

    int batteryGps = -1;
    int fullGps = -1;
    int stateChange = -1;
    int periodTheft = -1;
    int pingTheft = -1;

    int lockedSleep = -1;
    int unlockedSleep = -1;

    int periodAStart = -1;
    int periodAInterval = -1;

    int periodBStart = -1;
    int periodBInterval = -1;

    /**
     * Colon-separated fob address from keyfobMacFromInt. Empty means no fob is assigned, which
     * sends onKeyfob straight to the QR scanner.
     */
    String keyfobMac = "";

    /**
     * Becomes true the first time the lock answers the keyfob MAC setting. Until then, onKeyfob
     * only asks for a firmware update.
     */
    boolean keyfobFirmware = false;

    /**
     * scanHandler carries the 20 s scan timeout and connectHandler the 10 s connect timeout. Each
     * timeout is cancelled when the step it guards succeeds.
     */
    Handler scanHandler = new Handler();
	Handler connectHandler = new Handler();
    /**
     * True from doConnectDevice until the first status packet or the connect timeout. The first
     * status packet seen while it is set hides the spinner and cancels the timeout.
     */
    boolean connecting = false;

    static CommunicationActivity currentActivity;
    public final static int BOOTLOADER_LATEST_VERSION = 4;
    public static final String LEO_LATEST_FW_VERSION = "1.1.21";

    /**
     * Returns null before any instance has run onCreate. Otherwise it returns the controller of
     * the last created instance, which is itself null if that onCreate found no shared controller.
     */
    public static LockController getCurrentLockController()
    {
        if( currentActivity == null )
            return null;

        return currentActivity.lockController;
    }


    /**
     * A non-empty version from the server wins. A null or empty one falls back to
     * LEO_LATEST_FW_VERSION, so with no server value the result is "1.1.21".
     */
    public static String getLatestFirmwareVersion()
    {
        String ret = LinkaMerchantAPIServiceImpl.getFwVersion();

        if( ret == null || ret.isEmpty() )
            ret = LEO_LATEST_FW_VERSION;

        return ret;
    }

    /**
     * Builds the intent that opens this screen. The lock comes from the shared controller in
     * AppDelegate, not from any intent extra.
     */
    public static Intent newInstance( Context appCtx )
    {
        Intent intent = new Intent( appCtx, CommunicationActivity.class );
        return intent;
    }

    /**
     * These colour setters only forward to the same-named Helpers methods, so other screens can
     * style controls through this class.
     */
    public static void setGreyColor( Button bt )
    {
		Helpers.setGreyColor( bt );
    }

    public static void setRedColor( Button bt )
    {
		Helpers.setRedColor( bt );
    }

    public static void setBlueColor( Button bt )
    {
		Helpers.setBlueColor( bt );
    }


    public static void setGreyColor( TextView tv )
    {
		Helpers.setGreyColor( tv);
    }

    public static void setRedColor( TextView tv )
    {
		Helpers.setRedColor( tv );
    }

    public static void setBlueColor( TextView tv )
    {
		Helpers.setBlueColor( tv );
    }

    public static void setGreyColor( LinearLayout ll )
    {
		Helpers.setGreyColor( ll );
    }

    public static void setBlueColor( LinearLayout ll )
    {
		Helpers.setBlueColor( ll );
    }

    /**
     * Views bound by ButterKnife.bind in onCreate. They are null before that call, so nothing that
     * touches them may run earlier.
     */
    @BindView(R.id.firmware_version)
    TextView fwVersion;

    @BindView(R.id.maintenance_state)
    TextView maintenanceState;

    @BindView(R.id.last_ping)
    TextView lastPing;

    @BindView(R.id.warning_text)
    TextView warningText;

    @BindView(R.id.warning_title)
    TextView warningTitle;

    @BindView(R.id.battery_image)
    ImageView batteryImage;

    @BindView(R.id.voltage)
    TextView bikeVoltage;

    @BindView(R.id.cell_state)
    TextView cellState;


    @BindView(R.id.battery_percent)
    TextView batteryPercent;

    @BindView(R.id.title_firmware)
    TextView titleFirmware;

    @BindView(R.id.rental_state)
    TextView rentalState;

    @BindView(R.id.t2_img)
    GifImageView t2Img;

    @BindView(R.id.t3_img)
    ImageView t3Img;
    @BindView(R.id.t4_img)
    ImageView t4Img;

    @BindView(R.id.panic_button)
    ImageView panicButton;

    @BindView(R.id.icon_rental)
    ImageView endRental;

    @BindView(R.id.icon_firmware)
    ImageView fwUpgrade;

    @BindView(R.id.settings_written)
    ImageView settingsWritten;

    @BindView(R.id.icon_recovery)
    ImageView iconRecovery;

    @BindView(R.id.icon_bike_voltage)
    ImageView iconVoltage;

    @BindView(R.id.deploy_button)
    LinearLayout deployButton;

    @BindView(R.id.slide_to_lock)
    SwipeButton swipeButton;

    @BindView(R.id.swipe_text)
    TextView swipeText;
    
    /**
     * Created each time showCellControls opens its dialog, and null before that. Server callbacks
     * enable or grey the three action buttons. commandId holds the id of the last accepted remote
     * command, which pollRemoteCommand follows.
     */
    Button actionButton1;
    Button actionButton2;
    Button actionButton3;
    TextView commandStatusText;
    String commandId;


    @BindView(R.id.row_keyfob)
    LinearLayout rowKeyfob;

    @BindView(R.id.leo_cell_view)
    LinearLayout leoCellView;

    @BindView(R.id.page_1_view)
    LinearLayout page1View;

    @BindView(R.id.row_rental_state)
    LinearLayout rowRental;

    @BindView(R.id.row_recovery)
    LinearLayout rowRecovery;

    @BindView(R.id.row_firmware)
    LinearLayout rowFirmware;

    @BindView(R.id.settings_view)
    LinearLayout settingsView;

    @BindView(R.id.row_cell_test)
    LinearLayout testCell;

    @BindView(R.id.text_model)
    TextView textModel;

    @BindView(R.id.text_serial)
    TextView textSerial;

    @BindView(R.id.text_keyfob)
    TextView textKeyfob;

    @BindView(R.id.text_mac)
    TextView textMac;

    @BindView(R.id.text_recovery)
    TextView textRecovery;

    /**
     * The cell state last drawn on the status image, null at first. Comparing against it means the
     * image and its tint change only when the state changes, not on every context packet.
     */
    LockContextPacket.CellState lastCellState;

    @BindView( R.id.linka_go_view )
    LinearLayout quameRixView;

    @BindView(R.id.row_maintenance)
    LinearLayout maintenance;

    /**
     * Zero means no settings request is pending. openCellTest sets cellSettingsCounter to 1 and
     * each status packet advances it, so the fourth status packet without the awaited setting (1→5
     * > 4) drops the spinner and the request. trackingSettingsCounter gives up once it passes 7.
     */
    int cellSettingsCounter = 0;
    /**
     * For example, a tracking request sets this to 1, and the seventh status packet without the
     * theft period raises it to 8. That hides the spinner and drops the request.
     */
    int trackingSettingsCounter = 0;

    /**
     * Runs fetchLock on fetchHandler. fetchLock posts this task again, which keeps a 30 s poll
     * going until onPause removes it.
     */
    Runnable fetchLockTask = new Runnable()
    {
        @Override
        public void run()
        {
            fetchLock();
        }
    };

    /**
     * Filled from the server serial lookup in loadSerialNumber. updateModelText appends
     * modemTypeName to the model and shows serialNumber.
     */
    String modemTypeName = "";
    boolean isModemTypeValid;
    String serialNumber = "";


    /**
     * The completion branch picks the command from the lock's current isUnlocked flag, not from
     * the argument passed in: an unlocked lock is locked, and anything else is unlocked. Touch and
     * swipe start hide the message and set swipeActive. Completion and click cancel restore both.
     */
    void setupSwipeButton()
    {
        swipeButton.setSwipeCompleteListener( new SwipeButton.OnSwipeCompleteListener()
        {
            @Override
            public void onSwipeComplete(boolean locked)
            {
                if( lockController.getLinka().isUnlocked )
                    lockController.doLock();
                else
                    lockController.doUnlock();

                swipeActive = false;
                swipeButton.setMassageTextVisibility( View.VISIBLE );
            }

            @Override
            public void clickStarted()
            {

            }

            @Override
            public void clickComplete()
            {
                swipeActive = true;
                swipeButton.setMassageTextVisibility( View.GONE );
            }

            @Override
            public void clickCancelled()
            {
                swipeActive = false;
                swipeButton.setMassageTextVisibility( View.VISIBLE );
            }

            @Override
            public void swipeStarted()
            {
                swipeActive = true;
                swipeButton.setMassageTextVisibility( View.GONE );
            }

            @Override
            public void swipeCancelled()
            {

            }
        } );
    }


    /**
     * Order matters here. Views are bound before anything touches them, and the shared controller
     * must exist. All listeners are registered before initialize and the connect. Only then is the
     * lock scanned for or connected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_communication );
        // Registers for the APP_ON_RESUME and APP_ON_PAUSE strings handled in onEvent. onDestroy
        // unregisters.
        EventBus.getDefault().register( this );


        // Published before the controller check, so it is set even when this instance finishes at
        // once.
        currentActivity = this;

        ButterKnife.bind( this );

        // Without a shared controller nothing below can work, so the screen closes. The return
        // stops the view setup, which would otherwise dereference the null controller.
        if( ( lockController = AppDelegate.currentLockController ) == null )
        {
            finish();
            return;
        }

        setupSwipeButton();

        // The keyfob row stays inert until the lock reports its keyfob MAC setting, which enables
        // it.
        rowKeyfob.setEnabled( false );
        rowKeyfob.setClickable( false );

        // The reply arrives as the modem type setting and fills modemType.
        lockController.doReadModemType();

        // In API mode the branded view is removed, and the maintenance row is hidden but keeps its
        // space in the layout.
        if (AppDelegate.getIsApi())
        {
            quameRixView.setVisibility(View.GONE);
            maintenance.setVisibility(View.INVISIBLE);
        }

        page1View.setVisibility( View.VISIBLE );
        settingsView.setVisibility( View.GONE );

        // Only isLeoLock() locks get the cell row and its controls dialog. Other locks lose the
        // keyfob and cell rows, and the deploy button stops reacting to clicks.
        if( isLeoLock() )
        {
            leoCellView.setVisibility( View.VISIBLE );
            leoCellView.setOnClickListener( v -> showCellControls() );
        }
        else
        {
            deployButton.setClickable( false );
            rowKeyfob.setVisibility( View.GONE );
            leoCellView.setVisibility( View.GONE );
            testCell.setVisibility( View.INVISIBLE );
        }

        // Voltage and battery rows start hidden. refreshStatus and updateBatteryView show them
        // once full status is known.
        iconVoltage.setVisibility( View.GONE );
        bikeVoltage.setVisibility( View.GONE );
        batteryImage.setVisibility( View.INVISIBLE );
        batteryPercent.setVisibility( View.INVISIBLE );

        settingsWritten.setVisibility( View.INVISIBLE );
        // The settings icon opens the lock's tracking settings.
        settingsWritten.setOnClickListener( v -> requestTrackingSettings() );
        fwVersion.setText( "" );

        // Text rows start blank. The MAC is the only value known before any packet or server reply
        // arrives.
        cellState.setText( "" );
        bikeVoltage.setText( "" );
        textMac.setText( lockController.getLinka().lock_mac_address );
        textSerial.setText( "" );
        textModel.setText( "" );
        textKeyfob.setText( "" );



        // Fills the serial and model rows, for some locks only after a server reply.
        loadSerialNumber();

        // Starts with the upgrade icon hidden and the row disabled. refreshStatus offers the
        // upgrade once it knows the firmware version.
        markFirmwareUpToDate();

        testCell.setEnabled( false );

        // May be null when no stored bike has this MAC. setBikeStatus then stops after drawing the
        // recovery row.
        bicycle = DataObjectsStorage.getBicycle( lockController.getLinka().lock_mac_address );

        addToolbarView();

        if( lockController == null )
        {
            return;
        }

        // Both refresh callbacks are left empty, so redraws are driven by the connection and
        // communication callbacks registered below.
        lockController.setOnRefreshListener( new LockController.OnRefreshListener()
        {
            @Override
            public void onRefreshSettings( LockController lockController )
            {

            }

            @Override
            public void onRefresh( LockController lockController )
            {

            }
        } );

        // The location service is created and started only when none exists yet. Later screens
        // reuse the running instance and only set their callback on it.
        if( AppLocationService.getInstance() == null )
        {
            AppLocationService.init( this );
            AppLocationService.getInstance().startLocation();
        }

        AppLocationService.getInstance().set_LocationCallbacks(new AppLocationService.LocationCallbacks() 
		{
            @Override public void OnLocationChangedCallback( Location location, double speed, double distance, double elapsedTimeInSecs )
            {
                lastLocation = location;
            }
        });




        lockController.setConnectionManager(new LockController.LinkaBLEConnectionManager()
        {
            @Override
            public void onConnect( LockController lockController)
            {
                // Copies the connection flag, redraws, then ends the scan together with its
                // timeout, since the lock has been reached.
                isConnected = lockController.getLinka().isConnected;
                refreshStatus();
                LogHelper.e( "Communication Activity", "Stop scanning2...");
                stopScanning();
                retryCount = 0;
                scanHandler.removeCallbacks( scanTimeoutRunnable );
            }

            // Clears the written-settings state and hides the sync icon so the next settle starts
            // over. The firmware row and cell test are disabled until then.
            @Override
            public void onLostConnection(LockController lockController) {
                isConnected = false;
                refreshStatus();
                settingsFinished = false;
                settingsWritten.setVisibility( View.GONE );

                markFirmwareUpToDate();
                testCell.setEnabled( false );
            }

            @Override
            public void onReadRSSI( LockController lockController, int rssi )
            {
                // Signal strength is only stored, and triggers a redraw.
                CommunicationActivity.this.rssi = rssi;
                refreshStatus();
            }

            // Called when the controller reports the lock settled. It reads cellular and tracking
            // settings, whose replies come back through onFetchLockSettingsPacket. The theft
            // period reply then reaches openTrackingSettings, which only hides the spinner because
            // no tracking request is pending.
            @Override
            public void onSettled(LockController lockController) 
			{

                isSettled = true;

                LogHelper.d( "Communication Activity", "Stop scanning5...");
                stopScanning();

                LinkaMerchantActivity.sendActivity( lockController.getLinka() );


                lockController.doReadCellularSettings();

                lockController.doReadTrackingSettings();

                settingsWritten.setVisibility( View.VISIBLE );

                // Until onFinishedWritingSettings reports the writes done, the sync icon is tinted
                // with the transparent colour. That callback later tints it blue.
                if( !settingsFinished )
                {
                    LogHelper.e( CommunicationActivity.logTag, "Setting Yellow" );
                    PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
                    Drawable drawable = getResources().getDrawable( R.drawable.sync) ;
                    drawable.setColorFilter( getResources().getColor( R.color.linka_transparent), mode);

                    settingsWritten.setImageDrawable(drawable);

                }
                // isLeoLock() locks get their cellular and theft settings written and the cell
                // test enabled on every settle.
                if( isLeoLock() )
                {
                    lockController.doAction_writeLeoSettings();

                    lockController.doAction_writeTheftSettings();

                    testCell.setEnabled( true );
                }

                // Only firmware strings containing "1.5." or equal to "2.0" get these writes. For
                // example, "1.5.3" matches, while "2.0.1" and "1.15" do not.
                if( lockController.getLinka().fw_version.contains( "1.5." ) || lockController.getLinka().fw_version.equals( "2.0" ) )
                {
                    // Four fixed index and value writes follow. The stall write of 60 is the value
                    // onFetchLockSettingsPacket later compares the lock's reply against.
                    lockController.doWriteSetting( 0x35, 63 );

                    // stall
                    lockController.doWriteSetting( LockController.SETTING_STALL, 60 );

                    lockController.doWriteSetting( 0x2d, 18 );

                    lockController.doWriteSetting( 0x30, 0 );
                }
            }
        } );


        lockController.setCommunicationManager( new LockController.LinkaBLECommunicationManager()
        {
            @Override
            public void onFetchLockStatusPacket(LockController lockController, LockStatusPacket lockStatusPacket)
            {

                // The first status packet after a connect proves the link works. It closes the
                // connecting spinner and cancels the 10 s connect timeout.
                if( connecting )
                {
                    hideModal();

                    connectHandler.removeCallbacks( connectTimeoutRunnable );
                    connecting = false;
                }

                // Stored for refreshStatus, and marks the current watchdog window as alive.
                CommunicationActivity.this.lockStatusPacket = lockStatusPacket;
                statusReceived = true;
                LogHelper.e( "STATUS", " Got lock Status Packet " );

                // while waiting for requested settings, give up on the spinner after a few status packets
                if( cellSettingsCounter != 0 && ++cellSettingsCounter > 4 )
                {
                    hideModal();
                    cellSettingsCounter = 0;
                }

                if( trackingSettingsCounter != 0 && ++trackingSettingsCounter > 7 )
                {
                    hideModal();
                    trackingSettingsCounter = 0;
                }

                refreshStatus();
            }

            @Override
            public void onFetchLockBatteryLowWarning(LockController lockController, LockStatusPacket lockStatusPacket)
            {
                new AlertDialog.Builder( CommunicationActivity.this )
                        .setTitle( "Battery Low" )
                        .setMessage( "" )
                        .setNegativeButton( "OK", null )
                        .show();
            }

            @Override
            public void onFetchLockBatteryCriticallyLowWarning(LockController lockController, LockStatusPacket lockStatusPacket)
            {

            }

            @Override
            public void onFetchLockTamperWarning(LockController lockController, LockStatusPacket lockStatusPacket)
            {
                new AlertDialog.Builder( CommunicationActivity.this )
                        .setTitle( "Tamper Warning" )
                        .setMessage( "" )
                        .setNegativeButton( "OK", null )
                        .show();
            }

            @Override
            public void onFetchLockInfoPacket(LockController lockController, LockInfoPacket lockInfoPacket)
            {
                // The info packet only updates the stored copy. refreshStatus needs it together
                // with the status and context packets.
                CommunicationActivity.this.lockInfoPacket = lockInfoPacket;
                refreshStatus();
            }

            @Override
            public void onFetchLockLockingBlocked()
            {
                new AlertDialog.Builder( CommunicationActivity.this )
                        .setTitle( "" )
                        .setMessage( "Locking blocked due to movement. Stabilize lock and try again" )
                        .setNegativeButton( "OK", null )
                        .show();

            }

            @Override
            public void onFetchLockContextPacket(LockController lockController, LockContextPacket lockContextPacket)
            {
                // A context packet can change recovery and cell details, so both the bike rows and
                // the status rows are redrawn.
                CommunicationActivity.this.lockContextPacket = lockContextPacket;
                setBikeStatus();
                refreshStatus();
            }

            // Each packet carries one setting index and is compared against every index below. An
            // index with no matching check falls through with no effect.
            @Override
            public void onFetchLockSettingsPacket( LockController lockController, LockSettingPacket settingsPacket)
            {
                LogHelper.e( "SETTINGS", " Got Setting = " + settingsPacket.settingIndex() );

                int index = settingsPacket.settingIndex();

                if( index == LockController.SETTING_STALL ) // Stall
                {
                    LogHelper.e( "SETTINGS", " Got Stall Setting = " + settingsPacket.value() );
                    int value = settingsPacket.value();
                    // A stall value other than 60 means the lock does not hold the value written
                    // in onSettled. For firmware "2.0", the whole profile is written again.
                    if( value != 60 )
                    {

                        if( lockController != null && lockController.getLinka().fw_version.equals( "2.0" ) )
                        {
                            lockController.doAction_writeProfileSettings();
                        }
                    }
                }

                if( index == 0x41) // period A interval
                {
                    periodAInterval = settingsPacket.value();
                }

                if( index == 0x42 ) // period B interval
                {
                    periodBInterval = settingsPacket.value();
                }

                if( settingsPacket.settingIndex() == 0x55)
                    periodAStart = settingsPacket.value();

                if(settingsPacket.settingIndex() == 0x56 )
                    periodBStart = settingsPacket.value();

                // The theft period is the value openTrackingSettings waits for. Its arrival ends a
                // pending tracking request and opens that screen with whatever values are cached
                // by then.
                if( settingsPacket.settingIndex() == LockController.SETTING_THEFT_PERIOD)
                {
                    periodTheft = settingsPacket.value();
                    openTrackingSettings();
                }

                if( settingsPacket.settingIndex() == LockController.SETTING_THEFT_PING)
                {
                    pingTheft = settingsPacket.value();
                }

                if( settingsPacket.settingIndex() == 0x32 )
                    unlockedSleep = settingsPacket.value();

                if( settingsPacket.settingIndex() == 0x11 )
                    lockedSleep = settingsPacket.value();

                if( settingsPacket.settingIndex() == 0x46 )
                    cellLocateEnabled =  settingsPacket.value() == 3;

                if( settingsPacket.settingIndex() == 0x4D )
                    lockedInterval = settingsPacket.value();

                if( settingsPacket.settingIndex() == 0x4C )
                    unlockedInterval = settingsPacket.value();

                if( settingsPacket.settingIndex() == 0x4A )
                    stateChange = settingsPacket.value();

                if( settingsPacket.settingIndex() == 0x53 )
                    batteryGps = settingsPacket.value();

                if( settingsPacket.settingIndex() == 0x51 )
                    fullGps = settingsPacket.value();

                // Any reply to this index marks the firmware as keyfob-capable, even a zero value
                // that keyfobMacFromInt turns into an empty address.
                if( settingsPacket.settingIndex() == LockController.SETTING_KEYFOB_MAC )
                {
                    keyfobFirmware = true;
                    keyfobMac = keyfobMacFromInt( settingsPacket.longValue() );
                    LogHelper.e( CommunicationActivity.logTag, "Got keyfob mac " + keyfobMac );
                    textKeyfob.setText( keyfobMac );

                    rowKeyfob.setEnabled( true );
                    rowKeyfob.setClickable( true );
                }

                // When the lock itself reports the recovery setting as 0, the server is told to
                // clear recovery mode as well.
                if( settingsPacket.settingIndex() == LockController.SETTING_RECOVERY_MODE )
                {
                    if( settingsPacket.value() == 0 )
                    {
                        turnOffRecoveryMode();
                    }
                }

                // The lock's value is kept in modemType even when a 1 is rewritten to 0 on the
                // lock. A pending cell request is retried through openCellTest. That launches only
                // if batteryGps has also arrived; otherwise it asks the lock again.
                if( settingsPacket.settingIndex() == LockController.SETTING_MODEM_TYPE )
                {
                    modemType = settingsPacket.value();
                    if( modemType == 1 )
                        lockController.doWriteModemType( 0 );
                    
                    if( cellSettingsCounter != 0 )
                    {
                        cellSettingsCounter = 0;
                        openCellTest();
                    }
                }
            }

            // Marks settings as written and recolours the sync icon blue. The recolour is posted
            // to the main looper, so it runs on the UI thread whichever thread calls this.
            @Override
            public void onFinishedWritingSettings()
            {
                LogHelper.e( CommunicationActivity.logTag, "onFinishedWritingSettings" );


                settingsFinished = true;
                settingsWritten.setVisibility( View.VISIBLE );
                final Handler handler = new Handler( Looper.getMainLooper() );
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
                        Drawable drawable = getResources().getDrawable( R.drawable.sync) ;
                        drawable.setColorFilter( getResources().getColor( R.color.linka_blue), mode);

                        settingsWritten.setImageDrawable(drawable);

                        LogHelper.e( CommunicationActivity.logTag, "Setting Green" );
                    }
                });
            }
        } );

        // Initialized only after every listener above is in place.
        lockController.initialize();

        // A lock that is not linked yet is first looked for in a scan; leScanCallback connects.
        if( !lockController.getLinka().isConnected )
        {
            startScanning();
            return;
        }

        // An already linked lock is connected directly, guarded by the 10 s timeout that the first
        // status packet cancels.
        lockController.doConnectDevice();
		connectHandler.postDelayed( connectTimeoutRunnable, 10000 );
        connecting = true;
        showModal( "Connecting..." );
        
    }

    /**
     * Redraws from the stored packets. The two CRC dialogs are checked on every call. The status
     * rows need all three packets, an auth state value of 2 and a connected lock.
     */
    void refreshStatus()
    {
        String text = "";

        text += "Connection status: " + ( isConnected ? "Connected" : "Disconnected" );



        // The flag is cleared before the dialog is shown, so later refreshes do not stack another
        // copy. Closing the dialog closes the screen.
        if( lockController.shouldSendCRCFactoryResetNotifacation )
        {
            lockController.shouldSendCRCFactoryResetNotifacation = false;

            new AlertDialog.Builder( this )
                    .setTitle( "Lock is factory reset" )
                    .setMessage( "Please contact your ACME fleets representative to reset this lock. \n\nLock ID: " + lockController.getLinka().lock_mac_address )
                    .setCancelable( false )
                    .setNegativeButton( "OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    } )
                    .show();
        }

        // This dialog needs the CRC values of a context packet. The flag therefore stays set and
        // is retried on later refreshes until one has arrived.
        if( lockController.shouldSendCRCMismatchNotifacation && lockContextPacket != null )
        {
            lockController.shouldSendCRCMismatchNotifacation = false;


            // Masking keeps the low 16 bits as an unsigned number, so a CRC of -2 prints as 65534.
            int crc1 = lockContextPacket.getMk1CRC() & 0xFFFF;
            int crc2 = lockContextPacket.getMk2CRC() & 0xFFFF;

            String crcString = " - " + crc1 + " / " + crc2;



            new AlertDialog.Builder( this )
                    .setTitle( "Lock keys invalid" )
                    .setMessage( "Please contact your ACME fleets representative to fix keys for this lock. \n\nLock ID: " + lockController.getLinka().lock_mac_address + crcString )
                    .setCancelable( false )
                    .setNegativeButton( "OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    } )
                    .show();

        }



        if( lockInfoPacket != null && lockContextPacket != null && lockStatusPacket != null )
        {
            if( lockStatusPacket.GetAuthState().getValue() == 2 && lockController.getLinka().isConnected )
            {

                if( hasHvBoard( lockStatusPacket ) )
                {
                    // The raw value is divided by 1000, so 12345 shows as "12.345 V". A result of
                    // 3.000 or less hides the voltage icon and text.
                    float voltage = lockContextPacket.getHvVoltage() / 1000f;
                    if( voltage <= 3.000 )
                    {
                        iconVoltage.setVisibility( View.GONE );
                        bikeVoltage.setText( "" );
                    }
                    else
                    {
                        iconVoltage.setVisibility( View.VISIBLE );
                        bikeVoltage.setText( String.format( "%.3f", voltage ) + " V" );
                        setBlueColor( bikeVoltage );
                    }
                }
                else
                {
                    iconVoltage.setVisibility( View.GONE );
                    bikeVoltage.setText( "" );
                    bikeVoltage.setTextColor( Color.BLACK );
                }


                // Cell text priority runs in this order: recovery mode, then airplane mode from
                // the deploy state "SUSPEND", then the live cell state from the context packet.
                if( isRecoveryMode() )
                {
                    cellState.setText( "Recovery Mode - " + lockContextPacket.atModeToString() );
                }
                else if( lockController.settingConfiguration.deployState.equals( "SUSPEND" ) )
                {
                    cellState.setText( "Airplane Mode" );
                    // lastCellState also marks the airplane image, so that image is set once on
                    // entering suspend and not on each refresh.
                    if( lastCellState != LockContextPacket.CellState.CellStateSuspend )
                    {
                        t2Img.setImageResource( R.drawable.airplane );
                        t2Img.setColorFilter( Color.WHITE, PorterDuff.Mode.SRC_IN );
                        lastCellState = LockContextPacket.CellState.CellStateSuspend;
                    }
                }
                else
                {
                    // This local shadows the cellState field, which is why the TextView is reached
                    // through this.cellState on the next line.
                    LockContextPacket.CellState cellState = lockContextPacket.atModeConnectionStatus();

                    this.cellState.setText( lockContextPacket.getStringForCellState( cellState ) + lockContextPacket.atModeToString() );

                    // States other than connecting, connected and off still update lastCellState,
                    // but leave the image as it was.
                    if(  cellState != lastCellState  )
                    {
                        if( lastCellState != null )
                            LogHelper.e( logTag, "set Cell state " + lockContextPacket.getStringForCellState( cellState ) + " / " + lockContextPacket.getStringForCellState( lastCellState ) );

                        lastCellState = cellState;

                        if( cellState == LockContextPacket.CellState.CellStateConnecting )
                        {

                            t2Img.setImageResource( R.drawable.connecting);
                            t2Img.setColorFilter( Color.YELLOW, PorterDuff.Mode.SRC_IN );
                        }
                        else if( cellState == LockContextPacket.CellState.CellStateConnected )
                        {

                            t2Img.setImageResource( R.drawable.connected);
                            t2Img.setColorFilter( Color.GREEN, PorterDuff.Mode.SRC_IN );
                        }
                        else if( cellState == LockContextPacket.CellState.CellStateOff )
                        {

                            t2Img.setImageResource( R.drawable.connected);
                            t2Img.setColorFilter( Color.LTGRAY, PorterDuff.Mode.SRC_IN );
                        }
                    }
                }


                text += "\n\n";
                text += "lockStatusData - " + lockStatusPacket.toString();

                fwVersion.setText( lockController.getLinka().fw_version );

                // hasFirmwareSupport returns true, so the result rests on isFirmwareLatest. When
                // the firmware is outdated, the title turns red and the upgrade icon appears.
                if( isFirmwareLatest() && hasFirmwareSupport() )
                {
                  markFirmwareUpToDate();
                }
                else
                {
                  rowFirmware.setEnabled( true );

                  setRedColor( titleFirmware );

                  titleFirmware.setText( "Firmware Update Available" );

                  fwUpgrade.setVisibility( View.VISIBLE );
                }

                // Battery, tamper and slider views are redrawn only on this fully known path.
                updateBatteryView();
            }
        }


        if( lockInfoPacket != null )
        {
            text += "\n\n";
            text += "lockInfoData - " + lockInfoPacket.toString();
        }

        if( lockContextPacket != null )
        {
            text += "\n\n";
            text += "lockContextData - " + lockContextPacket.toString();
            LogHelper.i( "Context packet", lockContextPacket.toString() );
        }

        text += "\n\n";
    }

    /**
     * Dismisses the current dialog but keeps the reference. A null dialog, before any showModal,
     * is ignored.
     */
    public void hideModal()
    {
        if( progressDialog != null )
            progressDialog.dismiss();
    }

    /**
     * Each call hides the dialog shown before, then creates a new non-cancellable one and replaces
     * the stored reference.
     */
    public void showModal( String message )
    {
        hideModal();
        progressDialog = new ProgressDialog( this );
        progressDialog.setMessage( message );
        progressDialog.setCancelable( false );
        progressDialog.setCanceledOnTouchOutside( false );
        progressDialog.show();
    }

    /**
     * On the settings page, back returns to the main page; on the main page it offers to put the
     * lock to sleep and close the screen.
     */
    @Override
    public void onBackPressed()
    {
        if( page1View.getVisibility() != View.VISIBLE )
        {
            showMainPage();
        }
        else
            confirmSleepAndExit();
    }

    /**
     * Disconnects the lock and cancels the pending watchdog, exit and connect timeout runnables, so
     * none fires after the screen is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();


        EventBus.getDefault().unregister( this );

        if( lockController != null )
            lockController.doDisconnectDevice();

        if( watchdogHandler != null )
            watchdogHandler.removeCallbacks( watchdogRunnable );


        if( exitHandler != null )
            exitHandler.removeCallbacks( exitRunnable );

        connectHandler.removeCallbacks( connectTimeoutRunnable );

        bluetoothAdapter = BLEHelpers.checkBLESupportForAdapter( this );

        if( bluetoothAdapter == null )
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Reads commandId when it runs, so each poll follows the most recent command, not the one that
     * scheduled it.
     */
    Runnable pollCommandRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            pollRemoteCommand( commandId );
        }
    };

    /**
     * Stops the 30 s server poll while the screen is hidden. onResume restarts it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        LogHelper.e(logTag, "on Pause");

        if( fetchHandler != null )
            fetchHandler.removeCallbacks( fetchLockTask );
    }




    @Override
    public void onResume()
    {
        super.onResume();
        LogHelper.e(logTag, "on Resume" );

		// The watchdog restarts on every resume. A lock that settled and then dropped its link
		// closes the screen instead of showing stale state.
		watchdogHandler.removeCallbacks( watchdogRunnable );
		watchdogHandler.postDelayed( watchdogRunnable, 5000 );

        if( isSettled && !lockController.getLinka().isConnected )
        {
            finish();
            return;
        }

        if( lockController.getLinka().isConnected )
            LogHelper.e(logTag, "Connected to ACME" );

        setMaintenanceStatus();
        setBikeStatus();

        // A keyfob stored in the configuration replaces the row text. A null value leaves the text
        // from the last setting packet.
        String keyfob = lockController.settingConfiguration.keyfob;

        if( keyfob != null )
            textKeyfob.setText( keyfob );

        // Only isLeoLock() locks are polled. The first fetch happens 30 s after resume, not at
        // once.
        if( fetchHandler != null && isLeoLock() )
        {
            fetchHandler.removeCallbacks( fetchLockTask );
            fetchHandler.postDelayed( fetchLockTask, 30000 );
        }
    }


	/**
	 * EventBus delivers every posted object here, and anything other than the two app lifecycle
	 * strings is ignored. Pausing the app schedules the 5 s delayed disconnect, and resuming
	 * cancels it.
	 */
	public void onEvent( Object object )
    {
        if( object == null )
            return;

        if( !( object instanceof String ) )
            return;

        if( object.equals( "APP_ON_RESUME" ) )
        {
            LogHelper.e( logTag, "APP_ON_RESUME" );

            exitHandler.removeCallbacks( exitRunnable );
        }
        else if( object.equals( "APP_ON_PAUSE" ) )
        {
            LogHelper.e( logTag, "APP_ON_PAUSE" );

            exitHandler.postDelayed( exitRunnable, 5000 );
        }
    }


    /**
     * No state flags means no HV board. Otherwise the answer depends on StateFlagsHelper.describeFlags
     * returning text that contains "HV Board".
     */
    private boolean hasHvBoard( LockStatusPacket statusPacket )
    {
        if( statusPacket.GetStateFlags() != 0 )
        {
            return StateFlagsHelper.describeFlags( statusPacket.GetStateFlags() ).contains( "HV Board" );
        }
        return false;
    }




    /**
     * The title shows "Bike <id>" when storage maps the MAC to an id other than 0 or -1; otherwise
     * it shows the MAC itself. For example, id 42 shows "Bike 42".
     */
    public void addToolbarView() {
        Toolbar toolbar = findViewById( R.id.toolbar );

        TextView title = findViewById( R.id.toolbar_title );

        int bikeId = DataObjectsStorage.getBikeIdFromMac( lockController.getLinka().lock_mac_address );

        String bikeName = lockController.getLinka().lock_mac_address;
        if( bikeId != 0 && bikeId != -1 )
            bikeName = "Bike " + bikeId;



        title.setText( bikeName );

        toolbar.setTitle( "" );
        toolbar.setNavigationIcon( R.drawable.back_white );
        setSupportActionBar( toolbar );

        // The back arrow follows the same path as the system back key.
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Toggles service state. Out of service can only be left while airplane mode is off. The local
     * flag and dialog change at once, while the icon changes only after the server confirms in
     * updateServiceState.
     */
    @OnClick(R.id.service_state)
    void onServiceState()
    {
        if( lockController == null )
            return;

        if( lockController.settingConfiguration.out_of_service )
        {
            if( lockController.settingConfiguration.deployState.equals( "SUSPEND" ) )
            {
                new AlertDialog.Builder( CommunicationActivity.this )
                        .setMessage( "Disable Airplane mode before putting in service" )
                        .setPositiveButton( "OK", null )
                        .show();


                return;
            }

            updateServiceState( false );
            lockController.settingConfiguration.out_of_service = false;

            new AlertDialog.Builder( CommunicationActivity.this )
                    .setMessage( "Bike put In Service" )
                    .setPositiveButton( "OK", null )
                    .show();
        }
        else
        {
            updateServiceState( true );

            lockController.settingConfiguration.out_of_service = true;

            new AlertDialog.Builder( CommunicationActivity.this )
                    .setMessage( "Bike taken Out of Service" )
                    .setPositiveButton( "OK", null )
                    .show();
        }
    }


    /**
     * The recovery row is drawn even without a stored bike. The service, ping, rental and
     * maintenance rows need one, and are skipped when bicycle is null.
     */
    public void setBikeStatus()
    {
        LogHelper.e( logTag, "Set bike Status" );

        if( isRecoveryMode() )
        {
            textRecovery.setText( "On" );
            setRedColor( textRecovery );
            iconRecovery.setVisibility( View.VISIBLE );
            rowRecovery.setEnabled( true );
        }
        else
        {
            textRecovery.setText( "OFF" );
            iconRecovery.setVisibility( View.GONE );
            rowRecovery.setEnabled( false );
        }

        if (bicycle == null)
            return;

        if( lockController != null && lockController.settingConfiguration.out_of_service )
        {
            t3Img.setImageResource( R.drawable.out_of_service );
        }
        else
        {
            t3Img.setImageResource( R.drawable.in_service );
        }

        // True only when the context packet's mode text is exactly "OFF". "Cell Active" is shown
        // only while the configuration is active and this is false.
        boolean cellActive = lockContextPacket != null && lockContextPacket.atModeToString() != null && lockContextPacket.atModeToString().equals( "OFF" );

        if( lockController != null && lockController.settingConfiguration != null && lockController.settingConfiguration.active && !cellActive )
        {
            lastPing.setText( "Cell Active" );
        }
        else if( lockController == null || lockController.settingConfiguration == null || lockController.settingConfiguration.lastCellPing == null  )
        {
            lastPing.setText( "None" );
        }
        else
        {
            // Shows the age of the last cell ping in the largest whole unit. For example,
            // 3,700,000 ms gives 3700 s, 61 min and 1 h, so "1 hour ago". Under one second, or a
            // ping time in the future, shows "None".
            long diff = new Date().getTime() - lockController.settingConfiguration.lastCellPing.getTime();
            long seconds = diff / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;

            if( days > 0 )
            {
                lastPing.setText( days +  " day ago" );
            }
            else if( hours > 0 )
            {
                lastPing.setText( hours +  " hour ago" );
            }
            else if( minutes > 0)
            {
                lastPing.setText( minutes + " min ago" );
            }
            else if( seconds > 0)
            {
                lastPing.setText( seconds + " sec ago" );
            }
            else
            {
                lastPing.setText( "None" );
            }
        }

        String rentalStatus = "";

        // Only bitmask values 10 and 100 count as on rental and enable the end-rental row. Every
        // other value reads as available.
        if( bicycle.rental_bitmask == 10 || bicycle.rental_bitmask == 100)
        {
            endRental.setVisibility( View.VISIBLE );
            rowRental.setEnabled( true );
            rentalStatus = "On Rental";
        }
        else
        {
            endRental.setVisibility( View.GONE );
            rowRental.setEnabled( false );
            rentalStatus = "Available";
        }
        rentalState.setText( rentalStatus );

        // A null bikeStatus matches neither branch and leaves the maintenance text unchanged.
        if( bikeStatus == DataObjectsStorage.BikeStatus.MAINTENANCE || bikeStatus == DataObjectsStorage.BikeStatus.IN_PROGRESS )
        {
            maintenanceState.setText( "In Maintenance" );
            setRedColor( maintenanceState );
        }
        else if( bikeStatus == DataObjectsStorage.BikeStatus.AVAILABLE )
        {
            maintenanceState.setText( "Maintenance" );
            setBlueColor( maintenanceState );
        }
    }

    /**
     * Only the first unresolved issue with this lock's serial is examined. Status 99 sets
     * MAINTENANCE and 98 sets IN_PROGRESS. Any other status stops the loop without changing
     * bikeStatus.
     */
    public void setMaintenanceStatus()
    {
        if( bicycle != null )
        {
            if( bicycle.maintenance_required )
            {
                for( MaintenanceIssue issue : DataObjectsStorage.maintenanceIssues )
                {
                    if( !issue.lock_serial_no.equals( bicycle.lock_serial_no ) )
                        continue;

                    if( issue.isResolved )
                        continue;


                    if( issue.linka_activity_status == 99 )
                    {
                        bikeStatus = DataObjectsStorage.BikeStatus.MAINTENANCE;
                    }
                    else if( issue.linka_activity_status == 98 )
                    {
                        bikeStatus = DataObjectsStorage.BikeStatus.IN_PROGRESS;
                    }
                    break;
                }

            }
            else
            {
                bikeStatus = DataObjectsStorage.BikeStatus.AVAILABLE;
            }
        }
    }


    enum TrackingStatus
    {
        TRACKING_STOPPED,
        TRACKING_STARTING,
        TRACKING_ACTIVE
    }


    /**
     * Marks a tracking settings request as pending and asks the lock for them; the theft period,
     * read last, then opens the tracking settings screen.
     */
    void requestTrackingSettings()
    {
        trackingSettingsCounter = 1;
        lockController.doReadTrackingSettings();
        showModal( "Loading Settings..." );
    }

    /**
     * Called on every receipt of the theft period setting. It always hides the spinner, but launches the
     * tracking screen only while trackingSettingsCounter marks a request as pending.
     */
    void openTrackingSettings()
    {
        hideModal();

        if( trackingSettingsCounter == 0 )
            return;

        trackingSettingsCounter = 0;

        // Every cached value travels as an extra, including -1 for settings the lock has not
        // reported.
        Intent detailsIntent = new Intent( this, TrackingSettings.class );
        detailsIntent.putExtra( "cell_locate", cellLocateEnabled );
        detailsIntent.putExtra("locked_interval", lockedInterval );
        detailsIntent.putExtra("unlocked_interval", unlockedInterval );

        detailsIntent.putExtra("state_change", stateChange );
        detailsIntent.putExtra("full_gps", fullGps );
        detailsIntent.putExtra("battery_gps", batteryGps );
        detailsIntent.putExtra("period_theft", periodTheft );
        detailsIntent.putExtra("ping_theft", pingTheft );

        detailsIntent.putExtra("locked_sleep", lockedSleep );
        detailsIntent.putExtra("modem_type", modemType );
        detailsIntent.putExtra("unlocked_sleep", unlockedSleep );

        detailsIntent.putExtra( "period_a_interval", periodAInterval );
        detailsIntent.putExtra( "period_a_start", periodAStart );

        detailsIntent.putExtra( "period_b_interval", periodBInterval );
        detailsIntent.putExtra( "period_b_start", periodBStart );

        detailsIntent.putExtra( "keyfob", keyfobMac );
        detailsIntent.putExtra( "keyfob_firmware", keyfobFirmware );

        startActivity( detailsIntent );
    }

    /**
     * Both the modem type and the battery GPS value are needed. If either is missing, a cell
     * request is marked pending, the lock is asked for its cellular settings, and the modem type reply
     * calls back here. After launching, both values are reset to -1 so the next open reads fresh
     * values from the lock.
     */
    void openCellTest()
    {
        if( modemType != -1 && batteryGps != -1 )
        {
            hideModal();

            cellSettingsCounter = 0;

            Intent detailsIntent = new Intent( this, CellTestActivity.class );
            detailsIntent.putExtra( "modem_type", modemType );
            detailsIntent.putExtra( "battery_gps", batteryGps );
            detailsIntent.putExtra( "cellTestAutomatically", cellTestAuto );

            startActivity( detailsIntent );

            batteryGps = -1;
            modemType = -1;
        }
        else
        {
            cellSettingsCounter = 1;

            lockController.doReadCellularSettings();

            showModal( "Loading Settings...");

        }
    }



    /**
     * Switches to the settings page. The back key and showMainPage switch back, and the tab icon
     * mirrors which page is visible.
     */
    @OnClick(R.id.settings_button)
    void onSettings()
    {
        settingsView.setVisibility( View.VISIBLE );
        page1View.setVisibility( View.GONE  );

        t4Img.setImageResource( R.drawable.tab_setting_select );
    }

    void showMainPage()
    {
        settingsView.setVisibility( View.GONE );
        page1View.setVisibility( View.VISIBLE  );

        t4Img.setImageResource( R.drawable.tab_setting );
    }

    /**
     * Ending a rental needs confirmation first. endRentalOnServer does the work.
     */
    @OnClick(R.id.end_rental)
    void onEndRental()
    {
        new AlertDialog.Builder( CommunicationActivity.this )
                .setTitle( "End rental" )
                .setMessage( "Are you sure you want to end the rental?" )
                .setNegativeButton( "Cancel", null )
                .setPositiveButton( "Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        endRentalOnServer();
                    }
                } )
                .show();

    }


    /**
     * The lock controller disables recovery mode on the lock. If the lock then reports the
     * recovery setting as 0, turnOffRecoveryMode clears it on the server too.
     */
    @OnClick(R.id.row_recovery)
    void onRecoveryOff()
    {
        new AlertDialog.Builder( CommunicationActivity.this )
                .setMessage( "Would you like to disable Recovery Mode?" )
                .setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        lockController.disableRecoveryMode();
                    }
                } )
                .setNegativeButton( "Cancel", null )
                .show();
    }

    @OnClick(R.id.icon_firmware)
    void onFwUpg()
    {
        String msg = "Connect to do firmware upgrade";

        // Both status and info packets are needed, since the lock state and bootloader version
        // come from them.
        if( lockStatusPacket == null || lockInfoPacket == null )
        {
            Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
            return;
        }

        // The lock must be unlocked. Any other state only shows "Unlock to continue".
        if( lockStatusPacket.GetLockState().value == LockState.UNLOCKED )
        {
            // Hides the upgrade icon before the flow starts. refreshStatus shows it again while
            // the firmware is still outdated.
            markFirmwareUpToDate();

            int bootloader = DfuManager.APPLICATION;
            int updates = 0;

            // This applies to isLeoLock() locks whose stored merchant name contains one fixed
            // name. Outdated firmware adds one update; bootloader 2 or 3 adds one more and picks
            // NEW_BOOTLOADER; bootloader 1 adds two and picks OLD_MODIFIED_BOOTLOADER. Example:
            // outdated firmware on bootloader 1 gives 3 updates and a confirmation dialog, while
            // current firmware on bootloader 2 gives 1 and starts at once.
            if( isLeoLock() )
            {
                SharedPreferences preferences = LinkaAPIServiceConfig.applicationContext.getSharedPreferences( "LinkaAPIKit", MODE_PRIVATE);

                String storedMerchant = preferences.getString( "merchantName", "" );
                if( storedMerchant.contains("Genze" ) )
                {
                    if( !isFirmwareLatest() )
                    {
                        updates++;
                    }

                    if( lockInfoPacket.mBootloaderVersion == 2 || lockInfoPacket.mBootloaderVersion == 3 )
                    {
                        updates++;
                        bootloader = DfuManager.NEW_BOOTLOADER;
                    }

                    if( lockInfoPacket.mBootloaderVersion == 1 )
                    {
                        updates+=2;
                        bootloader = DfuManager.OLD_MODIFIED_BOOTLOADER;
                    }
                }

            }

            // More than one update needs confirmation. Zero or one starts straight away, with
            // APPLICATION as the mode when no bootloader case matched.
            if( updates > 1 )
            {
                final int dfuType = bootloader;

                new AlertDialog.Builder( CommunicationActivity.this )
                        .setMessage( "You have " + updates + " updates to perform." )
                        .setNegativeButton( "Cancel", null )
                        .setPositiveButton( "OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which)
                            {
                                startFirmwareUpgrade( dfuType );
                            }
                        } )
                        .show();
            }
            else
                startFirmwareUpgrade( bootloader );

            return;
        }
        else
        {
            msg = "Unlock to continue";
        }

        Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
    }

    @OnClick(R.id.row_maintenance)
    void onOpenBikeStatus()
    {
        // The MAC address goes in the lock_serial_no extra.
        Intent intent = new Intent( getApplicationContext(), MaintenanceBikeDetails.class );
        intent.putExtra("lock_serial_no", lockController.getLinka().lock_mac_address );
        intent.putExtra("show_directions_button", false );
        startActivity( intent );
    }

    /**
     * Does nothing when the lock has disconnected in the meantime, for example while the
     * confirmation dialog was open.
     */
    void startFirmwareUpgrade( int bootloader )
    {
        if( !lockController.getLinka().isConnected )
            return;

        lockController.doFwUpg();

        Intent intent = new Intent( this, DfuManagerPageFragment.class );
        intent.putExtra( "bootloader", bootloader );
        startActivity( intent );
    }

    /**
     * On success the local bitmask is cleared, so setBikeStatus shows the bike as available and
     * hides the end-rental icon. A refusal shows the server message when there is one.
     */
    void endRentalOnServer(  )
    {
        LinkaMerchantAPIServiceImpl.endRental( bicycle.lock_number, new Callback<LinkaAPIServiceResponse>()
        {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse> call, Response<LinkaAPIServiceResponse> response)
            {
                LinkaAPIServiceResponse errResponse = LinkaAPIServiceManager.extractErrorFromResponse( response );

                if( LinkaMerchantAPIServiceImpl.check( response, false, null ) )
                {
                    endRental.setEnabled( false );
                    bicycle.rental_bitmask = 0;

                    setBikeStatus();
                }
                else
                {
                    if( errResponse != null && errResponse.message != null )
                    {
                        Toast.makeText( CommunicationActivity.this, errResponse.message, Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        Toast.makeText( CommunicationActivity.this, "Unable to end rental", Toast.LENGTH_LONG ).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse> call, Throwable t)
            {
                Toast.makeText( CommunicationActivity.this, "Please check network", Toast.LENGTH_LONG ).show();
            }
        } );
    }


    /**
     * The icon follows the server's answer. The configuration flag was already changed by
     * onServiceState.
     */
    void updateServiceState( boolean outOfService )
    {
        LinkaMerchantAPIServiceImpl.setServiceState( lockController.getLinka().lock_mac_address, outOfService, new Callback<LinkaAPIServiceResponse>()
        {
            @Override
            public void onResponse( Call<LinkaAPIServiceResponse> call, Response<LinkaAPIServiceResponse> response )
            {
                LogHelper.e( CommunicationActivity.logTag, "serviceStateApi result" );

                if( LinkaMerchantAPIServiceImpl.check( response, true, CommunicationActivity.this ) )
                {
                    LogHelper.e( CommunicationActivity.logTag, "serviceStateApi result2" );

                    if( outOfService )
                        t3Img.setImageResource( R.drawable.out_of_service );
                    else
                        t3Img.setImageResource( R.drawable.in_service );
                }
            }

            @Override
            public void onFailure( Call<LinkaAPIServiceResponse> call, Throwable t )
            {
                LogHelper.e( CommunicationActivity.logTag, "serviceStateApi error" );

                Toast.makeText( CommunicationActivity.this, "Please check network", Toast.LENGTH_LONG ).show();
            }
        } );
    }

    /**
     * Cell controls: remote unlock, lock and siren over cellular, enabled once the SIM check finds
     * the lock connected, with the remote command's status below them.
     */
    void showCellControls()
    {
        // The dialog is built in code each time. Its buttons go into fields so the SIM check and
        // command callbacks can enable or grey them after the dialog is shown.
        LinearLayout layout = new LinearLayout( this );
        layout.setOrientation( LinearLayout.VERTICAL );
        TextView simStatus = new TextView( this );
        Button checkSim = new Button( this );
        checkSim.setText( "Check SIM" );
        actionButton1 = new Button( this );
        actionButton1.setText( "Unlock" );
        actionButton2 = new Button( this );
        actionButton2.setText( "Lock" );
        actionButton3 = new Button( this );
        actionButton3.setText( "Siren" );
        commandStatusText = new TextView( this );

        RemoteUnlockClickListener unlock = new RemoteUnlockClickListener();
        unlock.activity = this;
        actionButton1.setOnClickListener( unlock );
        RemoteLockClickListener lock = new RemoteLockClickListener();
        lock.activity = this;
        actionButton2.setOnClickListener( lock );
        RemoteSirenClickListener siren = new RemoteSirenClickListener();
        siren.activity = this;
        actionButton3.setOnClickListener( siren );
        SimCheckClickListener sim = new SimCheckClickListener();
        sim.activity = this;
        sim.textView = simStatus;
        checkSim.setOnClickListener( sim );

        for( View view : new View[]{ simStatus, checkSim, actionButton1, actionButton2, actionButton3, commandStatusText } )
            layout.addView( view );
        actionButton1.setEnabled( false );
        actionButton2.setEnabled( false );
        actionButton3.setEnabled( false );

        new AlertDialog.Builder( this )
                .setTitle( "Cell Controls" )
                .setView( layout )
                .setNegativeButton( "Close", null )
                .show();
        // Runs the SIM check as soon as the dialog appears, so the action buttons enable without a
        // tap once the server reports a connection.
        checkSim.performClick();
    }

    /**
     * A successful reply turns the status green and enables the three actions in blue. A refusal
     * turns it red and greys them. A network failure only shows a toast and leaves the buttons as
     * they were.
     */
    void checkSimConnection( TextView statusView )
    {
        LinkaMerchantAPIServiceImpl.sim_connection( bicycle.lock_serial_no, new Callback<LinkaAPIServiceResponse>()
        {
            @Override
            public void onResponse( Call<LinkaAPIServiceResponse> call, Response<LinkaAPIServiceResponse> response )
            {
                LinkaAPIServiceManager.extractErrorFromResponse( response );

                if( LinkaMerchantAPIServiceImpl.check( response, false, null ) )
                {
                    if( statusView != null )
                    {
                        statusView.setText( "Connected" );
                        statusView.setTextColor( Color.parseColor( "#329940" ) );

                        if( actionButton1 != null )
                        {
                            actionButton1.setEnabled(true);
                            actionButton2.setEnabled(true);
                            actionButton3.setEnabled(true);

                            setBlueColor( actionButton3 );
                            setBlueColor( actionButton2 );
                            setBlueColor( actionButton1 );
                        }
                    }
                }
                else
                {
                    if( statusView != null )
                    {
                        statusView.setText( "Not connected" );
                        statusView.setTextColor( Color.parseColor( "#e33636" ) );

                        if( actionButton1 != null )
                        {
                            actionButton1.setEnabled(false);
                            actionButton2.setEnabled(false);
                            actionButton3.setEnabled(false);

                            setGreyColor( actionButton3 );
                            setGreyColor( actionButton2 );
                            setGreyColor( actionButton1 );
                        }
                    }
                }
            }

            @Override
            public void onFailure( Call<LinkaAPIServiceResponse> call, Throwable t )
            {
                Toast.makeText( CommunicationActivity.this, "Please check network", Toast.LENGTH_LONG ).show();
            }
        } );
    }

    /**
     * Opens the cell test with automatic testing turned off.
     */
    @OnClick(R.id.deploy_button)
    void onDeployButton()
    {
        cellTestAuto = false;
        openCellTest();
    }

    /**
     * An empty version and "2.0" both count as current, so neither offers an upgrade. Any other
     * version must match getLatestFirmwareVersion exactly, so "1.1.20" against "1.1.21" is
     * outdated.
     */
    boolean isFirmwareLatest()
    {
        if( lockController.getLinka().fw_version.isEmpty() )
            return true;

        if( lockController.getLinka().fw_version.equals("2.0") )
            return true;


		return lockController.getLinka().fw_version.equals(getLatestFirmwareVersion());
    }

    boolean hasFirmwareSupport()
    {
        return true;
    }

    boolean isRecoveryMode()
    {
        return lockController != null && lockController.settingConfiguration != null && lockController.settingConfiguration.recoveryMode;
    }

    @OnClick(R.id.row_keyfob)
    void onKeyfob()
    {
        // Without keyfob support in the firmware, the row only asks for an update.
        if( !keyfobFirmware )
        {
            hideModal();

            new AlertDialog.Builder( CommunicationActivity.this )
				.setMessage( "Update Firmware to use Smart Fob" )
				.setPositiveButton( "OK", null )
				.show();

            return;
        }

        if( keyfobMac == null || keyfobMac.isEmpty() )
        {
            Intent intent = new Intent( this, QRCodeScannerActivity.class );
            startActivity( intent );
        }
        else
        {
            new AlertDialog.Builder( CommunicationActivity.this )
                    .setMessage( "A Smart Fob is already assigned" )
                    .setPositiveButton( "Unassign existing Smart Fob", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Local state clears at once: the lock is told to revoke, and the
                            // field, configuration and row text are emptied. The server revoke is
                            // sent with no callback.
                            lockController.revokeKeyfob();
                            keyfobMac = "";
                            lockController.settingConfiguration.keyfob = "";

                            textKeyfob.setText( "" );

                            LinkaMerchantAPIServiceImpl.keyfob_revoke( lockController.getLinka().lock_mac_address, null );

                        }
                    } )
                    .setNegativeButton( "Assign new Smart Fob", new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent( CommunicationActivity.this, QRCodeScannerActivity.class );
                            startActivity( intent );
                        }
                    } )
                    .show();
        }
    }


    /**
     * Opens the tracking debug screen.
     */
    @OnClick(R.id.row_cell_test)
    void onBetaIcon()
    {
        Intent intent = new Intent( this, TrackingDebugActivity.class );
        startActivity( intent );
    }


    /**
     * Follows a remote command. A status other than 2 polls again after 1 s; status 2 ends the
     * loop and re-enables the three action buttons. A non-empty status description replaces the
     * command text, and an error shows a toast and stops polling.
     */
    void pollRemoteCommand(String command_id )
    {
        LinkaMerchantAPIServiceImpl.get_remote_command(command_id, new Callback<LinkaAPIServiceResponse.CommandStatusResponse>()
        {
            @Override
            public void onResponse( Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Response<LinkaAPIServiceResponse.CommandStatusResponse> response)
            {
                LinkaAPIServiceResponse errResponse = LinkaAPIServiceManager.extractErrorFromResponse( response );

                if( LinkaMerchantAPIServiceImpl.check( response, false, null ) )
                {
                    if( commandStatusText != null && response.body().data.status_desc != null && !response.body().data.status_desc.isEmpty() )
                        commandStatusText.setText( response.body().data.status_desc );

                    if( response.body().data.status != 2 )
                    {
                        new Handler().postDelayed( pollCommandRunnable, 1000 );
                    }
                    else
                    {
                        actionButton1.setEnabled(true);
                        actionButton2.setEnabled(true);
                        actionButton3.setEnabled(true);

                        setBlueColor( actionButton3 );
                        setBlueColor( actionButton2 );
                        setBlueColor( actionButton1 );
                    }
                }
                else
                {
                    if( errResponse != null && errResponse.message != null )
                    {
                        Toast.makeText( CommunicationActivity.this, errResponse.message, Toast.LENGTH_LONG ).show();

                        if( commandStatusText != null )
                            commandStatusText.setText( errResponse.message );
                    }
                    else
                    {
                        Toast.makeText( CommunicationActivity.this, "Unable to get the command status", Toast.LENGTH_LONG ).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Throwable t)
            {
                Toast.makeText( CommunicationActivity.this, "Please check network", Toast.LENGTH_LONG ).show();
                if( commandStatusText != null )
                    commandStatusText.setText( "Please check network" );
            }
        } );
    }

    /**
     * On acceptance the command id is stored and the first poll is scheduled 2 s later. All three
     * actions stay greyed until pollRemoteCommand sees status 2.
     */
    void sendUnlockCommand()
    {
        LinkaMerchantAPIServiceImpl.command_unlock( bicycle.lock_serial_no, new Callback<LinkaAPIServiceResponse.CommandStatusResponse>()
        {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Response<LinkaAPIServiceResponse.CommandStatusResponse> response)
            {
                LinkaAPIServiceResponse errResponse = LinkaAPIServiceManager.extractErrorFromResponse( response );

                if( LinkaMerchantAPIServiceImpl.check( response, false, null ) )
                {
                    commandId = response.body().data.command_id;
                    new Handler().postDelayed( pollCommandRunnable, 2000 );
                    commandStatusText.setText( "Command Received" );
                    actionButton1.setEnabled(false);
                    actionButton2.setEnabled(false);
                    actionButton3.setEnabled(false);

                    setGreyColor( actionButton3 );
                    setGreyColor( actionButton2 );
                    setGreyColor( actionButton1 );

                }
                else
                {
                    if( errResponse != null && errResponse.message != null )
                    {
                        Toast.makeText( CommunicationActivity.this, errResponse.message, Toast.LENGTH_LONG ).show();

                    }
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Throwable t)
            {
                Toast.makeText( CommunicationActivity.this, "Please check network", Toast.LENGTH_LONG ).show();

            }
        } );
    }


    /**
     * Same flow as sendUnlockCommand, for the remote lock command.
     */
    void sendLockCommand()
    {
        LinkaMerchantAPIServiceImpl.command_lock( bicycle.lock_serial_no, new Callback<LinkaAPIServiceResponse.CommandStatusResponse>()
        {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Response<LinkaAPIServiceResponse.CommandStatusResponse> response)
            {
                LinkaAPIServiceResponse errResponse = LinkaAPIServiceManager.extractErrorFromResponse( response );

                if( LinkaMerchantAPIServiceImpl.check( response, false, null ) )
                {
                    commandId = response.body().data.command_id;
                    new Handler().postDelayed( pollCommandRunnable, 2000 );
                    commandStatusText.setText( "Command Received" );
                    actionButton1.setEnabled(false);
                    actionButton2.setEnabled(false);
                    actionButton3.setEnabled(false);
                    setGreyColor( actionButton3 );
                    setGreyColor( actionButton2 );
                    setGreyColor( actionButton1 );
                }
                else
                {
                    if( errResponse != null && errResponse.message != null )
                    {
                        Toast.makeText( CommunicationActivity.this, errResponse.message, Toast.LENGTH_LONG ).show();

                    }
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Throwable t)
            {
                Toast.makeText( CommunicationActivity.this, "Please check network", Toast.LENGTH_LONG ).show();
            }
        } );
    }

    /**
     * Same flow as sendUnlockCommand, for the remote siren command.
     */
    void sendSirenCommand()
    {
        LinkaMerchantAPIServiceImpl.command_siren( bicycle.lock_serial_no, new Callback<LinkaAPIServiceResponse.CommandStatusResponse>()
        {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Response<LinkaAPIServiceResponse.CommandStatusResponse> response)
            {
                LinkaAPIServiceResponse errResponse = LinkaAPIServiceManager.extractErrorFromResponse( response );

                if( LinkaMerchantAPIServiceImpl.check( response, false, null ) )
                {
                    commandId = response.body().data.command_id;
                    new Handler().postDelayed( pollCommandRunnable, 2000 );
                    commandStatusText.setText( "Command Received" );
                    actionButton1.setEnabled(false);
                    actionButton2.setEnabled(false);
                    actionButton3.setEnabled(false);

                    setGreyColor( actionButton3 );
                    setGreyColor( actionButton2 );
                    setGreyColor( actionButton1 );
                }
                else
                {
                    if( errResponse != null && errResponse.message != null )
                    {
                        Toast.makeText( CommunicationActivity.this, errResponse.message, Toast.LENGTH_LONG ).show();

                    }
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Throwable t)
            {
                Toast.makeText( CommunicationActivity.this, "Please check network", Toast.LENGTH_LONG ).show();
            }
        } );
    }




    /**
     * Reports the lock's own isLeoLock(). Callers use it to choose the cell rows, the server
     * polling and the cell settings written on settle.
     */
    public boolean isLeoLock()
    {
        return lockController.getLinka().isLeoLock();
    }

    ArrayList<BluetoothDevice> devices = new ArrayList<>();


    /**
     * Fires 20 s after startScanning unless the lock was found first. Either dialog closes the
     * screen on OK.
     */
    Runnable scanTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            LogHelper.d( "Communication Activity", "Stop scanning3..."  );

            hideModal();

            AlertDialog.Builder builder = null;

            // Seeing any advertisement means scanning works but the lock was not among them.
            // Seeing none points at the phone's Bluetooth.
            if( scanSawDevice )
            {
                builder = new AlertDialog.Builder( CommunicationActivity.this )
                    .setTitle( "Unable to find device" )
                    .setMessage( "Ensure device is powered ON and is not connected to another phone" )
                    .setCancelable( false );


                builder.setPositiveButton( "OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        finish();
                    }
                } );
            }
            else
            {
                builder = new AlertDialog.Builder( CommunicationActivity.this )
                            .setTitle( "Scan error" )
                            .setMessage( "Toggle bluetooth OFF and ON and try again. If error persists, toggle airplane mode, restart the app, or reboot mobile device" )
                            .setCancelable( false );



                builder.setPositiveButton( "OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        finish();
                    }
                } );
            }


            builder.show();

            stopScanning();
        }
    };

    /**
     * Asks before putting the lock to sleep and closing the screen; SleepAndExitClickListener does
     * it, refusing while the lock is locking or unlocking.
     */
    void confirmSleepAndExit()
    {
        SleepAndExitClickListener sleep = new SleepAndExitClickListener();
        sleep.activity = this;
        new AlertDialog.Builder( this )
                .setMessage( "Put the lock to sleep and exit?" )
                .setPositiveButton( "Sleep & Exit", sleep )
                .setNegativeButton( "Cancel", null )
                .show();
    }

    /**
     * Scans for the lock; leScanCallback connects when it advertises, scanTimeoutRunnable gives
     * up.
     */
    void startScanning()
    {
        // Both flags reset so results from an earlier scan cannot carry over.
        scanSawDevice = false;
        deviceFound = false;
        showModal( "Searching for lock..." );
        bluetoothAdapter = BLEHelpers.checkBLESupportForAdapter( this );
        // Without an adapter no scan starts, yet the timeout still fires after 20 s. With no
        // advertisement seen, it shows the scan error dialog.
        if( bluetoothAdapter != null )
            bluetoothAdapter.startLeScan( leScanCallback );
        scanHandler.postDelayed( scanTimeoutRunnable, 20000 );
    }

    /**
     * Fires 10 s after a connect unless the first status packet cancels it. It drops the link and
     * only offers closing the screen.
     */
    Runnable connectTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            LogHelper.d( "Communication Activity", "connectTimeout ...");
			connecting = false;

            lockController.doDisconnectDevice();

            hideModal();

			new AlertDialog.Builder( CommunicationActivity.this )
            	.setTitle( "Let's try again" )
                .setMessage( "Unable to connect to ACME. If error persists, toggle airplane mode, restart the app, or reboot mobile device" )
                .setCancelable( false )
				.setPositiveButton( "OK", new DialogInterface.OnClickListener()
            	{
                	@Override
                	public void onClick(DialogInterface dialogInterface, int i)
                	{
                    	finish();
                	}
                } )
				.show();

        }
    };

    /**
     * Stops the scan on the adapter kept from startScanning or onDestroy. With no adapter it only
     * logs.
     */
    void stopScanning()
    {
        LogHelper.d( "Communication Activity", "Stop scanning..."  );

        if( bluetoothAdapter != null )
        {
            bluetoothAdapter.stopLeScan( leScanCallback);
        }
    }

    /**
     * Builds a colon-separated MAC from the setting value, padded to twelve hex digits; for
     * example, 0x1A2B3C4D5E6F becomes "1A:2B:3C:4D:5E:6F" and 0xB2C3D4E5F6 "00:B2:C3:D4:E5:F6".
     * Zero returns "", meaning no fob.
     */
    public String keyfobMacFromInt( long intVal )
    {
        String ret = "";

        if( intVal == 0 )
            return ret;

        String macStr = String.format( "%012x", intVal );

        ret += macStr.substring( 0, 2 ) + ":";
        ret += macStr.substring( 2, 4 ) + ":";
        ret += macStr.substring( 4, 6 ) + ":";
        ret += macStr.substring( 6, 8 ) + ":";
        ret += macStr.substring( 8, 10 ) + ":";
        ret += macStr.substring( 10, 12 );

        return ret.toUpperCase();
    }

    /**
     * Only isLeo2Lock() locks ask the server for serial number and modem type, sending the current
     * location, or 0, 0 while there is none yet. Other locks show the model from lock_type alone,
     * with an empty serial.
     */
    void loadSerialNumber()
    {
        if( !lockController.getLinka().isLeo2Lock() )
        {
            updateModelText();
            return;
        }

        Location location = AppLocationService.getInstance() != null ? AppLocationService.getInstance().getLocation() : null;
        LinkaMerchantAPIServiceImpl.get_serial_number( lockController.getLinka().lock_mac_address,
                location != null ? location.getLatitude() : 0,
                location != null ? location.getLongitude() : 0,
                new Callback<LinkaAPIServiceResponse.SerialNumberResponse>()
        {
            @Override
            public void onResponse( Call<LinkaAPIServiceResponse.SerialNumberResponse> call, Response<LinkaAPIServiceResponse.SerialNumberResponse> response )
            {
                if( LinkaMerchantAPIServiceImpl.check( response, false, null ) )
                {
                    LogHelper.e( CommunicationActivity.logTag, "get Serial Number response" );

                    // A reply without a modem type changes nothing. With one, the serial is
                    // replaced only when the server sent it, so an absent serial leaves the empty
                    // one.
                    if( response.body().data != null  && response.body().data.modem_type != null)
                    {
                        isModemTypeValid = response.body().data.is_modem_type_valid;

                        if( response.body().data.serial_number != null )
                            serialNumber = response.body().data.serial_number;

                        modemTypeName = response.body().data.modem_type;
                        updateModelText();
                    }
                }
                else
                {
                    LogHelper.e( CommunicationActivity.logTag, "get Serial Number invalid" );

                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.SerialNumberResponse> call, Throwable t)
            {
                LogHelper.e( CommunicationActivity.logTag, "get Serial Number failure" );
            }
        } );
    }

    /**
     * Maps three known lock_type values to display names; any other value leaves the model empty.
     * A non-empty modem type name is appended after a space.
     */
    private void updateModelText()
    {
        String modelName = "";
        String lockType = lockController.getLinka().lock_type;

        switch( lockType )
        {
            case "original":
            {
                modelName = "Original ACME";
                break;
            }
            case "leo":
            {
                modelName = "ACME LEO";
                break;
            }
            case "leo2":
            {
                modelName = "LEO 2 Pro";
                break;
            }
        }

        if( !modemTypeName.isEmpty() )
            modelName += " " + modemTypeName;

        textSerial.setText( serialNumber );
        textModel.setText( modelName );
    }


    @OnClick(R.id.icon_tracking)
    void onTrackingIcon()
    {
        // The MAC address goes in the lock_serial_no extra, as in onOpenBikeStatus.
        Intent detailsIntent = new Intent( this, TrackingFragment.class );

        detailsIntent.putExtra( "lock_serial_no", lockController.getLinka().getMACAddress() );

        startActivity( detailsIntent );
    }

    /**
     * While a tamper alert is showing, the panic button silences the siren. Otherwise it sounds
     * the siren through doSiren.
     */
    @OnClick(R.id.panic_button)
    void onSiren()
    {
        if( tamperAlert )
        {
            lockController.stopSiren();

        }
        else
        {
            lockController.doSiren( 3 );
        }
    }

    /**
     * Offers the opposite of the current deploy state. When not suspended it offers to turn
     * airplane mode on; when suspended it offers to turn it off.
     */
    @OnClick(R.id.icon_shipping)
    void onDeploy()
    {
        DialogInterface.OnClickListener listener = null;
        AlertDialog.Builder builder = null;

        if( !lockController.settingConfiguration.deployState.equals( "SUSPEND" ) )
        {
             listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    toggleShippingMode( true );
                }
            };

            builder = new AlertDialog.Builder( this ).setTitle( "Enable airplane mode?" )
					.setMessage( "Airplane mode will turn off all cellular and GPS functionality." )
					.setNegativeButton( "Cancel", null);
        }
        else
        {
             listener = new DialogInterface.OnClickListener()
             {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                     toggleShippingMode( false );
                 }
            };

            builder = new AlertDialog.Builder( this ).setTitle( "Disable airplane mode?" )
					.setNegativeButton( "Cancel", null );
        }

		builder.setPositiveButton( "Yes", listener )
                .show();
    }

    /**
     * A deploy value of true stands for the "SUSPEND" state. The lock is switched first, and only
     * on success is the server told through applyDeployState, which also closes the loading
     * dialog. The dialog's Cancel button only closes the dialog.
     */
    void toggleShippingMode( boolean deploy )
    {
        final String deployState = deploy ? "SUSPEND" : "DEPLOY";

        AlertDialog dialog = new AlertDialog.Builder( this )
                .setMessage( "Loading..." )
                .setPositiveButton( "Cancel", null )
                .setCancelable( false )
                .show();

        lockController.setShippingMode( deploy, new LockController.ResultCallback()
        {
            @Override
            public void onResult(boolean success)
            {
                if( success )
                {
                    applyDeployState( deployState, dialog );
                }
                else
                {
                    if( dialog != null )
                        dialog.dismiss();


                    new AlertDialog.Builder( CommunicationActivity.this )
                            .setMessage( "Error. Unable to complete task" )
                            .setPositiveButton( "OK", null )
                            .show();
                }
            }
        } );
    }

    /**
     * Each call schedules the next one 30 s later, right after starting the request rather than
     * after its answer, so the pace holds even when the server is slow. A missing controller or a
     * lock that is not isLeoLock() returns first, which ends the poll.
     */
    void fetchLock()
    {
        LogHelper.e( logTag, " fetchLock"  );


        if( lockController == null )
            return;

        if( !isLeoLock() )
            return;

        LinkaMerchantAPIServiceImpl.fetch_lock( lockController.getLinka().lock_mac_address, new Callback<LinkaMerchantlockAPIServiceResponse>()
        {
            @Override
            public void onFailure( Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t)
            {
                LogHelper.e( logTag, "fetchLock error" );
            }

            @Override
            public void onResponse( Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response )
            {
                LogHelper.e( logTag, "fetchLock result" );

                if( LinkaMerchantAPIServiceImpl.check( response, false, CommunicationActivity.this ) )
                {
                    LogHelper.e( logTag, "fetchLock result2" );


                       // Active, lost and ping time are taken only when the reply carries a ping
                       // time. Deploy state is taken only when present, and the out-of-service
                       // flag is always taken.
                       if( response.body().data.lastCellPing != null )
                       {
                           if( lockController != null )
                           {
                               lockController.settingConfiguration.active = response.body().data.active;
                               lockController.settingConfiguration.is_lost = response.body().data.is_lost;

                               lockController.settingConfiguration.lastCellPing =  response.body().data.lastCellPing;

                           }
                       }

                        if( response.body().data.deploy_state != null )
                            if( lockController != null )
                            {
                                lockController.settingConfiguration.deployState = response.body().data.deploy_state;
                            }

                        if( lockController != null )
                            lockController.settingConfiguration.out_of_service = response.body().data.out_of_service;



                      // Redraws the recovery, service, ping and rental rows from the refreshed
                      // configuration. The cell text waits for the next refreshStatus.
                      setBikeStatus();
                }


            }
        } );

        if( fetchHandler != null && isLeoLock() )
        {
            fetchHandler.removeCallbacks( fetchLockTask );
            fetchHandler.postDelayed( fetchLockTask, 30000 );
        }
    }

    /**
     * Runs after the lock has accepted the change. On server success the local deploy state
     * follows, and batteryGps becomes 100 for SUSPEND or 0 for DEPLOY; DEPLOY also triggers a
     * state ping. A refusal changes no local state.
     */
    void applyDeployState( String deployState, AlertDialog dialog )
    {
        LinkaMerchantAPIServiceImpl.setDeployState( lockController.getLinka().lock_mac_address, deployState, new Callback<LinkaAPIServiceResponse>()
        {
            @Override
            public void onResponse( Call<LinkaAPIServiceResponse> call, Response<LinkaAPIServiceResponse> response )
            {
                LogHelper.e( CommunicationActivity.logTag, "setDeployState result" );

                if( dialog != null )
                    dialog.dismiss();


                if( LinkaMerchantAPIServiceImpl.check( response, true, CommunicationActivity.this ) )
                {
                    LogHelper.e( CommunicationActivity.logTag, "setDeployState result2" );

                    if( deployState.equals( "SUSPEND" ) )
                    {
                        batteryGps = 100;
                        lockController.settingConfiguration.deployState = "SUSPEND";

                    }
                    else
                    {
                        if( lockController != null )
                            lockController.triggerStatePing();

                        batteryGps = 0;
                        lockController.settingConfiguration.deployState = "DEPLOY";
                    }
                }
            }

            @Override
            public void onFailure( Call<LinkaAPIServiceResponse> call, Throwable t )
            {
                LogHelper.e( CommunicationActivity.logTag, "setDeployState error" );

                Toast.makeText( CommunicationActivity.this, "Please check network", Toast.LENGTH_LONG ).show();

                if( dialog != null )
                    dialog.dismiss();
            }
        } );
    }


    /**
     * On server success, recovery mode is shown as off and cleared in the configuration, so
     * isRecoveryMode reads false on the next redraw.
     */
    void turnOffRecoveryMode( )
    {
        LinkaMerchantAPIServiceImpl.recoveryMode( bicycle.lock_serial_no, new Callback<LinkaAPIServiceResponse>()
        {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse> call, Response<LinkaAPIServiceResponse> response)
            {
                // A refused request leaves recovery mode shown as on.
                if( !LinkaMerchantAPIServiceImpl.check( response, false, null ) )
                    return;

                iconRecovery.setVisibility( View.GONE );

                textRecovery.setText( "OFF" );

              rowRecovery.setEnabled( false );

                if( lockController != null && lockController.settingConfiguration != null )
                    lockController.settingConfiguration.recoveryMode = false;

            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse> call, Throwable t)
            {
                Toast.makeText( CommunicationActivity.this, "Please check network", Toast.LENGTH_LONG ).show();

            }
        } );
    }



    /**
     * Hides the upgrade icon, colours the title blue and disables the row.
     */
    void markFirmwareUpToDate()
    {
      fwUpgrade.setVisibility( View.GONE );

      setBlueColor( titleFirmware );

      rowFirmware.setEnabled( false );
    }

    /**
     * Battery bands: fully charged at 100%, or charging, shows the charged icon without tint.
     * Otherwise, 80% and up uses battery_5, 60 to 79 battery_4, 40 to 59 battery_3 and 20 to 39
     * battery_2, all in blue. Below 20 it uses battery_1 with red text and tint. Example: 65%
     * gives battery_4 in blue, and 15% gives battery_1 in red.
     */
    private void updateBatteryView()
    {
        batteryPercent.setVisibility( View.VISIBLE );
        bikeVoltage.setVisibility( View.VISIBLE  );

        if( lockController.getLinka().isCharged && lockController.getLinka().batteryPercent == 100 )
        {
            batteryImage.setColorFilter( null );
            batteryImage.setImageResource( R.drawable.battery_charged);
            batteryPercent.setText( lockController.getLinka().batteryPercent + "%" );
        }
        else if( lockController.getLinka().isCharging )
        {
            batteryPercent.setText( lockController.getLinka().batteryPercent + "%" );

            batteryImage.setColorFilter( null );
            batteryImage.setImageResource( R.drawable.battery_charged);
        }
        else
        {
            batteryPercent.setText( lockController.getLinka().batteryPercent + "%" );
            setBlueColor(batteryPercent);

            if( lockController.getLinka().batteryPercent == 100 ||
                    lockController.getLinka().batteryPercent >= 80 )

            {
                batteryImage.setImageResource( R.drawable.battery_5 );

                batteryImage.setColorFilter(getResources().getColor( R.color.linka_blue ), PorterDuff.Mode.SRC_IN);


            }
            else if( lockController.getLinka().batteryPercent < 80 &&
                    lockController.getLinka().batteryPercent >= 60 )

            {
                batteryImage.setImageResource( R.drawable.battery_4 );

                batteryImage.setColorFilter(getResources().getColor( R.color.linka_blue ), PorterDuff.Mode.SRC_IN);

            }
            else if( lockController.getLinka().batteryPercent < 60 &&
                    lockController.getLinka().batteryPercent >= 40 )

            {
                batteryImage.setImageResource( R.drawable.battery_3 );

                batteryImage.setColorFilter(getResources().getColor( R.color.linka_blue ), PorterDuff.Mode.SRC_IN);
            }
            else if( lockController.getLinka().batteryPercent < 40 &&
                    lockController.getLinka().batteryPercent >= 20 )

            {
                batteryImage.setImageResource( R.drawable.battery_2 );

                batteryImage.setColorFilter(getResources().getColor( R.color.linka_blue ), PorterDuff.Mode.SRC_IN);

            }
            else
            {
                batteryPercent.setText( lockController.getLinka().batteryPercent + "%" );
                batteryPercent.setTextColor( Color.RED  );

                batteryImage.setImageResource( R.drawable.battery_1 );

                batteryImage.setColorFilter(getResources().getColor(R.color.linka_red), PorterDuff.Mode.SRC_IN);
            }
        }


        // The panic button background and tamperAlert follow the lock's tamper flag on every
        // redraw.
        if( lockController.getLinka().isTamperAlert() )
        {
            panicButton.setBackground( getResources().getDrawable( R.drawable.panic_red_button) );
            tamperAlert = true;
        }
        else
        {
            panicButton.setBackground( getResources().getDrawable( R.drawable.panic_blue_button) );
            tamperAlert = false;
        }


        // Locked and unlocked states leave the slider usable and show the battery unless a swipe
        // is under way. Locking and unlocking make it unclickable until the next state arrives.
        // With none of the four flags set, the slider is left as it was.
        if( lockController.getLinka().isLocked )
        {
            swipeButton.setMassageText( "Press & slide to unlock" );
            swipeButton.setCurrentState( 2 );
            swipeButton.setCircleClickable( true );

            if( !swipeActive )
                batteryImage.setVisibility( View.VISIBLE );

        }
        else if( lockController.getLinka().isUnlocked )
        {
            if( !swipeActive )
            batteryImage.setVisibility( View.VISIBLE );

            swipeButton.setMassageText( "Press & slide to lock" );
            swipeButton.setCurrentState( 1 );
            swipeButton.setCircleClickable( true );
        }
        else if( lockController.getLinka().isLocking )
        {
            swipeButton.setMassageText( "Locking" );
            swipeButton.setCurrentState( 5 );
            swipeButton.setCircleClickable( false );
        }
        else if( lockController.getLinka().isUnlocking )
        {
            swipeButton.setMassageText( "Unlocking" );
            swipeButton.setCurrentState( 6 );
            swipeButton.setCircleClickable( false );
        }
    }

    /**
     * Receives every advertisement while scanning. The lock is matched by its exact MAC.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            LogHelper.d( "Communication Activity", device.getAddress() + device.getName() );
            LogHelper.d( "Communication Activity", "Searching for lock " + lockController.getLinka().lock_mac_address );
            // Any advertisement counts here, so the timeout dialog can tell a scan that saw
            // nothing from one that missed the lock.
            scanSawDevice = true;


            // connect to the first advertisement carrying the lock's MAC address
            if( device.getAddress().equals( lockController.getLinka().lock_mac_address ) && !deviceFound )
            {
                // Set first, so a second matching advertisement arriving before the scan stops is
                // ignored.
                deviceFound = true;
                stopScanning();
                if( scanHandler != null )
                    scanHandler.removeCallbacks( scanTimeoutRunnable );


                // An already connected lock needs no new connect; the scan simply ends.
                if( !lockController.getLinka().isConnected )
                {

                    // Drops any stale link before connecting and restarts the 10 s connect
                    // timeout. showModal hides the dialog shown before, as the hideModal call
                    // ahead of it does.
                    disconnectDevice();
                     lockController.doConnectDevice();
				    connectHandler.postDelayed( connectTimeoutRunnable, 10000 );
                    connecting = true;

					hideModal();
				showModal( "Connecting..." );
                }
            }
            // same address prefix but a different address: the lock advertises in DFU mode
            else if( !device.getAddress().equals( lockController.getLinka().lock_mac_address ) &&
                    device.getAddress().substring( 0, 16 ).equals( lockController.getLinka().lock_mac_address .substring( 0, 16 ) ) )
            {
                // Ends the scan and its timeout before showing the wait message, so no timeout
                // dialog follows it.
                scanHandler.removeCallbacks( scanTimeoutRunnable );
                stopScanning();
                

                hideModal();
                new AlertDialog.Builder( CommunicationActivity.this )
                        .setTitle( "Device is in DFU mode" )
                        .setMessage("Wait two minutes and retry connection")
                        .setPositiveButton( "OK", null )
                        .show();
            }

        }
    };

    /**
     * Thin wrapper used to drop any existing link before reconnecting from the scan callback.
     */
    void disconnectDevice()
    {
        lockController.doDisconnectDevice();
    }
}
