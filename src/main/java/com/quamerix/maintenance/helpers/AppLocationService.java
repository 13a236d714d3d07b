/*
 * Tracks the device location through Google Play services and reports each new fix to a registered
 * LocationCallbacks, together with speed, distance and elapsed time since the previous fix. init
 * sets the static fused client and creates a single shared instance from a Context. startLocation
 * asks for a last known location, then connects a GoogleApiClient; its onConnected callback calls
 * requestLocationUpdates, which asks for updates every 5 seconds at low power. Every update passes
 * through onLocationChanged, which keeps lastLocation and lastLocationTime as the baseline for the
 * next fix. When Android creates the service through the no-argument constructor, context stays
 * null and instance is not set by that constructor.
 */
package com.quamerix.maintenance.helpers;

import androidx.core.content.ContextCompat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.quamerix.linkaapikit.module.helpers.LogHelper;

import java.util.Calendar;
import java.util.Date;

public class AppLocationService
        extends Service
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    public static final int REQUEST_LOCATION_CODE = 99;
    /**
     * Replaced on every init call, even when the singleton already exists.
     */
    private static FusedLocationProviderClient fusedLocationClient;
    /**
     * Set by init and by the Context constructor; null until one of them runs, so getInstance can
     * return null.
     */
    public static AppLocationService instance = null;

    Context context;

    public static AppLocationService getInstance() {
        return instance;
    }

    /**
     * The client is rebuilt on each call, but the service is built only once: after init(a) then
     * init(b), the client uses b while the instance keeps context a.
     */
    public static AppLocationService init(Context context) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        if (instance == null) {
            instance = new AppLocationService(context);
        }
        return instance;
    }

    private GoogleApiClient googleApiClient;
    private Location lastLocation;
    private LocationRequest locationRequest;
    LocationCallbacks locationCallbacks;
    /**
     * Wall-clock time of the previous fix; together with lastLocation it forms the baseline for
     * speed and distance.
     */
    Date lastLocationTime;

    /**
     * Leaves context null, so connectLocationClient returns at once for an instance built this
     * way.
     */
    public AppLocationService() {
    }

    public AppLocationService(Context context) {
        LogHelper.e("LOCATION", "AppLocationService");
        instance = this;
        if (context != null)
            this.context = context;

    }

    @Override
    public void onLocationChanged(Location location) {
        LogHelper.e("LOCATION", "on Location Changed");

        Date newLocationTime = Calendar.getInstance().getTime();
        if (location != null && lastLocation != null && lastLocationTime != null) {
            // getSpeed is in m/s, so this gives km/h: 2.5 m/s × 3600 / 1000 = 9 km/h.
            double speed = location.getSpeed() * 3600.0f / 1000;
            // Integer division truncates, so 4999 ms between fixes counts as 4 s.
            long elapsedTimeInSecs = ((newLocationTime.getTime() - lastLocationTime.getTime())) / 1000;
            double changeInDistanceInMeters = location.distanceTo(lastLocation);
            // When nearly stationary (under 1 km/h), 10 m is taken off and negatives are clamped
            // to 0: a 7 m move gives 0 and a 15 m move gives 5.
            if (speed < 1)
                changeInDistanceInMeters = changeInDistanceInMeters - 10.0f;
            if (changeInDistanceInMeters <= 0)
                changeInDistanceInMeters = 0;
            LogHelper.i("AppLocationService", "On Location Changed - latitude: " + location.getLatitude() + " longitude: " + location.getLongitude());
            if (locationCallbacks != null)
                locationCallbacks.OnLocationChangedCallback(location, speed, changeInDistanceInMeters, elapsedTimeInSecs);
        }
        // The baseline updates even for a null location, so after a null fix the next call only
        // stores again and reports nothing.
        lastLocationTime = newLocationTime;
        lastLocation = location;
    }

    /**
     * Synchronized because it can be reached from startLocation, from requestLocationUpdates, and
     * from itself.
     */
    protected synchronized void connectLocationClient() {
        if (context == null) return;
        com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (googleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
            googleApiClient = builder.build();
            // connect returns at once; onConnected follows later and calls requestLocationUpdates.
            googleApiClient.connect();
        } else {
            if (googleApiClient.isConnected()) {
                requestLocationUpdates();
            } else {
                // A client that exists but is not connected is dropped and rebuilt; the recursion
                // goes only one level deep, because googleApiClient is null on re-entry.
                googleApiClient = null;
                connectLocationClient();
            }
        }
    }

    /**
     * Only fine location is checked; when it has not been granted, every location method here
     * returns null or does nothing.
     */
    public boolean checkLocationPermission() {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns lastLocation as it is now. When that is null, an asynchronous fused query is
     * started, so the first call usually returns null and the result arrives later through
     * onLocationChanged, which only stores it as the baseline.
     */
    @SuppressWarnings("MissingPermission")
    public Location getLocation() {
        if (!checkLocationPermission()) return null;
        if (lastLocation == null) {
            fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (lastLocation == null)
                        onLocationChanged(location);
                }
            });
        }
        return lastLocation;
    }


    /**
     * Reads through googleApiClient, unlike getLocation, which uses the fused client, so it
     * depends on connectLocationClient having built and connected that client.
     */
    public Location getLastKnownLocation() {
        if (!checkLocationPermission()) return null;
        return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service can only be started.
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        requestLocationUpdates();
        LogHelper.e("AppLocationService", "Connected to Fused Location");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    @Override
    public void onDestroy() {
        LogHelper.e("LOCATION", "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.e("LOCATION", "onStartCommand");

        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if it is killed, through the
        // no-argument constructor.
        return START_STICKY;
    }

    public void requestLocationUpdates() {
        // updates every 5 seconds at low power priority
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        // The request is built first, but a missing client only starts a connection and returns;
        // updates are then requested when onConnected calls back here.
        if (googleApiClient == null) {
            LogHelper.e("AppLocationService", "client is null");
            connectLocationClient();
            return;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Without permission nothing is requested and nothing is logged.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            LogHelper.e("AppLocationService", "requestLocationUpdates");
            FusedLocationProviderApi locationApi = LocationServices.FusedLocationApi;

            locationApi.requestLocationUpdates(googleApiClient,
                    locationRequest,
                    this);
            // Sets lastLocation directly without going through onLocationChanged, so
            // lastLocationTime keeps its older value for the next comparison.
            lastLocation = locationApi.getLastLocation(googleApiClient);
        }

    }

    /**
     * Replaces any earlier callbacks; passing null stops the reports while fixes are still
     * tracked.
     */
    public void set_LocationCallbacks(LocationCallbacks callbacks) {
        LogHelper.e("AppLocationService", "Setting Location Callback");
        this.locationCallbacks = callbacks;
    }

    public interface LocationCallbacks {
        /**
         * speed is in km/h, distance is in metres after the stationary adjustment, and
         * elapsedTimeInSecs holds whole seconds even though it is typed double.
         */
        void OnLocationChangedCallback(Location location, double speed, double distance, double elapsedTimeInSecs);
    }

    /**
     * getLocation runs before connecting, so a fused last-location query can seed the baseline
     * while the client connects.
     */
    public void startLocation() {
        LogHelper.e("LOCATION", "onCreate");
        getLocation();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkLocationPermission();
        connectLocationClient();
    }

}
