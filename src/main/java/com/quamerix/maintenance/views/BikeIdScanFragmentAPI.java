/*
 * Map-and-scan screen for a fleet of bike locks. It loads the merchant's bikes into
 * DataObjectsStorage and draws them as tinted, filterable markers with geoblock polygons. It runs
 * BLE scans that list only advertisers whose MAC maps to a known bike, pairs with a picked lock,
 * and sends remote lock, unlock and siren commands whose status it polls until done. Control
 * starts in onViewCreated (fetch, location, list adapter) and onMapReady (geoblocks, map
 * listeners). After that, user events and several Handler runnables drive it: periodic fetch, scan
 * stop timeout, scan watchdog, search debounce and command polling. Selecting a bike by marker,
 * search or refetch fills the footer from selectedBicycle. nearbyDevices and nearbyLocks are
 * filled together by BLEHelpers and read by the adapter at the same position.
 */
package com.quamerix.maintenance.views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.widget.ListView;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.quamerix.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockAdvertisingData;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.common.LockState;
import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.common.LockStatusFormatter;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceManager;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.helpers.BLEHelpers;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.linkaapikit.module.model.Linka;
import com.quamerix.linkaapikit.module.widget.LockController;
import com.quamerix.maintenance.AppDelegate;
import com.quamerix.maintenance.MainActivity;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.helpers.AppLocationService;
import com.quamerix.maintenance.helpers.Helpers;
import com.quamerix.maintenance.helpers.SearchResultsAdapter;
import com.quamerix.maintenance.objects.Bicycle;
import com.quamerix.maintenance.objects.DataObjectsStorage;
import com.quamerix.maintenance.objects.Geoblock;
import com.rey.material.widget.Slider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
This fragment scans for and associates to nearby bluetooth devices.
Used to selectively unlock and remotely control bicycles
*/
public class BikeIdScanFragmentAPI extends Fragment implements OnMapReadyCallback {



    /**
     * Rows are counted from mItems, which setList fills from nearbyLocks. The checkbox, lock and
     * bump icons are read from the outer static nearbyDevices at the same position. Both lists
     * must therefore hold the same devices in the same order for a row to show a consistent name
     * and icons.
     */
    public static class BluetoothLEDeviceListAdapter extends RecyclerView.Adapter<BluetoothLEDeviceListAdapter.ViewHolder> {

        /**
         * Filled only through setList, which clears and refills this list in place.
         */
        public List<Linka> mItems = new ArrayList<Linka>();
        public Context context;
        public OnClickDeviceItemListener onClickDeviceItemListener;

        public BluetoothLEDeviceListAdapter(Context context) {
            this.context = context;
            this.mItems = new ArrayList<>();
        }

        @Override
        public BluetoothLEDeviceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ble_device, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Shows the bump icon only when the formatted status-flag text contains "BUMP"; otherwise
         * the icon takes no space (GONE). Each call also writes an error-level log line.
         */
        void updateBumpIcon(ImageView bumpView, LockAdvertisingData advData)
        {
            LogHelper.e("BikeIdScanFragmentApi","show Lock Bump Icon");
            boolean showBump = LockStatusFormatter.formatStatus(advData.getStatusFlags()).contains("BUMP");
            bumpView.setVisibility(showBump ? View.VISIBLE : View.GONE);
        }

        void updateLockIcon(ImageView lockView, LockState lockState)
        {
            // updateLockIcon picks the icon only from whether lockState is UNLOCKED.
            boolean unlocked = lockState.value == LockState.UNLOCKED;
            lockView.setImageResource(unlocked ? R.drawable.open_white_linka : R.drawable.close_white_linka);
        }

        /**
         * Hides the icon for a missing bicycle or one that is not a Leo lock. Otherwise it tints
         * the icon: grey by default, green for an active bike with rental_bitmask 0 or 1, orange
         * for an active bike with 10 or 100. An inactive bike, or an active one with any other
         * bitmask, stays grey. Example: active with bitmask 100 gives "#ed960b".
         */
        void updateCellIcon(ImageView cellView, Bicycle bicycle)
        {
            if(bicycle == null)
            {
                cellView.setVisibility(View.GONE);
                return;
            }

            if(!bicycle.isLeoLock())
            {
                cellView.setVisibility(View.GONE);
                return;
            }
            String color = "#aaaaaa";
            if(bicycle.active)
            {
                switch(bicycle.rental_bitmask)
                {
                    case 0:
                    case 1:
                        color = "#27c441"; //green
                        break;
                    case 10:
                    case 100:
                        color = "#ed960b"; //orange
                        break;
                }
            }
            int color_int = Color.parseColor(  color);

            // SRC_IN keeps the icon's alpha shape and replaces its colour with the chosen one.
            cellView.setColorFilter(color_int, android.graphics.PorterDuff.Mode.SRC_IN);
            cellView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBindViewHolder(BluetoothLEDeviceListAdapter.ViewHolder holder, int position) {

            // When nearbyDevices is shorter than mItems, the holder keeps whatever it showed
            // before, including its previous linka, position and listener.
            if (position >= nearbyDevices.size()) {  // avoids IndexOutOfBoundsException
                return;
            }

            Linka deviceLinka = mItems.get(position);
            // Read at the same index as mItems. This is the device whose isChecked flag and
            // advertising data drive the row.
            BluetoothLEDevice deviceBLE = nearbyDevices.get(position);

            LockAdvertisingData advData = deviceBLE.getAdvData();
            LockState lockstate = advData.getLockState();

            // A recycled holder's listener still carries its old position, so it stays quiet here.
            holder.suppressCallbacks = true;
            holder.deviceCheck.setChecked(deviceBLE.isChecked);
            holder.suppressCallbacks = false;

            String name = deviceLinka.getName();
            String mac = deviceLinka.getMACAddress();
            // An empty or null name shows "Unknown device". Otherwise the MAC is mapped to a bike
            // number, and 0 or -1 count as "no number" and fall back to the MAC. Example: an id of
            // 12 shows "Bike 12".
            if(name != null && name.length() > 0) {

                int bikeId = DataObjectsStorage.getBikeIdFromMac(mac);
                if(bikeId != 0 && bikeId != -1) {
                    holder.deviceName.setText("Bike " + bikeId);
                }
                else
                {
                    holder.deviceName.setText(mac);
                }
            }
            else
            {
                holder.deviceName.setText("Unknown device");
            }


            // Looked up by MAC; a null result makes updateCellIcon hide the cell icon.
            Bicycle bicycle =  DataObjectsStorage.getBicycle(mac);

            updateCellIcon(holder.deviceCellState, bicycle);
            updateLockIcon(holder.deviceLockState, lockstate);
            updateBumpIcon(holder.deviceBumpState, advData);

            // The click and check handlers report exactly these values, so they are refreshed on
            // every bind to keep a recycled holder from reporting an earlier row.
            holder.linka = deviceLinka;
            holder.position = position;
            holder.listener = onClickDeviceItemListener;

        }

        @Override
        public int getItemCount() {
            // Counts mItems, while binding is bounded by nearbyDevices.
            return mItems.size();
        }

        /**
         * Copies element by element, so later changes to the caller's list reach the adapter only
         * on the next setList.
         */
        public void setList(List<Linka> items) {
            mItems.clear();
            for (Linka item : items) {
                mItems.add(item);
            }
        }

        public void setOnClickDeviceItemListener(OnClickDeviceItemListener onClickDeviceItemListener) {
            this.onClickDeviceItemListener = onClickDeviceItemListener;
        }

        /**
         * position is the adapter position recorded at the last bind. The fragment's
         * implementation uses it to index nearbyDevices.
         */
        public interface OnClickDeviceItemListener {
            void onClickDeviceItem(Linka device, int position);
            void onSelectDevice(Linka device, int position, boolean selected);
        }

        /**
         * Views are filled by the generated ViewBinding. linka, position and listener are set on
         * every onBindViewHolder.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.device_name)
            TextView deviceName;

            @BindView(R.id.layout)
            View layout;

            @BindView(R.id.device_lock_state)
            ImageView deviceLockState;


            @BindView(R.id.device_bump_state)
            ImageView deviceBumpState;

            @BindView(R.id.device_cell_state)
            ImageView deviceCellState;

            @BindView(R.id.item_check_box)
            CheckBox deviceCheck;

            Linka linka;
            int position;
            OnClickDeviceItemListener listener;
            /**
             * True only while onBindViewHolder sets the checkbox programmatically, so that change
             * is not reported as a user selection.
             */
            boolean suppressCallbacks = false;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }

            @OnClick(R.id.layout)
            void onClickItemCell() {
                // Clicks are dropped before the first bind sets a listener and while bind is
                // updating the row.
                if (listener != null && !suppressCallbacks) {
                    listener.onClickDeviceItem(linka, position);
                }
            }

