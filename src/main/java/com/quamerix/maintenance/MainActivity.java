/*
 * Main screen: a navigation-drawer activity that, when created, checks the stored access token
 * with the server, asks for location permission and for location to be switched on, and shows the
 * app version. Each onResume passes through a gate: SignInActivity if not logged in,
 * ChooseServiceActivity if there is no access token, otherwise the merchant name is shown and,
 * when the merchant id differs from the one last shown, the content is replaced by a fresh
 * BikeIdScanFragmentAPI. Drawer items reuse this gate by clearing the token or logging out and
 * then calling onResume directly. The token check also stores the QuameRix flag and, when the
 * server names a firmware version not yet in the files directory, fetches the firmware list and
 * downloads the matching file.
 */
package com.quamerix.maintenance;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.navigation.NavigationView;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceResponse;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.maintenance.dfu.DfuManagerPageFragment;
import com.quamerix.maintenance.dfu.DownloadFirmwareHelper;
import com.quamerix.maintenance.helpers.AppLocationService;
import com.quamerix.maintenance.views.BikeIdScanFragmentAPI;
import com.quamerix.maintenance.views.ChooseServiceActivity;
import com.quamerix.maintenance.views.MaintenanceIssuesFragment;
import com.quamerix.maintenance.views.PairNewLock;
import com.quamerix.maintenance.views.SignInActivity;
import com.quamerix.maintenance.views.StationsActivity;