            @OnCheckedChanged(R.id.item_check_box)
            void onBoxChecked(boolean isChecked) {
                // Forwards the user's new checked state together with the row's bound device and
                // position.
                if (listener != null && !suppressCallbacks) {
                    listener.onSelectDevice(linka, position, isChecked);
                }
            }
        }
    }


    /**
     * Replaced with a new ProgressDialog on each showModal with a different message; hideModal
     * hides the current one.
     */
    ProgressDialog progressDialog;
    AlertDialog alertDialog;
    Unbinder unbinder;
    private GoogleMap map;
    SupportMapFragment mapFragment;
    Marker selectedMarker;
    Bicycle selectedBicycle;
    /**
     * Id of the most recent remote command. commandStatusRunnable reads it when it runs, so a
     * newer command takes over the polling.
     */
    String commandId;
    /**
     * Decoded and scaled lazily on the first addBicycleMarker. All four are created together,
     * guarded by bicycleIcon alone.
     */
    Bitmap bicycleIcon, maintenanceIcon, lowBatteryIcon, warningIcon;
    /**
     * Set true only once a scan has actually been started in setScanning's delayed runnable, and
     * false on every stop. Both scan callbacks drop results while it is false.
     */
    boolean scanning = false;
    /**
     * Consecutive watchdog firings without any scan result. Any result and onResume reset it; past
     * 3 it raises the scan-failure alert.
     */
    int scanCheckCount =0;

    @BindView(R.id.layout_bluetooth)
    LinearLayout layoutBluetooth;

    @BindView(R.id.lock_id)
    public EditText lockId;

    @BindView(R.id.page_bluetooth)
    LinearLayout pageBluetooth;

    @BindView(R.id.tv_page_bluetooth)
    TextView tvPageBluetooth;

    @BindView(R.id.page_cellular)
    LinearLayout pageCellular;

    @BindView(R.id.tv_page_cellular)
    TextView tvPageCellular;

    @BindView(R.id.layout_cellular)
    LinearLayout layoutCellular;

    @BindView(R.id.footer_remote_command)
    public LinearLayout footerRemoteCommand;

    @BindView(R.id.remote_bike_id)
    TextView remoteBikeId;

    @BindView(R.id.remote_mac)
    TextView remoteMac;

    @BindView(R.id.remote_rental)
    TextView remoteRental;

    @BindView(R.id.remote_cell)
    TextView remoteCell;

    @BindView(R.id.remote_state)
    TextView remoteState;

    @BindView(R.id.remote_battery)
    TextView remoteBattery;

    @BindView(R.id.scan_nearby)
    LinearLayout scan;

    @BindView(R.id.scan_message)
    TextView scanMessage;

    @BindView(R.id.search_not_found)
    TextView searchNotFound;


    @BindView(R.id.remote_btn_tracking)
    LinearLayout remoteBtnTracking;

    @BindView(R.id.remote_btn_unlock)
    LinearLayout remoteBtnUnlock;

    @BindView(R.id.remote_btn_lock)
    LinearLayout remoteBtnLock;


    @BindView(R.id.remote_btn_maintenance)
    LinearLayout remoteBtnMaintenance;

    @BindView(R.id.remote_btn_siren)
    LinearLayout remoteBtnSiren;


    /**
     * Auto-centring happens once: in onMapReady when a last location exists, otherwise on the
     * first location update after the map is ready.
     */
    boolean centeredOnLocation;
    private Location lastLocation;
    LatLng lastLatLng;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Butterknife binding must come before any @BindView field below is used; onDestroyView
        // releases it.
        View view = inflater.inflate(R.layout.scan_fragment, container, false);
        unbinder = ButterKnife.bind(this, view);

        // Both checks only warn; the view is built and returned either way.
        if (!MainActivity.isLocationEnabled(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Location Services Required")
                    .setMessage("Please turn on Location")
                    .setPositiveButton("OK", null).show();
        }
        if (!MainActivity.checkLocationPermissions(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Location Permissions Required")
                    .setMessage("Please grant location permissions")
                    .setPositiveButton("OK", null).show();
        }

        // The map fragment is nested in this layout, so it is found through the child fragment
        // manager. onMapReady runs later, asynchronously.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Starts on the Bluetooth tab with the footer and the not-found label hidden.
        layoutBluetooth.setVisibility(View.VISIBLE);
        layoutCellular.setVisibility(View.GONE);
        footerRemoteCommand.setVisibility(View.GONE);
        searchNotFound.setVisibility(View.GONE);
        // Placeholder until getMerchantLocks writes a result or an error message here.
        scanMessage.setText("Loading bikes...");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the scan sets scanning false, so late callbacks stop touching views, and the
        // watchdog is removed so it cannot restart it. scanMessage may already be null here.
        onStopScan();
        scanCheckHandler.removeCallbacks(scanCheckRunnable);
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;
        // Clears anything drawn before the map was handed over. getGeoblocks then draws the cached
        // polygons at once or fetches them.
        map.clear();
        getGeoblocks();
        try {
            // The location layer and the initial camera need fine-location permission. Anything
            // thrown here is logged and the map setup below still runs.
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                map.setMyLocationEnabled(true);

                lastLocation = AppLocationService.getInstance().getLocation();
                if (lastLocation != null) {
                    centeredOnLocation = true;
                    lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    // Zoom 13 on the last known location. Without one, the first location update
                    // centres the camera at zoom 15 instead.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 13));
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Marker, info-window and map-tap listeners are installed whether or not location
        // permission was granted.
        setupMapListeners();

        //reposition the GPS button
        if(mapFragment.getView() == null)
            return;
        View locationCompass = ((View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationCompass.getLayoutParams();
        // Passing 0 removes the top alignment so that the bottom alignment added next takes
        // effect. The margins are raw pixels, 30 on the right and bottom.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutParams.setMargins(0,0,30,30);

    }



    void refreshMarkers()
    {
        // Before the map is ready there is nothing to draw on; the next fetch draws the bikes.
        if (map == null)
            return;
        // clear removes markers and polygons alike, so the geoblocks are redrawn after the bikes.
        // Any earlier selectedMarker is no longer on the map.
        map.clear();

        for(Bicycle bike: DataObjectsStorage.bicycleList) {
            addBicycleMarker(bike, false, false);

        }
        setGeoblocksOnMap();
    }


    /**
     * A bike's own state picks its icon, colour and visibility. The icon is decided in priority
     * order: maintenance, then battery at or below 10%, then any alert flag, then a plain bicycle.
     * Only the first matching category's filter applies. selected forces the marker onto the map
     * even when the filters hide it, and makes it the selected marker. center moves the camera to
     * zoom 15. The return value is null when the marker is not drawn.
     */
    Marker addBicycleMarker(Bicycle bike, boolean selected, boolean center)
    {
        MarkerOptions marker = new MarkerOptions();

        marker.position(new LatLng(bike.latitude, bike.longitude));
        String bikeName;

        // lock_number 0 is treated as "no number": the title falls back to the serial. Otherwise
        // lock_number 7 gives "Bike 7".
        if(bike.lock_number == 0)
        {
            bikeName = bike.lock_serial_no;
        }
        else{
            bikeName = "Bike " + Integer.toString(bike.lock_number) ;
        }
        marker.title(bikeName);
        // Sizes are in dp and converted per screen density. At 480 dpi the 25x40 dp bicycle
        // becomes 75x120 px.
        if(bicycleIcon == null) {
            bicycleIcon = BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.bicycle);
            bicycleIcon = Bitmap.createScaledBitmap(bicycleIcon, (int) convertDpToPixel(25), (int) convertDpToPixel(40), false);

            maintenanceIcon = BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.maintenance_icon);
            maintenanceIcon = Bitmap.createScaledBitmap(maintenanceIcon, (int) convertDpToPixel(30), (int) convertDpToPixel(30), false);

            lowBatteryIcon = BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.map_low_battery);
            lowBatteryIcon = Bitmap.createScaledBitmap(lowBatteryIcon, (int) convertDpToPixel(35), (int) convertDpToPixel(18), false);

            warningIcon = BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.map_warning);
            warningIcon = Bitmap.createScaledBitmap(warningIcon, (int) convertDpToPixel(30), (int) convertDpToPixel(30), false);
        }
        // Green is kept when the bike is in service and its bitmask matches neither case below.
        String color =  "#27c441";
        boolean show = true;
        boolean maintenanceRequired = false;

        if(bike.maintenance_required)
        {
            marker.icon( setBitmapColor(maintenanceIcon, "#e22904"));
            maintenanceRequired = true;
            // Plain assignment here gives the same result as &= because show is still true at this
            // point.
            show = filterMaintenance; //red
        }
        else if(bike.lock_battery_percent <= 10)
        {
            marker.icon(  setBitmapColor(lowBatteryIcon, "#e22904"));
            maintenanceRequired = true;
            show &= filterBattery; //red
        }
        else if(bike.alert_theft ||
                bike.alert_geoblock ||
                bike.alert_low_battery ||
                bike.alert_critical_battery ||
                bike.alert_stall ||
                bike.alert_long_rental ||
                bike.alert_unlocked ||
                bike.alert_cell_disconnect ||
                bike.alert_cell_inactivity ||
                bike.alert_recover_lost ||
                bike.alert_resolve_charge ||
                bike.alert_gps ||
                bike.alert_knocked_over ||
                bike.alert_crash)
        {
            marker.icon(  setBitmapColor(warningIcon, "#e22904"));
            maintenanceRequired = true;
            show &= filterAlert; //red
        }
        else{
            show &= filterNoIssue;
        }

        // The colour only tints the plain bicycle icon, because issue icons already carry red. The
        // out-of-service and rental filters still gate visibility for every bike.
        if(bike.out_of_service)
        {
            color =  "#8d8d8d"; //grey
            show &= filterOffline;
        }
        else {
            switch (bike.rental_bitmask) {
                case 0:
                case 1:
                    color = "#27c441"; //green
                    show &= filterAvailable;
                    break;
                case 10:
                case 100:
                    color = "#ed960b"; //orange
                    show &= filterRental;
                    break;
                // Other bitmask values keep green and pass no rental filter.
                default:
                    break;
            }
        }

        if(!maintenanceRequired)
            marker.icon(  setBitmapColor(bicycleIcon, color));

        // The ternary binds tighter than &=, so this reads show &= (locked ? filterLock :
        // filterUnlock). A null lock_state counts as unlocked.
        show &= bike.lock_state != null &&  bike.lock_state.equals("Locked") ?  filterLock :  filterUnlock;

        Date dateThreshold ;

        // Same ladder as the slider labels in onFilter. 10 gives the epoch (no cut-off), 8-9 gives
        // 90 days, 6-7 gives 30, 4-5 gives 7, 2-3 gives 3, 1 gives 1 day and 0 gives 8 hours.
        // Example: timeFilter 5 gives now minus 604,800,000 ms.
        if(timeFilter>9)
            dateThreshold= new Date(0);
        else if(timeFilter>=8)
            dateThreshold = new Date(new Date().getTime() - (60000L *60 *24 *90));
        else if(timeFilter>=6)
            dateThreshold = new Date(new Date().getTime() - (60000L *60 *24 *30));
        else if(timeFilter>=4)
            dateThreshold = new Date(new Date().getTime() - (60000L *60 *24 *7));
        else if(timeFilter>=2)
            dateThreshold = new Date(new Date().getTime() - (60000L *60 *24 *3));
        else if(timeFilter>=1)
            dateThreshold = new Date(new Date().getTime() - (60000L *60 *24));
        else
            dateThreshold = new Date(new Date().getTime() - (60000L *60 *8));

        // A bike with no lastActivity is never hidden by the time filter.
        if(bike.lastActivity != null && bike.lastActivity.before(dateThreshold))
            show = false;



        Marker newMarker =  null;
        if(show || selected) {
            newMarker = map.addMarker(marker);
            // The serial number stored as the tag is what the marker and info-window listeners
            // pass to selectBicycle.
            newMarker.setTag(bike.lock_serial_no);
            if(selected)
            {
                selectedMarker = newMarker;
                newMarker.showInfoWindow();
            }

        }

        // The camera moves even when the marker was not drawn.
        if(center) {
            LatLng newloc = new LatLng(bike.latitude, bike.longitude);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(newloc, 15));
        }
        return newMarker;
    }

    /**
     * Defaults show every bike except out-of-service ones, and timeFilter 10 means no time
     * cut-off. The filter dialog writes them back when it is cancelled.
     */
    boolean filterAvailable = true;
    boolean filterRental = true;
    boolean filterOffline = false;
    boolean filterMaintenance = true;
    boolean filterBattery = true;
    boolean filterAlert = true;
    boolean filterNoIssue = true;
    boolean filterUnlock = true;
    boolean filterLock = true;
    int timeFilter = 10;

    @OnClick(R.id.filter_times)
    public void onFilter() {
        // Filtering needs the loaded bike list to redraw from.
        if(DataObjectsStorage.bicycleList.size() == 0)
        {

            new AlertDialog.Builder(getActivity())
                    .setMessage("Loading bikes... Please wait and try again")
                    .setNegativeButton("OK", null).show();
            return;
        }
        // custom dialog
        final Dialog dialog = new Dialog (getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.filter_dialog);

        LinearLayout all = dialog.findViewById(R.id.filter_all) ;
        LinearLayout none = dialog.findViewById(R.id.filter_none) ;
        LinearLayout filter1 = dialog.findViewById(R.id.filter_content_1) ;
        LinearLayout filter2 = dialog.findViewById(R.id.filter_content_2) ;
        LinearLayout filter3 = dialog.findViewById(R.id.filter_content_3) ;
        CheckBox availableCheck = dialog.findViewById(R.id.filter_check_available) ;
        CheckBox rentalCheck = dialog.findViewById(R.id.filter_check_rental) ;
        CheckBox maintenanceCheck = dialog.findViewById(R.id.filter_check_maintenance) ;
        CheckBox batteryCheck = dialog.findViewById(R.id.filter_check_battery) ;
        CheckBox offlineCheck = dialog.findViewById(R.id.filter_check_offline) ;
        CheckBox alertCheck = dialog.findViewById(R.id.filter_check_alert) ;
        CheckBox noIssueCheck = dialog.findViewById(R.id.filter_check_no_issue) ;
        CheckBox unlockCheck = dialog.findViewById(R.id.filter_check_unlock) ;
        CheckBox lockCheck = dialog.findViewById(R.id.filter_check_lock) ;
        Slider timeSlider = dialog.findViewById(R.id.date_slider);
        TextView timeSliderText = dialog.findViewById(R.id.date_silder_text);
        ImageView close = dialog.findViewById(R.id.close_filter);

        // All three filter sections are forced visible whatever the layout's initial state.
        filter1.setVisibility(View.VISIBLE);
        filter2.setVisibility(View.VISIBLE);
        filter3.setVisibility(View.VISIBLE);

        availableCheck.setChecked(filterAvailable);
        rentalCheck.setChecked(filterRental);
        maintenanceCheck.setChecked(filterMaintenance);
        batteryCheck.setChecked(filterBattery);
        offlineCheck.setChecked(filterOffline);
        alertCheck.setChecked(filterAlert);
        noIssueCheck.setChecked(filterNoIssue);
        unlockCheck.setChecked(filterUnlock);
        lockCheck.setChecked(filterLock);
        timeSlider.setPrimaryColor(Color.BLUE);
        timeSlider.setSecondaryColor(Color.GRAY);
        // The 0 to 10 range matches the ladder used by addBicycleMarker and by the label listener
        // below.
        timeSlider.setValueRange(0,10,false);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
        // The label text is written only by this listener, from the slider's current value.
        timeSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener()
        {
            @Override
            public void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue)
            {
                int value = timeSlider.getValue();
                if(value >9)
                    timeSliderText.setText("All Time");
                else if(value >=8)
                    timeSliderText.setText("Last 3 month");
                else if(value >=6)
                    timeSliderText.setText("Last 1 month");
                else if(value >=4)
                    timeSliderText.setText("Last 1 week");
                else if(value >=2)
                    timeSliderText.setText("Last 3 days");
                else if(value >=1)
                    timeSliderText.setText("Last 1 day");
                else
                    timeSliderText.setText("Last 8 hours");
            }
        });
        // Moving away first means the next setValue is a change in position, which gives the
        // listener a chance to write the label for the stored timeFilter.
        timeSlider.setValue(0.2f,false);
        timeSlider.setValue(timeFilter,false);

        // The close icon cancels the dialog, and any other cancel comes here too, so every way of
        // closing it commits the current checkbox and slider state.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                filterAvailable = availableCheck.isChecked();
                filterRental = rentalCheck.isChecked();
                filterMaintenance = maintenanceCheck.isChecked();
                filterOffline = offlineCheck.isChecked();
                filterBattery = batteryCheck.isChecked();
                filterLock = lockCheck.isChecked();
                filterUnlock = unlockCheck.isChecked();
                filterNoIssue = noIssueCheck.isChecked();
                filterAlert = alertCheck.isChecked();
                timeFilter = timeSlider.getValue();

                // Redraws every marker under the new filters, followed by the geoblocks.
                refreshMarkers();
            }
        });

    }


    /**
     * Does nothing when detached. Otherwise it copies nearbyLocks into the adapter and notifies it
     * on the UI thread, because scan callbacks can call this from other threads.
     */
    void updateDeviceList() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceListAdapter == null) {
                    return;
                }
                // fill device adapter's data
                deviceListAdapter.setList(nearbyLocks);
                deviceListAdapter.notifyDataSetChanged();
            }
        });
    }

    boolean canNotify = true;
    /**
     * Throttles notifies to one per 500 ms. The first call schedules one and clears canNotify, and
     * calls before it fires return early. Example: 10 results within 200 ms cause a single notify
     * 500 ms after the first.
     */
    void scheduleListRefresh() {
        if (!canNotify) {
            return;
        }

        canNotify = false;

        // A Handler made this way uses the calling thread's looper; the callers shown run on the
        // UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                canNotify = true;
                deviceListAdapter.notifyDataSetChanged();
            }
        }, 500);
    }

    /***                                                                            ***/
    /*** *********************************** UI EVENT **************************************/
    /***                                                                            ***/

    @OnClick(R.id.scan_nearby)
    void onScan() {

        // Scan results are matched against the loaded bikes, so scanning before they arrive would
        // list nothing.
        if(DataObjectsStorage.bicycleList.size() == 0)
        {
            scanMessage.setText("Ensure your phone is connected to the internet.");
            Toast.makeText(getActivity(), "Loading bikes. Ensure your phone is connected to the internet", Toast.LENGTH_LONG).show();
            return;
        }
        // Fetches the adapter again each time; setScanning does nothing while it is null.
        bluetoothAdapter = BLEHelpers.checkBLESupportForAdapter(getActivity());
        setScanning(true);
    }

    /**
     * Lists the bikes whose serial or number contains the search text; picking one pairs up with
     * it by serial.
     */
    void showBikePicker() {
        // The adapter filters a copy of bicycleList using the current search text.
        Dialog dialog = new Dialog(getActivity());
        ListView list = new ListView(getActivity());
        SearchResultsAdapter adapter = new SearchResultsAdapter(getActivity(), R.layout.search_results_dialog_row,
                new ArrayList<>(DataObjectsStorage.bicycleList));
        adapter.getFilter().filter(lockId.getText().toString());
        list.setAdapter(adapter);
        // The listener needs the fragment to stop the scan and pair, the filtered adapter to map a
        // row to a Bicycle, and the dialog to close it.
        BikePickerClickListener picker = new BikePickerClickListener();
        picker.fragment = this;
        picker.adapter = adapter;
        picker.dialog = dialog;
        list.setOnItemClickListener(picker);
        dialog.setContentView(list);
        dialog.show();
    }

    @OnClick (R.id.layout_unlock_all)
    void onUnlockAll() {
        // Needs at least one nearby device.
        if (nearbyDevices.size() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("No bikes nearby")
                    .setNegativeButton("OK", null).show();
            return;
        }

        AlertDialog waitDialog = new AlertDialog.Builder(getActivity())
                .setMessage("Loading...")
                .setCancelable(false).show();
        // The non-cancellable wait dialog is shown for 1000 ms. The addresses are gathered when
        // the delay ends, not at the time of the click.
        final int TIMEOUT_INTERVAL = 1000;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                waitDialog.dismiss();
                Intent remoteUnlock = new Intent(getActivity(), BulkCommandActivity.class);
                ArrayList<String> addresses = new ArrayList<>();
                for (BluetoothLEDevice d : nearbyDevices) {
                    addresses.add(d.getAddress());
                }
                remoteUnlock.putExtra("command", "unlock");
                // The extra named lock_serial_no carries the devices' Bluetooth addresses.
                remoteUnlock.putExtra("lock_serial_no", addresses);
                startActivity(remoteUnlock);
            }
        }, TIMEOUT_INTERVAL);
    }

    @OnClick (R.id.layout_lock_all)
    void onLockAll() {
        // Same flow as onUnlockAll, sending the "lock" command instead.
        if (nearbyDevices.size() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("No bikes nearby")
                    .setNegativeButton("OK", null).show();
            return;
        }

        AlertDialog waitDialog = new AlertDialog.Builder(getActivity())
                .setMessage("Loading...")
                .setCancelable(false).show();
        final int TIMEOUT_INTERVAL = 1000;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                waitDialog.dismiss();
                Intent remoteLock = new Intent(getActivity(), BulkCommandActivity.class);
                ArrayList<String> addresses = new ArrayList<>();
                for (BluetoothLEDevice d : nearbyDevices) {
                    addresses.add(d.getAddress());
                }
                remoteLock.putExtra("command", "lock");
                // As in onUnlockAll, these are device addresses gathered after the delay.
                remoteLock.putExtra("lock_serial_no", addresses);
                startActivity(remoteLock);
            }
        }, TIMEOUT_INTERVAL);
    }

    @OnClick (R.id.layout_cellular)
    void onCellularButton() {
        // setScanning(false) leaves the watchdog pending, so it is removed here to keep it from
        // restarting the scan on this tab.
        setScanning(false);
        scanCheckHandler.removeCallbacks(scanCheckRunnable);

        layoutBluetooth.setVisibility(View.GONE);
        layoutCellular.setVisibility(View.VISIBLE);
        pageBluetooth.setBackgroundResource(R.drawable.rounded_border);
        pageCellular.setBackgroundResource(R.drawable.rounded_rectangle);
        tvPageBluetooth.setTextColor(getResources().getColor(R.color.linka_blue));
        tvPageCellular.setTextColor(Color.WHITE);

        footerRemoteCommand.setVisibility(View.GONE);
    }

    @OnClick (R.id.layout_bluetooth)
    void onBluetoothButton() {
        hideKeyboard();
        // Restarts the scan, which also re-arms the stop timeout and the watchdog.
        setScanning(true);
        layoutBluetooth.setVisibility(View.VISIBLE);
        layoutCellular.setVisibility(View.GONE);
        pageBluetooth.setBackgroundResource(R.drawable.rounded_rectangle);
        pageCellular.setBackgroundResource(R.drawable.rounded_border);
        tvPageCellular.setTextColor(getResources().getColor(R.color.linka_blue));
        tvPageBluetooth.setTextColor(Color.WHITE);

        footerRemoteCommand.setVisibility(View.GONE);
    }

    @OnClick (R.id.remote_btn_lock)
    void onRemoteLock() {

        // The modal has a Close button. It stays up while the command is polled, and each status
        // text replaces it.
        showModal("Sending command...", true);

        // selectedBicycle is set by selectBicycle; the footer holding this button appears only
        // after a selection. On success the command id is stored and the first poll runs 2 s
        // later.
        LinkaMerchantAPIServiceImpl.command_lock(selectedBicycle.lock_serial_no, new Callback<LinkaAPIServiceResponse.CommandStatusResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Response<LinkaAPIServiceResponse.CommandStatusResponse> response) {
                // The error is extracted before check so its message can be shown when check
                // rejects the response.
                LinkaAPIServiceResponse error = LinkaAPIServiceManager.extractErrorFromResponse(response);
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    commandId = response.body().data.command_id;
                    stopScanHandler.postDelayed(commandStatusRunnable, 2000);
                } else {
                    hideModal();
                    if(error!=null && error.message != null) {
                        Toast.makeText(getActivity(), error.message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Throwable t) {
                hideModal();
                Toast.makeText(getActivity(), "Please check network", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads commandId when it runs, not when it is posted.
     */
    Runnable commandStatusRunnable = new Runnable() {
        @Override
        public void run() {
            pollRemoteCommand(commandId);
        }
    };

    @OnClick (R.id.remote_btn_unlock)
    void onRemoteUnlock() {
        showModal("Sending command...", true);

            // Same send-then-poll flow as onRemoteLock, for unlock.
            LinkaMerchantAPIServiceImpl.command_unlock(selectedBicycle.lock_serial_no, new Callback<LinkaAPIServiceResponse.CommandStatusResponse>() {
                @Override
                public void onResponse(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Response<LinkaAPIServiceResponse.CommandStatusResponse> response) {
                    LinkaAPIServiceResponse error = LinkaAPIServiceManager.extractErrorFromResponse(response);
                    if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                        commandId = response.body().data.command_id;
                        stopScanHandler.postDelayed(commandStatusRunnable, 2000);
                    } else {
                        hideModal();
                        if(error!=null && error.message != null) {
                            Toast.makeText(getActivity(), error.message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                @Override
                public void onFailure(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Throwable t) {
                    Toast.makeText(getActivity(), "Please check network", Toast.LENGTH_LONG).show();
                    hideModal();
                }
            });

    }

    @OnClick (R.id.remote_btn_tracking)
    void onRemoteTracking() {
        // The selected bike's serial travels as the lock_serial_no extra.
        Intent trackingActivity = new Intent(getActivity(),TrackingFragment.class);
        trackingActivity.putExtra("lock_serial_no",selectedBicycle.lock_serial_no);
        startActivity(trackingActivity);
    }

    @OnClick (R.id.remote_btn_maintenance)
    void onRemoteMaintenance() {
        // Opens maintenance details for the selected bike's serial.
        Intent remoteMaintenance = new Intent(getActivity(), MaintenanceBikeDetails.class);
        remoteMaintenance.putExtra("lock_serial_no", selectedBicycle.lock_serial_no);
        startActivity(remoteMaintenance);
    }

    @OnClick (R.id.remote_btn_siren)
    void onRemoteSiren() {

        showModal("Sending command...", true);

       // Same send-then-poll flow as onRemoteLock, for the siren.
       LinkaMerchantAPIServiceImpl.command_siren(selectedBicycle.lock_serial_no, new Callback<LinkaAPIServiceResponse.CommandStatusResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Response<LinkaAPIServiceResponse.CommandStatusResponse> response) {
                LinkaAPIServiceResponse error = LinkaAPIServiceManager.extractErrorFromResponse(response);
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    commandId = response.body().data.command_id;
                    stopScanHandler.postDelayed(commandStatusRunnable, 2000);
                } else {
                    hideModal();
                    if(error!=null && error.message != null) {
                        Toast.makeText(getActivity(), error.message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Throwable t) {
                hideModal();
                Toast.makeText(getActivity(), "Please check network", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The serial must exist in DataObjectsStorage; it is read without a null check. A bike without
     * lastActivity shows no time. This fills the footer and then slides it in if hidden.
     */
    void selectBicycle(String lockSerialNo) {
        Bicycle bicycle =  DataObjectsStorage.getBicycle(lockSerialNo);
        selectedBicycle = bicycle;

        // lock_number 0 shows "-".
        if (selectedBicycle.lock_number != 0)
            remoteBikeId.setText("" + selectedBicycle.lock_number);
        else
            remoteBikeId.setText("-");

        remoteMac.setText(selectedBicycle.lock_serial_no);

        // Maintenance takes precedence over rental state. Bitmask 0 or 1 reads as "Available", and
        // any other value, such as 10 or 100, reads as "On Rental".
        if (selectedBicycle.maintenance_required)
            remoteRental.setText("In Maintenance");
        else if (selectedBicycle.rental_bitmask == 0 || selectedBicycle.rental_bitmask == 1)
            remoteRental.setText("Available");
        else
            remoteRental.setText("On Rental");

        // An offline bike has its lock, unlock and siren buttons disabled and greyed.
        if(selectedBicycle.active) {
            remoteCell.setText("Connected");
            remoteBtnLock.setEnabled(true);
            Helpers.setBlueColor(remoteBtnLock);
            remoteBtnUnlock.setEnabled(true);
            Helpers.setBlueColor(remoteBtnUnlock);
            remoteBtnSiren.setEnabled(true);
            Helpers.setBlueColor(remoteBtnSiren);
        }
        else
        {
            remoteCell.setText("Offline");
            remoteBtnLock.setEnabled(false);
            Helpers.setGreyColor(remoteBtnLock);
            remoteBtnUnlock.setEnabled(false);
            Helpers.setGreyColor(remoteBtnUnlock);
            remoteBtnSiren.setEnabled(false);
            Helpers.setGreyColor(remoteBtnSiren);
        }

        // With an unknown state the lock button is shown but disabled. With a known state only the
        // opposite action is shown: "Unlocked" shows lock, and any other string shows unlock.
        if (selectedBicycle.lock_state == null) {
            remoteState.setText("Unknown");
            remoteBtnLock.setEnabled(false);
            Helpers.setGreyColor(remoteBtnLock);
            remoteBtnUnlock.setVisibility(View.GONE);
            remoteBtnLock.setVisibility(View.VISIBLE);
        } else if (selectedBicycle.lock_state != null) {
            remoteState.setText(selectedBicycle.lock_state);
            if (selectedBicycle.lock_state.equals("Unlocked")) {
                remoteBtnLock.setVisibility(View.VISIBLE);
                remoteBtnUnlock.setVisibility(View.GONE);
            } else {
                remoteBtnLock.setVisibility(View.GONE);
                remoteBtnUnlock.setVisibility(View.VISIBLE);
            }

        }

        // Tracking is offered only for Leo locks.
        if(selectedBicycle.isLeoLock())
        {
            remoteBtnTracking.setEnabled(true);
            Helpers.setBlueColor(remoteBtnTracking);
        }
        else
        {
            remoteBtnTracking.setEnabled(false);
            Helpers.setGreyColor(remoteBtnTracking);
        }

        // Maintenance is disabled in API mode.
        if(AppDelegate.getIsApi()) {
            remoteBtnMaintenance.setEnabled(false);
            Helpers.setGreyColor(remoteBtnMaintenance);
        }
        else
        {
            remoteBtnMaintenance.setEnabled(true);
            Helpers.setBlueColor(remoteBtnMaintenance);
        }

        // Months are counted as 30 days. Example: 90,000 s gives 1,500 min, 25 h, 1 day and 0
        // months, so "1 day ago". Under 60 s gives "0 min ago", and 0 s (or no lastActivity) gives
        // an empty string.
        long sec = selectedBicycle.lastActivity == null ? 0 : (new Date().getTime() - selectedBicycle.lastActivity.getTime())/1000;
        long min = sec/60;
        long hour =  min/60;
        long day =hour/24;
        long month = day/30;
        String time = "";
        if(month>0)
            time = month + " month ago";
        else if(day>0)
            time = day + " day ago";
        else if(hour>0)
            time = hour + " hour ago";
        else if(sec>0)
            time = min + " min ago";

        remoteBattery.setText(selectedBicycle.lock_battery_percent + "% - " + time);

        // The slide-in animation runs only when the footer was hidden; selecting again while it is
        // shown just refreshes the text.
        if(footerRemoteCommand.getVisibility() == View.GONE) {
            footerRemoteCommand.setVisibility(View.VISIBLE);
            Animation bottomUp = AnimationUtils.loadAnimation(getContext(),
                    R.anim.anim_bottom_in);
            footerRemoteCommand.startAnimation(bottomUp);
        }
    }

    public void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getActivity().getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(getActivity());
        }
        // 0 means no hide flags.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    void setupLockIdSearch() {
        // Each edit removes the pending search and reposts it, so the search runs 1 s after the
        // last keystroke. Typing "12" quickly runs one search, 1 s after the "2".
        lockId.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                searchHandler.removeCallbacks(searchRunnable);
                searchHandler.postDelayed(searchRunnable, 1000);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });



        // The keyboard's action key lists every match to pick one from.
        lockId.setOnEditorActionListener((view, actionId, event) -> {
            showBikePicker();
            // Returning true consumes the action so the editor does no default handling.
            return true;
        });

        lockId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                LogHelper.e("BikeIdScanFragmentApi","on focus change " + hasFocus);
                // Gaining focus re-runs the debounced search on the current text.
                if(hasFocus)
                {
                    searchHandler.removeCallbacks(searchRunnable);
                    searchHandler.postDelayed(searchRunnable, 1000);
                }

            }
        });

    }
    /**
     * Shared by the text watcher, the focus listener and the map-tap listener, so removeCallbacks
     * in one cancels a search posted by another.
     */
    Handler searchHandler = new Handler();
    /**
     * Takes the first bike in list order whose serial or lock number contains the lower-cased
     * text. Example: "12" could match lock number 12, 112 or 120, whichever comes first.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {

            // Searching needs the loaded bike list.
            if(DataObjectsStorage.bicycleList.size() == 0)
            {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Loading bikes... Please wait and try again")
                        .setNegativeButton("OK", null).show();
                return;
            }


            // Empty text skips the search and just hides the not-found label.
            if(lockId != null && !lockId.getText().toString().isEmpty())
            {

                Bicycle bicycleFound = null;
                String searchText = lockId.getText().toString().toLowerCase();

                for (Bicycle bike : DataObjectsStorage.bicycleList
                ) {
                    if (bike.lock_serial_no.toLowerCase().contains(searchText)
                            ||  Integer.toString(bike.lock_number).toLowerCase().contains(searchText)) {
                        bicycleFound = bike;
                        break;
                    }
                }
                // The previous footer and info window are cleared before any result is shown.
                footerRemoteCommand.setVisibility(View.GONE);
                if(selectedMarker != null)
                    selectedMarker.hideInfoWindow();

                if(bicycleFound == null)
                {

                   searchNotFound.setVisibility(View.VISIBLE);
                   return;
                }
                else
                {

                    // Adds a selected marker on top of any existing one, even for a bike the
                    // filters hide, and centres on it at zoom 15.
                    addBicycleMarker(bicycleFound, true, true );
                    selectBicycle(bicycleFound.lock_serial_no);
                }
            }
            searchNotFound.setVisibility(View.GONE);
        }


    };


    public void showModal(String message) {
        showModal(message, false);
    }
    /**
     * Remembers the text on screen so that repeated calls with the same text, such as identical
     * poll statuses, keep the current dialog. hideModal resets it.
     */
    String modalMessage = "";

    public void showModal(String message, boolean cancellable) {
        if (modalMessage.equals(message)) {
            // do nothing if dialog exists with the same message
            return;
        }
        // The earlier dialog is hidden, not dismissed, before a new one replaces the reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        if (cancellable) {
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Close",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Close only hides the dialog and leaves modalMessage set, so the same status
                    // text will not bring it back but a new one will.
                    progressDialog.hide();
                }
            });
        }
        progressDialog.show();
        modalMessage = message;
    }
    /**
     * Resets the remembered text so the next showModal always creates a dialog, then hides the
     * current one.
     */
    public void hideModal() {
        modalMessage ="";
        progressDialog.hide();
    }

    public float convertDpToPixel(float dp)
    {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Scales by density relative to 160 dpi. Example: 25 dp at 480 dpi gives 25 × 480 / 160 =
        // 75 px.
        return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Returns the tinted copy wrapped as a map marker icon.
     */
    public static BitmapDescriptor setBitmapColor(Bitmap sourceBitmap, String color){
        Bitmap tintedBitmap=setBitmapColorBm(sourceBitmap,color);
        return BitmapDescriptorFactory.fromBitmap(tintedBitmap);
    }

    /**
     * createBitmap with width-1 and height-1 takes a sub-bitmap one pixel smaller each way; a
     * 75x120 source gives 74x119. Drawing it through an SRC_IN colour filter gives its pixels the
     * colour while keeping their alpha.
     */
    public static Bitmap setBitmapColorBm(Bitmap sourceBitmap, String color){
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
        Paint paint = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(Color.parseColor(color),
                PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, paint);
        return resultBitmap;
    }


    /**
     * The callback is built once and reused by every later scan; older platforms use
     * leScanCallback instead.
     */
    private void initScanCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        LogHelper.d("LockConnectionService", "Init Scan Callback");
        // Implements callback methods for scanning devices.
        if (scanCallback == null && getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Any result, even from an unknown device, resets the watchdog count and
                    // cancels the pending watchdog. Only setScanning(true) re-arms it.
                    scanCheckCount = 0;
                    if(scanCheckHandler != null)
                        scanCheckHandler.removeCallbacks(scanCheckRunnable);

                    // since this can be delayed, make sure we ACTUALLY want to process the scan
                    if (!BikeIdScanFragmentAPI.this.scanning) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    LogHelper.d("LockConnectionService", result.getDevice().getAddress());
                    // Only addresses that map to a bike (-1 means none) enter the lists. The lists
                    // and adapter are updated on the UI thread.
                    if (DataObjectsStorage.getBikeIdFromMac(result.getDevice().getAddress()) != -1) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scanMessage.setText("");
                                if (deviceListAdapter == null) {
                                    return;
                                }

                                // Inserts or updates the device in both lists together. A non-null
                                // result triggers a full copy into the adapter, and every match
                                // also asks for a throttled notify.
                                BluetoothLEDevice lock = BLEHelpers.upsertBluetoothLEDeviceList(
                                        nearbyDevices, nearbyLocks, result.getDevice(), result.getRssi(), result.getScanRecord().getBytes()
                                );
                                if(lock != null)// fill device adapter's data;
                                    updateDeviceList();

                                scheduleListRefresh();


                            }
                        });
                    }
                    else
                    {
                        // "No bikes nearby" is shown only while nothing has been found yet and the
                        // bike list is loaded.
                        if(nearbyLocks.size() == 0 && DataObjectsStorage.bicycleList.size() != 0)
                            scanMessage.setText("No bikes nearby");
                    }
                }
            };
        }
    }

    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Markers without a tag are ignored. Otherwise its string is looked up as a lock serial
            // number. Returning false keeps the map's default click handling.
            if(marker.getTag() == null)
                return false;

            String bikeSerialId = marker.getTag().toString();

            // The tag is a lock serial number, so the bike must be in DataObjectsStorage.
            selectBicycle(bikeSerialId);

            hideKeyboard();
            // Clearing focus keeps the focus listener from re-running a search over the new
            // selection.
            lockId.clearFocus();
            LogHelper.e("Got bike id", bikeSerialId);
            return false;
        }
    };


    /**
     * Draws one grey polygon per stored geoblock, from its coordinate list in order.
     */
    public void setGeoblocksOnMap(){

        for(int i =0; i < DataObjectsStorage.geoblocks.size(); i++) {
            Geoblock geoblock = DataObjectsStorage.geoblocks.get(i);
            PolygonOptions rectOptions = new PolygonOptions();
            String color = "8d8d8d";
            String alpha = "B9";
            // The alpha is prefixed to RRGGBB to form #AARRGGBB. B9 (185/255, about 73%) is used
            // for the stroke and 35 (53/255, about 21%) for the fill.
            rectOptions.strokeColor(Color.parseColor("#" + alpha + color));
            rectOptions.fillColor(Color.parseColor("#" + "35" + color));
            for (int j = 0; j < geoblock.coordinates.size(); j++) {
                rectOptions.add(new LatLng(geoblock.coordinates.get(j).latitude, geoblock.coordinates.get(j).longitude));
            }
            // In the shown paths this runs after map is set, from refreshMarkers past its null
            // check or from getGeoblocks, which onMapReady starts.
            map.addPolygon(rectOptions);
        }

    }

    private GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            // Untagged markers do nothing.
            if (marker.getTag() == null) {
                return;
            }
            String bikeSerialId = marker.getTag().toString();

            LogHelper.e("Got bike id", bikeSerialId);
            selectBicycle(bikeSerialId);

            hideKeyboard();
            lockId.clearFocus();

        }
    };

    private GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // While the search box has focus, a tap runs the search at once instead of after the
            // debounce; otherwise the tap closes the footer.
            if(lockId.hasFocus()){
                hideKeyboard();
                lockId.clearFocus();
                searchHandler.post(searchRunnable);
            }
            else
                hideFooters();
        }
    };

    void setupMapListeners() {
        // map must be set, so this is called from onMapReady.
        map.setOnMarkerClickListener(markerClickListener);
        map.setOnInfoWindowClickListener(onInfoWindowClickListener);
        map.setOnMapClickListener(onMapClickListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the shared log level to DEBUG for everything using LogHelper.
        LogHelper.logLevel = LogHelper.LogLevel.DEBUG;
        // Starting empty makes the full fetch (timeNum 0) rebuild the list from scratch.
        DataObjectsStorage.clearBicycleList();
        // 0 requests the full list. It also makes the response write the scan message and refresh
        // MainActivity's maintenance list.
        getMerchantLocks(0);
        startLocationUpdates();

        bluetoothAdapter = BLEHelpers.checkBLESupportForAdapter(getActivity());
        // Turns Bluetooth on without asking when it is present but off.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        deviceListAdapter = new BluetoothLEDeviceListAdapter(getActivity());
        deviceListAdapter.setOnClickDeviceItemListener(new BluetoothLEDeviceListAdapter.OnClickDeviceItemListener() {
            @Override
            public void onClickDeviceItem(Linka device, int position) {
                // The device is read before onStopScan clears nearbyDevices; the reverse order
                // would index an emptied list.
                BluetoothLEDevice clicked = nearbyDevices.get(position); //get index of clicked item
                onStopScan();
                showModal("Pairing Up...");
                doPairup(clicked.getAddress());
             }

            @Override
            public void onSelectDevice(Linka device, int position, boolean selected) {
                BluetoothLEDevice clicked = nearbyDevices.get(position); //get index of clicked item
                // The checked flag lives on the device so rebinds restore it. Unchecking the last
                // checked device hides the footer.
                clicked.isChecked = selected;
                if(!selected) {
                    boolean hideFooters = true;
                    for(BluetoothLEDevice dev :nearbyDevices) {
                        if(dev.isChecked)
                            hideFooters =false;
                    }
                    if(hideFooters)
                        hideFooters();
                }

            }
        });

        // The list starts empty; updateDeviceList copies whatever nearbyLocks holds now.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(deviceListAdapter);
        updateDeviceList();
        setupLockIdSearch();

    }

    /**
     * Created lazily by initScanCallback and reused across scans.
     */
    ScanCallback scanCallback;

    /**
     * timeNum is passed straight to the API: 0 for the initial load, and the previous fetch time
     * in ms from fetchRunnable. Each returned bike replaces any stored bike with the same serial.
     * When the footer is showing, it is refreshed too.
     */
    public void getMerchantLocks(long timeNum) {

        LogHelper.e("BikeIdScanFragmentApi","getMerchantlocks");
        LinkaMerchantAPIServiceImpl.merchant_locks(timeNum, new Callback<LinkaAPIServiceResponse.BicycleResponse>()
        {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.BicycleResponse> call, Response<LinkaAPIServiceResponse.BicycleResponse> response) {
                LinkaAPIServiceResponse error = LinkaAPIServiceManager.extractErrorFromResponse(response);
                if (LinkaMerchantAPIServiceImpl.check(response, true, getActivity())) {
                    if (response.body().data != null) {
                        int count = response.body().data.size();
                        LogHelper.e("BikeIdScanFragmentApi", "get merchant locks = " + count);

                        for(int i =0; i < count; i++) {
                            LinkaAPIServiceResponse.BicycleResponse.Data responseBike = response.body().data.get(i);
                            // Bikes without a registered key are skipped entirely.
                            if(!responseBike.is_key_registered)
                                continue;
                            Bicycle newBike = new Bicycle();
                            newBike._id = responseBike._id;
                            // The coordinates array holds longitude at index 0 and latitude at
                            // index 1.
                            newBike.longitude = responseBike.location.coordinates[0];
                            newBike.latitude = responseBike.location.coordinates[1];
                            newBike.lock_number = responseBike.lock_number;
                            newBike.lock_serial_no = responseBike.lock_serial_no;
                            newBike.maintenance_required = responseBike.maintenance_required;
                            newBike.lastActivity = responseBike.lastActivity;
                            newBike.is_lost = responseBike.is_lost;
                            newBike.out_of_service = responseBike.out_of_service;
                            newBike.rental_bitmask = responseBike.rental_bitmask;
                            newBike.reservation_start_date = responseBike.reservation_start_date;
                            newBike.createdAt = responseBike.createdAt;
                            newBike.lock_state = responseBike.lock_state;
                            newBike.lock_type = responseBike.lock_type;
                            newBike.lock_battery_percent = responseBike.lock_battery_percent;
                            newBike.active = responseBike.active;
                            newBike.deploy_state = responseBike.deploy_state;
                            newBike.station_id = responseBike.station_id;


                            newBike.alert_theft = responseBike.alert_theft;
                            newBike.alert_geoblock = responseBike.alert_geoblock;
                            newBike.alert_low_battery = responseBike.alert_low_battery;
                            newBike.alert_critical_battery = responseBike.alert_critical_battery;
                            newBike.alert_stall = responseBike.alert_stall;
                            newBike.alert_long_rental = responseBike.alert_long_rental;
                            newBike.alert_unlocked = responseBike.alert_unlocked;
                            newBike.alert_cell_disconnect = responseBike.alert_cell_disconnect;
                            newBike.alert_cell_inactivity = responseBike.alert_cell_inactivity;
                            newBike.alert_recover_lost = responseBike.alert_recover_lost;
                            newBike.alert_resolve_charge = responseBike.alert_resolve_charge;
                            newBike.alert_gps = responseBike.alert_gps;
                            newBike.alert_knocked_over = responseBike.alert_knocked_over;
                            newBike.alert_crash = responseBike.alert_crash;

                            // Removes the first stored bike with the same serial, so an update
                            // replaces it rather than adding a second copy.
                            for(int j =0; j < DataObjectsStorage.bicycleList.size(); j++)
                            {
                                if(DataObjectsStorage.bicycleList.get(j).lock_serial_no.equals(responseBike.lock_serial_no)) {
                                    DataObjectsStorage.bicycleList.remove(j);
                                    break;
                                }
                            }

                            DataObjectsStorage.addBicycle(newBike);
                        }
                        // Only the initial load writes this message and asks MainActivity to
                        // refresh.
                        if(timeNum == 0) {
                            scanMessage.setText("No bikes nearby");
                            ((MainActivity) getActivity()).refreshMaintenanceList();
                        }

                        // The selected bike is re-read by serial so the footer shows fresh data.
                        // Its marker is re-added as selected because refreshMarkers cleared it.
                        refreshMarkers();
                        if(footerRemoteCommand.getVisibility()  == View.VISIBLE) {
                            if(selectedBicycle != null) {
                                selectBicycle(selectedBicycle.lock_serial_no);
                                addBicycleMarker(selectedBicycle, true, false);
                            }
                        }
                    }
                }
                else
                {
                    // A logged-out error clears stored auth and closes the activity.
                    if(error != null && error.message != null && error.message.contains("must be logged in to do this"))
                    {
                        LinkaMerchantAPIServiceImpl.clearAuth();
                        getActivity().finish();
                    }
                    // An expired or invalid key triggers a refetch of access keys and asks the
                    // user to reopen the app.
                    if(error != null && error.message != null &&
                            (error.message.contains("Access token is expired") ||
                            error.message.contains("Access Key not valid"))) {
                        LinkaMerchantAPIServiceImpl.fetch_access_keys();

                        new AlertDialog.Builder(getActivity())
                                .setMessage("Please close and reopen app. Logout if this error persists. ")
                                .show();
                    }

                    // scanMessage may be null once the view is unbound.
                    if(scanMessage != null && error != null && error.message != null) {
                        scanMessage.setText(error.message);
                    }
                    else if(scanMessage != null && timeNum == 0)
                        scanMessage.setText("Ensure your phone is connected to the internet.");


                }
            }
            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.BicycleResponse> call, Throwable t) {
                // Network failures are reported only for the initial load; periodic fetches fail
                // silently.
                if(scanMessage != null && timeNum == 0)
                    scanMessage.setText("Ensure your phone is connected to the internet.");
            }
        });
    }

    /**
     * Time of the previous periodic fetch, passed to getMerchantLocks in ms.
     */
    Date lastFetchTime = new Date();
    Handler fetchHandler = new Handler();

    Runnable fetchRunnable = new Runnable() {
        @Override
        public void run() {
            LogHelper.e("BikeIdScanFragmentApi","fetchLockRunnable");
            // Read before being reset, so a fetch at T+30 s passes T.
            getMerchantLocks(lastFetchTime.getTime());
            lastFetchTime = new Date();
            // Removing first keeps a single pending fetch before the next is posted 30 s later.
            // onResume posts the first after 10 s, and onPause cancels it.
            fetchHandler.removeCallbacks(fetchRunnable);
            fetchHandler.postDelayed(fetchRunnable, 30000);
        }
    };

    public void getGeoblocks()
    {
        // Cached geoblocks are drawn without a network call.
        if(DataObjectsStorage.geoblocks.size() > 0) {
            setGeoblocksOnMap();
            return;
        }
        LogHelper.e("Geoblocks","Getting geoblocks");
        // Each response item adds its first coordinate ring (coordinates[0]). Failures are
        // ignored, leaving no geoblocks drawn.
        DataObjectsStorage.clearGeoblocks();
        LinkaMerchantAPIServiceImpl.geoblocks(getContext(), new Callback<LinkaAPIServiceResponse.geoblocksResponse>()
        {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.geoblocksResponse> call, Response<LinkaAPIServiceResponse.geoblocksResponse> response) {
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    for(int i =0; i < response.body().data.size(); i++) {
                        DataObjectsStorage.addGeoblock(response.body().data.get(i).description, response.body().data.get(i).geoblock.type,
                                response.body().data.get(i)._id, response.body().data.get(i).geoblock.coordinates[0]);
                    }

                    setGeoblocksOnMap();
                }
            }
            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.geoblocksResponse> call, Throwable t) {

            }
        });
    }


    /**
     * Stops the scan, empties both device lists and refreshes the adapter. It is called by the 40
     * s timeout, on view destroy and before pairing.
     */
    public void onStopScan() {
        if (scanMessage != null) {
            scanMessage.setText("Press SCAN to find nearby bikes.");
        }
        setScanning(false);
        nearbyDevices.clear();
        nearbyLocks.clear();
        updateDeviceList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first periodic fetch runs 10 s after resume.
        fetchHandler.postDelayed(fetchRunnable, 10000);
        // Any scan-failure alert is dismissed and the watchdog count reset, so failures are
        // counted afresh.
        if(alertDialog != null)
            alertDialog.dismiss();
        alertDialog = null;
        scanCheckCount = 0;
        // Scanning resumes only when the Bluetooth tab is showing.
        if (layoutBluetooth.getVisibility() == View.VISIBLE) {
            setScanning(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        fetchHandler.removeCallbacks(fetchRunnable);
    }


    /**
     * Polls the command: a non-empty status text is shown through showModal, and status 2 ends
     * polling. Any other status polls again 1 s later through commandStatusRunnable, which uses
     * the current commandId.
     */
    void pollRemoteCommand(String command_id)
    {
        LogHelper.e("BikeIdScanFragmentApi","Get remote command " + command_id);


        LinkaMerchantAPIServiceImpl.get_remote_command(command_id, new Callback<LinkaAPIServiceResponse.CommandStatusResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Response<LinkaAPIServiceResponse.CommandStatusResponse> response) {
                LinkaAPIServiceResponse error = LinkaAPIServiceManager.extractErrorFromResponse(response);
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    if(response.body().data.status_desc != null  && !response.body().data.status_desc.isEmpty()) {
                        LogHelper.e("BikeIdScanFragmentApi", "get remote command " + response.body().data.status_desc);
                        showModal(response.body().data.status_desc, true);
                    }
                    if(response.body().data.status != 2)
                        new Handler().postDelayed(commandStatusRunnable, 1000);
                    else{
                        // On completion a bike fetch is scheduled 8 s later so the map and footer
                        // pick up the new state.
                        hideModal();
                        fetchHandler.removeCallbacks(fetchRunnable);
                        fetchHandler.postDelayed(fetchRunnable, 8000);

                    }

                } else {
                    // After an error without a message the modal stays up, and neither error
                    // branch posts another poll.
                    if(error!=null && error.message != null) {
                        Toast.makeText(getActivity(), error.message, Toast.LENGTH_LONG).show();
                        hideModal();
                    }
                    else
                        Toast.makeText(getActivity(), "Unable to get the command status", Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.CommandStatusResponse> call, Throwable t) {
                Toast.makeText(getActivity(), "Please check network", Toast.LENGTH_LONG).show();
                hideModal();
            }
        });

    }
    void startLocationUpdates()
    {
        // The location service singleton is created and started on first use only.
        if (AppLocationService.getInstance() == null) {
            AppLocationService.init (getActivity());
            AppLocationService.getInstance().startLocation();
        }
        AppLocationService.getInstance().set_LocationCallbacks(new AppLocationService.LocationCallbacks() {
            @Override
            public void OnLocationChangedCallback(Location location, double speed, double distance, double elapsedTimeInSecs) {
                lastLocation = location;
                // A detached fragment ignores location updates, though lastLocation is still
                // stored.
                if(getContext() == null)
                    return;

                LatLng currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                // The first fix centres at zoom 15 unless onMapReady already centred the camera.
                if (!centeredOnLocation && map != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15));
                    centeredOnLocation = true;
                }
            }
        });
    }

    BluetoothAdapter bluetoothAdapter;
    /**
     * Watchdog delay: 5 s after each scan start with no result.
     */
    int scanCheckTime = 5000;
    Handler scanCheckHandler = new Handler();
    /**
     * Restarts the scan, which re-arms this watchdog, and counts the firing. With no results it
     * fires at about 5, 10, 15 and 20 s, and the 4th firing (count 4 > 3) shows the alert and
     * resets the count.
     */
    Runnable scanCheckRunnable = new Runnable() {
        @Override
        public void run() {
            LogHelper.e("BikeIdScanFragmentApi","runnableCheckScan");
            setScanning(true);
            scanCheckCount++;

            if(scanCheckCount > 3) {
                scanCheckCount =0;
                if(getActivity() != null) {
                    // The null check keeps alerts from stacking; OK clears the reference, and
                    // onResume dismisses any alert left showing.
                    if (BikeIdScanFragmentAPI.this.alertDialog == null) {
                        BikeIdScanFragmentAPI.this.alertDialog = new AlertDialog.Builder(getActivity())
                                .setMessage("Unable to scan. Please close and reopen app, and ensure bluetooth is turned on.")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        alertDialog = null;
                                    }
                                }).show();
                    }
                }
            }
        }
    };

    /**
     * Each started scan is stopped 40 s later by stopScanRunnable unless restarted.
     */
    long scanTimeout = 40000;
    /**
     * Also carries the first poll of each remote command, which removing stopScanRunnable does not
     * affect.
     */
    Handler stopScanHandler = new Handler();

    Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            LogHelper.e("BikeIdScanFragmentApi","runnableStopLeDevice");
            onStopScan();
        }
    };
    BluetoothLEDeviceListAdapter deviceListAdapter;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    /**
     * Static, so it is shared across fragment instances and readable by the static adapter class.
     * nearbyLocks belongs to this instance.
     */
    static List<BluetoothLEDevice> nearbyDevices = new ArrayList<>();
    List<Linka> nearbyLocks = new ArrayList<>();


    public void doPairup(String lockSerialNo) {
            // Pairs by serial through the library. The modal is hidden on an error or on success.
            // Only the three-argument callback shows the error code, and progress is ignored.
            LinkaMerchantAPIServiceImpl.tryPreparePairingUpV2(lockSerialNo, new LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks()
            {
                @Override
                public void callback(Linka linka, boolean connected, boolean hasError, int errCode)
                {
                    if(hasError || !connected) {
                        hideModal();
                        LogHelper.e("LockConnectionService", "Connection Callback Error");
                    }
                }

                @Override
                public void callback(boolean connected, boolean hasError, int errCode) {
                    if(hasError || !connected){

                        hideModal();
                        LogHelper.e("LockConnectionService", "Connection Callback Error");
                        new AlertDialog.Builder(getActivity())
                                .setMessage("Error: " + errCode)
                                .setNegativeButton("OK", null).show();
                    }

                }

                @Override
                public void progressCallback(boolean success, int progress)
                {
                }

                @Override
                public void successCallback(LockController lockController) {
                    hideModal();
                    // The controller is stored globally for CommunicationActivity to pick up.
                    AppDelegate.currentLockController = lockController;
                    Intent lockScreen = CommunicationActivity.newInstance(getActivity());
                    startActivity(lockScreen);
                }
            });

    }

    void setScanning(boolean scanning) {

        // No adapter (no BLE support) makes this a no-op.
        if (bluetoothAdapter == null) {
            return;
        }

        if(scanning) {

            //Enable
            setScanning(false);
            if(stopScanHandler != null)
                stopScanHandler.removeCallbacks(stopScanRunnable);
            if(scanCheckHandler != null)
                scanCheckHandler.removeCallbacks(scanCheckRunnable);
            // Re-arms both timers from now: a stop after 40 s and a watchdog after 5 s.
            stopScanHandler.postDelayed(stopScanRunnable, scanTimeout);
            scanCheckHandler.postDelayed(scanCheckRunnable, scanCheckTime);
            Helpers.doAction_QuickCommandScanning();

            // The actual start runs 100 ms after the stop.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // No scan starts once the view is gone.
                    if (getView() == null)
                        return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();

                        ScanSettings scanSetting = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build();
                        initScanCallback();
                        if(scanner == null) {
                            LogHelper.e("BikeIdScanFragmentApi","Scanner is null");
                            return;
                        }
                        LogHelper.e("BikeIdScanFragmentApi","Starting scan");
                        scanner.startScan(null, scanSetting, scanCallback);
                        // The flag is set only after startScan. With a null scanner it stays false
                        // and nothing is listed.
                        BikeIdScanFragmentAPI.this.scanning = true;
                    }
                    else {
                        BikeIdScanFragmentAPI.this.scanning = true;

                        bluetoothAdapter.startLeScan(leScanCallback);
                    }
                    // Each new scan starts with empty lists.
                    nearbyLocks.clear();
                    nearbyDevices.clear();
                    updateDeviceList();
                }
            }, 100);

        }
        else {
            LogHelper.e("BikeIdScanFragmentApi","Stop LE Scan");
            // Only the stop timeout is removed here; the watchdog stays pending and can restart
            // scanning, so callers that must stop for good remove it themselves.
            if(stopScanHandler != null)
                stopScanHandler.removeCallbacks(stopScanRunnable);
            BikeIdScanFragmentAPI.this.scanning = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                bluetoothAdapter.stopLeScan(leScanCallback);
            }
            else {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if(scanner != null)
                    scanner.stopScan(scanCallback);
            }
            updateDeviceList();
        }
    }

    /**
     * Slides the footer out only if it is showing, and always hides the keyboard.
     */
    public void hideFooters()
    {
        if(footerRemoteCommand.getVisibility()  == View.VISIBLE) {
            footerRemoteCommand.setVisibility(View.GONE);
            Animation bottomDown = AnimationUtils.loadAnimation(getContext(),
                    R.anim.anim_bottom_out);
            footerRemoteCommand.startAnimation(bottomDown);
        }
        hideKeyboard();
    }


    /**
     * Result handler for scans started with startLeScan, following the same flow as scanCallback.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            scanCheckCount = 0;
            if(scanCheckHandler != null)
                scanCheckHandler.removeCallbacks(scanCheckRunnable);
            if(getActivity() == null || !BikeIdScanFragmentAPI.this.scanning) {
                return;
            }
            LogHelper.e("Got Le Device", device.getAddress());
            if (DataObjectsStorage.getBikeIdFromMac(device.getAddress()) != -1) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanMessage.setText("");
                        if (deviceListAdapter == null) {
                            return;
                        }
                        BluetoothLEDevice lock = BLEHelpers.upsertBluetoothLEDeviceList(
                                nearbyDevices, nearbyLocks, device, rssi, scanRecord
                        );

                        if(lock != null)
                            updateDeviceList();

                        scheduleListRefresh();

                    }
                });
            }
            else
            {
                if(nearbyLocks.size() == 0 && DataObjectsStorage.bicycleList.size() != 0)
                    getActivity().runOnUiThread(() -> scanMessage.setText("No bikes nearby"));
            }
        }
    };



}