import java.io.File;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Set only by doHomeScreen, so it stays null until a merchant has been shown; onBackPressed
     * reads its footer state.
     */
    BikeIdScanFragmentAPI bikeIdScanFragment;
    TextView appVersionView;
    /**
     * Merchant id last shown; it is null on a new instance, so the first onResume that passes both
     * gates always builds the home screen.
     */
    String merchantId;
    TextView toolbarTitle;
    /**
     * The request code of the location permission request, which onRequestPermissionsResult
     * answers.
     */
    public static final int REQUEST_LOCATION_CODE = 99;

    /**
     * Returns true only when fine location is already granted; otherwise it starts the request and
     * returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    public static boolean checkLocationPermissions(Activity activity) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // the rationale check does not change the request below
            ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.ACCESS_FINE_LOCATION);
            //request the missing permissions
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_CODE);

            return false;

        }
        return true;
    }

    /**
     * Only the GPS provider is checked, so location that is on through the network provider alone
     * counts as off here.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The toolbar is installed as the support action bar first, so the getSupportActionBar calls
     * below configure that toolbar.
     */
    private void setupNavigationDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.icon_menu);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The built-in title is hidden because addToolbarView writes the merchant name into
        // toolbar_title instead.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);


        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * The layout must be set before any findViewById. The location service starts once per
     * process, here if permission was already granted. On a first launch the grant arrives later,
     * and onRequestPermissionsResult starts it then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);
        toolbarTitle = findViewById(R.id.toolbar_title);
        appVersionView = findViewById(R.id.app_version);


        TextView testServer = findViewById(R.id.test_server);
        testServer.setVisibility(View.GONE);

        // The check is asynchronous; onCreate carries on building the UI, and the callback may
        // later restart this activity.
        checkAccessToken();

        ButterKnife.bind(this);
        setupNavigationDrawer();
        if(MainActivity.checkLocationPermissions(this))
        {
            if(AppLocationService.getInstance() == null){
                AppLocationService.init(this);
                AppLocationService.getInstance().startLocation();
            }
        }
        // Its boolean result is ignored; enabling happens, if at all, through the system
        // resolution dialog it starts.
        requestEnableLocation();
        showAppInfo();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Clearing the token and calling onResume makes ensureAccessToken fail, which opens
        // ChooseServiceActivity so another bikeshare can be picked.
        if (id==R.id.change_bikeshare) {
            LinkaMerchantAPIServiceImpl.clearAccessToken();
            onResume();
        }
        if (id==R.id.logout) {
            confirmLogout();
        }
        if (id==R.id.pair_new_lock) {
            Intent intent = new Intent(MainActivity.this, PairNewLock.class);
            startActivity(intent);
        }
        if (id==R.id.stations) {
            Intent intent = new Intent(MainActivity.this, StationsActivity.class);
            startActivity(intent);
        }
        // DfuManagerPageFragment is launched with an Intent like the other screens.
        if (id==R.id.recover) {
            Intent intent = new Intent(MainActivity.this, DfuManagerPageFragment.class);
            startActivity(intent);
        }

        // Any item, matched or not, closes the drawer and is reported as handled by returning
        // true.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * On Yes a non-cancelable progress dialog blocks input until the logout call returns; success
     * dismisses it and reruns onResume so the login gate decides the next screen, while failure
     * only dismisses it.
     */
    void confirmLogout() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("")
                .setMessage("Are you sure you want to logout?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final ProgressDialog progressDialog=new ProgressDialog(MainActivity.this);
                        progressDialog.setMessage("Logging out...");
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        LinkaMerchantAPIServiceImpl.logout(MainActivity.this, new Callback<LinkaAPIServiceResponse>() {
                            @Override
                            public void onResponse(Call<LinkaAPIServiceResponse> call, Response<LinkaAPIServiceResponse> response) {
                                progressDialog.dismiss();
                                onResume();
                            }

                            @Override
                            public void onFailure(Call<LinkaAPIServiceResponse> call, Throwable t) {
                                progressDialog.dismiss();
                            }
                        });
                    }
                })
                .show();
    }
    /**
     * Reads merchantName from the kit's LinkaAPIKit preferences through
     * LinkaAPIServiceConfig.applicationContext; when no name is stored the title is empty.
     */
    public void addToolbarView(){
        Context context = LinkaAPIServiceConfig.applicationContext;
        SharedPreferences settings =
                context.getSharedPreferences("LinkaAPIKit",
                        Context.MODE_PRIVATE);

        String merchantName = settings.getString("merchantName",
                "");
        toolbarTitle.setText(merchantName);
    }

    /**
     * Both ensure methods return false after starting the screen that supplies the missing state,
     * which ends onResume; the check runs again when this activity resumes.
     */
    private boolean ensureLoggedIn() {
        if (!LinkaMerchantAPIServiceImpl.isLoggedIn()) {
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            return false;
        } else {
            return true;
        }
    }
    private boolean ensureAccessToken() {
        if (!LinkaMerchantAPIServiceImpl.hasAccessToken()) {
            Intent intent = new Intent(this, ChooseServiceActivity.class);
            startActivity(intent);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Required by the GoogleApiClient built in requestEnableLocation; nothing happens on connect
     * or suspension.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * A grant starts the location service; a denial only shows an informational dialog, and
     * nothing is requested again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_CODE: {
                // An empty grantResults array, as when the request is interrupted, takes the
                // denial branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("AppSplashActivity", "coarse location permission granted");
                    // init runs only when no instance exists, but startLocation is called in
                    // either case.
                    if(AppLocationService.getInstance() == null)
                        AppLocationService.init(this);
                    AppLocationService.getInstance().startLocation();
                } else {
                    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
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
    }

    /**
     * Replaces whatever is in content_frame and keeps the new fragment for onBackPressed; commit
     * is asynchronous, so the fragment's views may not exist yet when this returns.
     */
    public void doHomeScreen() {
        LogHelper.e("Checking Email ", LinkaMerchantAPIServiceImpl.getUserEmail());

        bikeIdScanFragment = new BikeIdScanFragmentAPI();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, bikeIdScanFragment);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each gate that fails starts another activity and stops here; coming back resumes this
        // activity, so the chain repeats until both gates pass.
        if(!ensureLoggedIn()) return;
        if(!ensureAccessToken()) return;
        addToolbarView();
        // Example: first pass with merchantId null stores the id and builds the home screen; a
        // later resume with the same id skips the rebuild, while a change of bikeshare that yields
        // a different id rebuilds it.
        if(merchantId==null || !merchantId.equals(LinkaMerchantAPIServiceImpl.getMerchantId())){
            merchantId = LinkaMerchantAPIServiceImpl.getMerchantId();
            doHomeScreen();
        }
    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, then hides a visible remote-command footer of the scan
        // fragment, and only then finishes the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (bikeIdScanFragment != null &&
                    bikeIdScanFragment.footerRemoteCommand!= null &&
                    bikeIdScanFragment.footerRemoteCommand.getVisibility() == View.VISIBLE) {
                // Focus leaves the lock id field before the footers are hidden.
                bikeIdScanFragment.lockId.clearFocus();
                bikeIdScanFragment.hideFooters();
            } else {
                MainActivity.this.finish();
            }
        }
    }
    /**
     * Creates a MaintenanceIssuesFragment only to call its getData with this activity, without
     * adding it to the fragment manager.
     */
    public void refreshMaintenanceList(){
        (new MaintenanceIssuesFragment()).getData(this);
    }


    /**
     * Returns true only when GPS is already on; otherwise it returns false at once while Play
     * services checks the settings for a high-accuracy request in the background.
     */
    public boolean requestEnableLocation() {
        if(!isLocationEnabled(this))
        {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            GoogleApiClient googleApiClient = builder.build();
            googleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // 30 * 1000 ms gives a 30 s update interval, and 5 * 1000 ms below a 5 s fastest
            // interval.
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder settingsRequest = new LocationSettingsRequest.Builder();
            settingsRequest.addLocationRequest(locationRequest);
            settingsRequest.setAlwaysShow(true);
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, settingsRequest.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    // The client serves only this one settings check, so it is disconnected as
                    // soon as the result arrives.
                    googleApiClient.disconnect();
                    final Status status = result.getStatus();
                    if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            // Request code 1000 identifies the system dialog that asks the user to
                            // turn location on.
                            status.startResolutionForResult(MainActivity.this, 1000);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                    }
                }
            });
            return false;
        }
        return true;
    }

    /**
     * The response has to pass check() before anything else happens. If the QuameRix flag has
     * changed, MainActivity restarts in a new task so the UI is rebuilt for the new mode. The
     * firmware check below still runs on the finishing instance.
     */
    void checkAccessToken() {
        LinkaMerchantAPIServiceImpl.test_access_token(new Callback<LinkaMerchantAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantAPIServiceResponse> call, Response<LinkaMerchantAPIServiceResponse> response) {
                if(!LinkaMerchantAPIServiceImpl.check(response, false, LinkaAPIServiceConfig.getApplicationContext()))
                    return;
                // The stored flag is read before the new value is saved, so the comparison sees
                // the old mode.
                boolean prevUserQuameRix = LinkaMerchantAPIServiceImpl.getIsQuameRix();
                boolean quameRix = response.body().data.linka_go;
                LinkaMerchantAPIServiceImpl.saveIsQuameRix(quameRix);
                if (prevUserQuameRix != quameRix) {
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    MainActivity.this.finish();
                }


                // Null or empty server version clears the saved one and stops; otherwise a
                // different version (saved "1.0", server "1.1") is downloaded, and the same
                // version is downloaded again only when no file named after it exists in
                // getFilesDir.
                String prevVersion = LinkaMerchantAPIServiceImpl.getFwVersion();
                String firmwareVersion = response.body().data.firmware_version;
                if (firmwareVersion == null || firmwareVersion.isEmpty()) {
                    LinkaMerchantAPIServiceImpl.saveFwVersion("");
                    return;
                }
                if (!prevVersion.equals(firmwareVersion)) {
                    LogHelper.e("Getting firmware", firmwareVersion);
                }
                else {
                    File dst = new File(MainActivity.this.getFilesDir(), firmwareVersion);
                    if (dst.exists()) return;
                    LogHelper.e("File doesn't exist, Getting firmware", firmwareVersion);
                }
                downloadFirmware(firmwareVersion);
            }

            @Override
            public void onFailure(Call<LinkaMerchantAPIServiceResponse> call, Throwable t) {

            }
        });
    }
    /**
     * Fetches the firmware list and downloads every entry whose version equals the requested one,
     * saving its URL first; with duplicate entries the last match's URL stays saved, and with no
     * match nothing is downloaded.
     */
    void downloadFirmware(final String firmwareVersion) {
        LinkaMerchantAPIServiceImpl.getFirmware(this, new Callback<LinkaAPIServiceResponse.GetFirmwareResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.GetFirmwareResponse> call, Response<LinkaAPIServiceResponse.GetFirmwareResponse> response) {
                if(!LinkaMerchantAPIServiceImpl.check(response, false, MainActivity.this))
                    return;
                List<LinkaAPIServiceResponse.GetFirmwareResponse.Data.FirmwareVersion> firmwareVersions = response.body().data.firmwares;
                for(LinkaAPIServiceResponse.GetFirmwareResponse.Data.FirmwareVersion firmware : firmwareVersions) {
                    if(firmware.version.equals(firmwareVersion)) {
                        LogHelper.e("Downloading firmware", firmware.url);
                        LinkaMerchantAPIServiceImpl.saveFwUrl(firmware.url);
                        DownloadFirmwareHelper.downloadFirmwareFile(MainActivity.this, firmware.version, firmware.url);
                    }
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.GetFirmwareResponse> call, Throwable t) {

            }
        });
    }

    /**
     * If the package lookup fails, the label reads "App Version: " with an empty version.
     */
    public void showAppInfo() {
        String version = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersionView.setText("App Version: "+version);
    }

}
