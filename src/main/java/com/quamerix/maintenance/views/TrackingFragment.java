/*
 * Shows a lock's GPS tracking on a Google map, either as a live route refreshed every 10 seconds
 * or as a list of past trackings. fetchActivities is the hub: onCreate calls it once, then the
 * starting and active pollers call it, each call asking for fixes since the previous call. Its
 * answer and the status field pick the view: a live tracking shows the live route, none shows the
 * history list, and a start waits until a fetch finds it live or the timeout fires. Fixes are
 * merged into the shared activities list, kept sorted and redrawn whole by drawRoute.
 */
package com.quamerix.maintenance.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse.LeoActivity;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse.Tracking;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.maintenance.R;
import com.rey.material.widget.Switch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An activity; the map arrives through onMapReady, so map stays null until then, and drawRoute and
 * setMarkerClickListener check for that.
 */
public class TrackingFragment extends FragmentActivity implements OnMapReadyCallback {
    /**
     * The one dialog built by showModal; hideModal calls hide on it, so showModal must have run
     * before any hideModal.
     */
    ProgressDialog progressDialog;
    /**
     * Read from the launching intent's extras; empty when that extra is absent.
     */
    String lockSerialNo;
    @BindView(R.id.live_tracking_control)
    LinearLayout liveTrackingControl;
    @BindView(R.id.tracking_history_summary_info)
    LinearLayout trackingHistorySummary;
    @BindView(R.id.tracking_history_fixes)
    TextView trackingHistoryFixes;
    @BindView(R.id.tracking_history_start_date)
    TextView trackingHistoryStartDate;
    @BindView(R.id.tracking_title)
    TextView trackingTitle;
    @BindView(R.id.tracking_dot)
    ImageView trackingDot;
    @BindView(R.id.tracking_off_layout)
    LinearLayout trackingOffLayout;
    @BindView(R.id.tracking_on_layout)
    LinearLayout trackingOnLayout;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.last_updated_date)
    TextView lastUpdatedDate;
    @BindView(R.id.last_updated_title)
    TextView lastUpdatedTitle;
    @BindView(R.id.uncertainty_swiwch)
    Switch uncertaintySwitch;

    SupportMapFragment mapFragment;
    private GoogleMap map;
    /**
     * Drives the screen's state: TRACKING_NONE from onCreate, TRACKING_STARTING from
     * startTracking, TRACKING_STOPPED from StopTrackingRunnable or a failed fetch, TRACKING_ACTIVE
     * from a successful fetch; each poller stops once the status leaves its state.
     */
    TrackingStatus status;
    TrackingHistoryAdapter historyAdapter;
    Unbinder unbinder;
    boolean firstLoad;
    /**
     * Lower bound for the next fetch: the epoch at first, so the first call gets every fix, then
     * the time of the previous request.
     */
    Date fromDate;
    boolean showUncertainty = false;

    /**
     * Toggling the switch redraws the whole route, since drawRoute clears the map and draws
     * circles only while showUncertainty is set.
     */
    Switch.OnCheckedChangeListener uncertaintyListener = new Switch.OnCheckedChangeListener() {
        public void onCheckedChanged(Switch view, boolean checked) {
            showUncertainty = checked;
            drawRoute();
        }
    };

    List<Tracking> trackingHistory = new ArrayList<>();
    /**
     * Fixes on the map, kept sorted; marker snippets hold positions in this list, so the map must
     * be redrawn after any change to it.
     */
    List<LeoActivity> activities = new ArrayList<>();
    /**
     * The current tracking from fetchActivities or the history item opened; its start and end
     * dates decide whether it counts as live.
     */
    Tracking tracking;


    /**
     * The ends of the sorted list, drawn as the start and end markers; while they are null
     * drawRoute leaves only a cleared map.
     */
    LeoActivity firstActivity;
    LeoActivity lastActivity;

    /**
     * Tints an icon for a map marker: MULTIPLY keeps dark pixels dark and tints light ones, so a
     * white icon takes the given colour. The colour must be a string Color.parseColor accepts,
     * such as "#27c441".
     */
    public static BitmapDescriptor setBitmapColor(Bitmap sourceBitmap, String color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
        Paint paint = new Paint();
        int filterColor = Color.parseColor(color);
        paint.setColorFilter(new PorterDuffColorFilter(filterColor, PorterDuff.Mode.MULTIPLY));

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, paint);
        return BitmapDescriptorFactory.fromBitmap(resultBitmap);
    }

    /**
     * The back arrow goes through onBackPressed, so its rules about leaving the screen apply here
     * too.
     */
    public void addToolbarView() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.back_white);
        toolbar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline; for example 32 dp on a 480 dpi screen gives
     * 32 × 3 = 96 px.
     */
    public float convertDpToPixel(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /** How long a started tracking has to go live before the screen gives up. */
    static final int START_TIMEOUT_MS = 120000;

    /** Tapping the title of a stopped tracking starts one. */
    void initialize() {
        trackingTitle.setOnClickListener(v -> {
            if (status == TrackingStatus.TRACKING_STOPPED) startTracking();
        });
    }

    /**
     * Waits for the lock's tracking to go live on the server, with an empty route: polls until it
     * does, and StopTrackingRunnable gives up after START_TIMEOUT_MS.
     */
    void startTracking() {
        // Set first, because startingPoller only polls while the status is TRACKING_STARTING.
        status = TrackingStatus.TRACKING_STARTING;
        activities.clear();
        firstActivity = lastActivity = null;
        showModal("Starting tracking...");
        // Runs the poller at once; it then reposts itself every 10 seconds until the tracking is
        // live or the status changes.
        startingHandler.post(startingPoller);
        // A fresh runnable for each start, so removeCallbacks(giveUp) in fetchActivities cancels
        // exactly this start's timeout.
        giveUp = new StopTrackingRunnable();
        giveUp.fragment = this;
        startingHandler.postDelayed(giveUp, START_TIMEOUT_MS);
    }

    StopTrackingRunnable giveUp;


    /**
     * Hides rather than dismisses; showModal dismisses the old dialog before building the next
     * one.
     */
    public void hideModal() {
        progressDialog.hide();
    }

    /**
     * Loads every fix of the history item held in tracking, from the epoch, and replaces
     * activities with them; unlike fetchActivities it neither merges nor changes status, and a
     * failure only hides the dialog.
     */
    void loadTrackingDetail() {
        showModal("Loading...");
        activities.clear();
        LinkaMerchantAPIServiceImpl.leo_tracking_info(tracking._id, new Date(0), new Callback<LinkaAPIServiceResponse.TrackingResponse>() {
            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.TrackingResponse> call, Throwable t) {
                hideModal();

            }

            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.TrackingResponse> call, Response<LinkaAPIServiceResponse.TrackingResponse> response) {
                hideModal();
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    showTrackingOn();
                    List<LeoActivity> newActivities = new ArrayList<>();
                    for (LeoActivity a : response.body().data.activities) {
                        // A fix is kept only if both coordinates are non-zero; for example (0.0,
                        // 12.5) is dropped.
                        if (a.latitude != 0 && a.longitude != 0) {
                            newActivities.add(a);
                        }
                    }
                    activities = newActivities;
                    // Sorting before picking the ends makes firstActivity and lastActivity the
                    // ends of the comparator's order.
                    sortActivities();
                    // A tracking without fixes clears the route shown before.
                    firstActivity = lastActivity = null;
                    if (activities != null && activities.size() > 0) {
                        firstActivity = activities.get(0);
                        lastActivity = activities.get(activities.size() - 1);
                        drawRoute();

                        // The camera centres on the first fix at zoom 13, and only when there is a
                        // route.
                        LatLng position = new LatLng(firstActivity.latitude, firstActivity.longitude);
                        map.moveCamera( CameraUpdateFactory.newLatLngZoom(position, 13));
                    } else {
                        drawRoute();
                    }
                }
            }
        });
    }

    /**
     * Asks for the lock's current tracking with fixes since fromDate and handles the answer on the
     * callback; a network failure closes the whole screen.
     */
    void fetchActivities() {
        LogHelper.e("Getting activities from date", new SimpleDateFormat("MMM dd – HH:mm:ss").format(fromDate));
        LinkaMerchantAPIServiceImpl.leo_current_tracking(lockSerialNo, fromDate, new Callback<LinkaAPIServiceResponse.TrackingResponse>() {
            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.TrackingResponse> call, Throwable t) {
                hideModal();
                finish();
            }

            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.TrackingResponse> call, Response<LinkaAPIServiceResponse.TrackingResponse> response) {
                // The views are unbound once the screen is gone, so a late answer changes nothing.
                if (trackingTitle == null) {
                    return;
                }
                // Kept because status becomes TRACKING_ACTIVE below, while the branches after it
                // still need the state this fetch started from.
                TrackingStatus oldStatus = status;
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    tracking = response.body().data;
                    // The first answer after opening: close the loading dialog and let
                    // showTrackingOn pick the live or finished view.
                    if (oldStatus == TrackingStatus.TRACKING_NONE) {
                        hideModal();
                        showTrackingOn();
                    }

                    // The pending start went live before the timeout: cancel the give-up runnable
                    // before telling the user.
                    if (oldStatus == TrackingStatus.TRACKING_STARTING) {
                        startingHandler.removeCallbacks(giveUp);
                        showTrackingOn();
                        new AlertDialog.Builder(TrackingFragment.this)
                                .setTitle("Tracking has Started")
                                .setMessage("Move outdoors to get accurate GPS Fixes. It make take up to 5 minutes to get the first fix.")
                                .setNegativeButton("OK", null)
                                .show();
                        hideModal();
                    }
                    // Set even when the returned tracking has ended; activePoller also checks that
                    // it is live, so a finished tracking is not polled again.
                    status = TrackingStatus.TRACKING_ACTIVE;
                    List<LeoActivity> newActivities = new ArrayList<>();
                    for (LeoActivity a : response.body().data.activities) {
                        if (a.latitude != 0 && a.longitude != 0) {
                            newActivities.add(a);
                        }
                    }
                    // No new fixes: the route stays as drawn, and the waiting message appears only
                    // while nothing has been received yet.
                    if (newActivities.size() == 0) {
                        if (activities.size() == 0) {
                            lastUpdatedDate.setText("Waiting for first GPS fix...");
                            lastUpdatedTitle.setVisibility(View.GONE);
                        }

                        return;
                    }
                    // Successive answers can repeat fixes, so matching by _id keeps each fix once;
                    // for example, holding A, B and receiving A, C leaves A, B, C.
                    for (LeoActivity na : newActivities) {
                        boolean found = false;
                        for (LeoActivity a : activities) {
                            if (a._id.equals(na._id)) {
                                found = true;
                            }
                        }

                        if (!found) {
                            activities.add(na);
                        }
                    }
                    sortActivities();
                    // activities cannot be empty here, since each new fix was either added or
                    // already in it.
                    firstActivity = activities.get(0);

                    lastActivity = activities.get(activities.size() - 1);

                    // The camera jumps only on the very first fix or on the first fetch after
                    // opening, so later polls leave the user's view alone.
                    if (activities.size() == 1 || oldStatus == TrackingStatus.TRACKING_NONE) {
                        LatLng position = new LatLng(firstActivity.latitude, firstActivity.longitude);
                        map.moveCamera( CameraUpdateFactory.newLatLngZoom(position, 13));
                    }
                    drawRoute();
                    String formattedDate = new SimpleDateFormat("MMM dd – HH:mm a").format(lastActivity.createdAt);
                    lastUpdatedDate.setText(formattedDate);
                    lastUpdatedTitle.setVisibility(View.VISIBLE);
                } else {
                    // A failed check means no current tracking. The history view is shown only
                    // when coming from an active or initial state; while starting, it means not
                    // live yet, and the starting phase goes on.
                    if (oldStatus == TrackingStatus.TRACKING_ACTIVE || oldStatus == TrackingStatus.TRACKING_NONE) {
                        hideModal();
                        showTrackingOff();
                    }
                    if (oldStatus != TrackingStatus.TRACKING_STARTING)
                        status = TrackingStatus.TRACKING_STOPPED;
                }
            }
        });

        // Taken once the request is sent; the next fetch asks from this time, and any fix returned
        // twice is dropped by the _id merge.
        fromDate = new Date();
    }

    /**
     * Both handlers are created with the activity on the main thread, so the pollers they run
     * touch views there; keeping two lets each phase be cancelled on its own.
     */
    Handler activeHandler = new Handler();

    Handler startingHandler = new Handler();

    /**
     * Polls every 10 seconds while a start is pending; it stops by not reposting once the status
     * changes or the tracking is live, or when onDestroy or StopTrackingRunnable removes it.
     */
    Runnable startingPoller = new Runnable() {
        @Override
        public void run() {

            // True while the tracking has started and has no end date, i.e. while it is live.
            boolean isLive = tracking != null && tracking.tracking_start_date != null && tracking.tracking_end_date == null;
            if (status == TrackingStatus.TRACKING_STARTING && !isLive) {
                fetchActivities();
                startingHandler.postDelayed(startingPoller, 10000);
            }
        }
    };

    /**
     * Polls every 10 seconds while the status is TRACKING_ACTIVE and the tracking is live;
     * showTrackingOn starts it, showTrackingOff and onDestroy remove it.
     */
    Runnable activePoller = new Runnable() {
        @Override
        public void run() {
            boolean isLive = tracking != null && tracking.tracking_start_date != null && tracking.tracking_end_date == null;
            if (status == TrackingStatus.TRACKING_ACTIVE && isLive) {
                fetchActivities();
                activeHandler.postDelayed(activePoller, 10000);
            }
        }
    };

    /**
     * Maps a bearing in degrees to one of eight compass points, each covering about 45 degrees
     * around its centre; for example 90 gives "E", 200 gives "S", and anything above 337 gives
     * "N".
     */
    String getCompassDirection(int deg) {
        String dir = "";

        if(deg >= 0 && deg < 22 || deg > 337)
        {
            dir = "N";
        }
        else if(deg > 22 && deg < 67)
        {
            dir = "NE";
        }
        else if(deg > 67 && deg < 112)
        {
            dir = "E";
        }
        else if(deg > 112 && deg < 157)
        {
            dir = "SE";
        }
        else if(deg > 157 && deg < 202)
        {
            dir = "S";
        }
        else if(deg > 202 && deg < 247)
        {
            dir = "SW";
        }
        else if(deg > 247 && deg < 292)
        {
            dir = "W";
        }
        else if(deg > 292 && deg < 337)
        {
            dir = "NW";
        }

        return dir;
    }

    /**
     * Fills the history list for the lock and hides the dialog whether or not the request
     * succeeds.
     */
    void loadTrackingHistory() {

        showModal("Loading...");
        LogHelper.e("Tracking", "Getting Tracking History");
        LinkaMerchantAPIServiceImpl.leo_tracking_history(lockSerialNo, new Callback<LinkaAPIServiceResponse.LeoTrackingResponse>() {

            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.LeoTrackingResponse> call, Response<LinkaAPIServiceResponse.LeoTrackingResponse> response) {
                hideModal();
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    trackingHistory = response.body().data;
                    //Set data into adapter
                    historyAdapter.setList(trackingHistory);
                    historyAdapter.notifyDataSetChanged();
                    markLoaded();
                    // No history item counts as current after this, and startingPoller's live
                    // check turns false, so a later start polls instead of stopping at once.
                    tracking = null;
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.LeoTrackingResponse> call, Throwable t) {
                hideModal();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back key leaves the screen only from the history list or the live view; from an
        // opened history route it returns to the list, which reloads it.
        if(trackingOffLayout.getVisibility() == View.VISIBLE || status == TrackingStatus.TRACKING_ACTIVE) {
            super.onBackPressed();
        } else {
            showTrackingOff();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);

        unbinder = ButterKnife.bind(this);
        // getExtras() must be non-null, so the screen has to be started with extras.
        lockSerialNo = getIntent().getExtras().getString("lock_serial_no", "");
        firstLoad = true;
        // Starting at TRACKING_NONE and the epoch makes the first fetch return all fixes and
        // choose between the live view and the history list.
        status = TrackingStatus.TRACKING_NONE;
        fromDate = new Date(0);

        showModal("Loading ...");
        activities.clear();
        // Sent before the map is ready, so the first answer may arrive while map is still null.
        fetchActivities();
        addToolbarView();
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        uncertaintySwitch.setOnCheckedChangeListener(uncertaintyListener);
        initialize();


        // Selecting a history item makes it the tracking and loads its full route.
        historyAdapter = new TrackingHistoryAdapter(this);
        historyAdapter.setOnClickDeviceItemListener(new TrackingHistoryAdapter.OnClickDeviceItemListener() {
            @Override
            public void onClickDeviceItem(Tracking item, int position) {
                tracking = item;
                loadTrackingDetail();
            }


        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(historyAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unbinder != null) {
            // Unbinding sets the bound views to null, which the null checks in fetchActivities,
            // showTrackingOff and showTrackingOn rely on for late callbacks.
            unbinder.unbind();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Removes pending polls so they do not run after the screen is gone.
        activeHandler.removeCallbacks(activePoller);
        startingHandler.removeCallbacks(startingPoller);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.clear();
        // The marker listener can only be attached once the map exists.
        setMarkerClickListener();

        // Without the fragment's view there is nothing to reposition.
        if (mapFragment.getView() == null) {
            return;
        }
        View locationButton = ((View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
        // position on right bottom
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutParams.setMargins(0, 0, 30, 30);
    }

    /**
     * Switches to the history list: reloads history, stops live polling and turns the status dot
     * red; returns early once views are unbound.
     */
    void showTrackingOff() {
        if (trackingTitle == null) {
            return;
        }
        loadTrackingHistory();
        trackingTitle.setText("TRACKING");
        trackingOffLayout.setVisibility(View.VISIBLE);
        trackingOnLayout.setVisibility(View.GONE);
        activeHandler.removeCallbacks(activePoller);

        GradientDrawable drawable = (GradientDrawable) trackingDot.getBackground();
        drawable.setColor(Color.parseColor("#e22904"));
    }

    /**
     * Shows the route panel; a tracking with a start date and no end date gets the live controls,
     * a green dot and a running activePoller, otherwise the history summary with its fix count and
     * start-to-end times. With tracking null only the panels switch.
     */
    void showTrackingOn() {
        if (trackingOffLayout == null) {
            return;
        }
        hideModal();
        trackingOffLayout.setVisibility(View.GONE);
        trackingOnLayout.setVisibility(View.VISIBLE);
        if (tracking != null) {
            GradientDrawable drawable = (GradientDrawable) trackingDot.getBackground();
            if (tracking.tracking_end_date == null && tracking.tracking_start_date != null) {
                trackingHistorySummary.setVisibility(View.GONE);
                liveTrackingControl.setVisibility(View.VISIBLE);
                trackingTitle.setText("LIVE TRACKING");
                drawable.setColor(Color.parseColor("#27c441"));
                activeHandler.post(activePoller);
            } else {
                trackingTitle.setText("TRACKING HISTORY");
                trackingHistorySummary.setVisibility(View.VISIBLE);
                liveTrackingControl.setVisibility(View.GONE);
                trackingHistoryFixes.setText(tracking.gps_fixes + " fixes");
                String dateFromString = new SimpleDateFormat("MM/dd/yyyy – hh:mm a").format(tracking.tracking_start_date);
                String dateToString = new SimpleDateFormat("hh:mm a").format(tracking.tracking_end_date);
                trackingHistoryStartDate.setText(dateFromString + " - " + dateToString);
                drawable.setColor(Color.parseColor("#e22904"));
            }
        }
    }

    /**
     * Redraws everything from activities: clears the map, then adds start and end markers, a small
     * marker per fix between them, a polyline through all fixes in list order, and uncertainty
     * circles if enabled.
     */
    void drawRoute() {


        if (map != null) {
            map.clear();
        }

        if (map != null && firstActivity != null && lastActivity != null && activities != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(firstActivity.latitude, firstActivity.longitude));
            // Snippets hold list positions for the click listener; with 4 fixes the markers get
            // "0", "1", "2" and "3".
            markerOptions.snippet("0");
            markerOptions.title("Start");
            Bitmap bicycleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bicycle);
            Bitmap scaledBicycle = Bitmap.createScaledBitmap(bicycleBitmap, (int)convertDpToPixel(32), (int)convertDpToPixel(51), false);
            BitmapDescriptor startIcon = setBitmapColor(scaledBicycle, "#27c441");
            markerOptions.icon(startIcon);

            map.addMarker(markerOptions);

            MarkerOptions lastMarkerOptions = new MarkerOptions();
            lastMarkerOptions.position(new LatLng(lastActivity.latitude, lastActivity.longitude));
            // The position of the last activity in the sorted list. The click listener parses
            // marker.getSnippet() back into such a position, so activities must keep this order while
            // markers are shown.
            String index = activities.size() - 1 + "";
            lastMarkerOptions.snippet(index);
            lastMarkerOptions.title("End");
            lastMarkerOptions.icon(setBitmapColor(scaledBicycle, "#e22904"));
            map.addMarker(lastMarkerOptions);


            for (LeoActivity activity: activities) {

                // Compares by identity, so only the two end objects are skipped even if another
                // fix has the same coordinates.
                if (activity != firstActivity && activity != lastActivity) {
                    String position = "" + activities.indexOf(activity);
                    MarkerOptions middleMarkerOptions = new MarkerOptions();
                    middleMarkerOptions.position(new LatLng(activity.latitude, activity.longitude));
                    middleMarkerOptions.snippet(position);
                    middleMarkerOptions.title("Point " + position);
                    Bitmap circleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle);
                    int width = (int)convertDpToPixel(15);
                    int height = (int)convertDpToPixel(15);
                    Bitmap scaledCircle = Bitmap.createScaledBitmap(circleBitmap, width, height, false);
                    BitmapDescriptor pointIcon = setBitmapColor(scaledCircle, "#2762f7");
                    middleMarkerOptions.icon(pointIcon);
                    map.addMarker(middleMarkerOptions);
                }
            }

            PolylineOptions options = new PolylineOptions();
            for (LeoActivity a: activities) {
                options.add(new LatLng(a.latitude, a.longitude));
            }


            options.color(getResources().getColor(R.color.linka_blue));
            options.width(10);
            map.addPolyline(options);

            // Circles come last, inside the map check above, so drawUncertaintyCircles can use map
            // directly.
            drawUncertaintyCircles();
        }
    }



    /**
     * A new dialog is built on each call, in place of the one before. Touching outside it cancels
     * it.
     */
    public void showModal(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.show();
    }

    void markLoaded() {
        if (firstLoad) {
            firstLoad = false;
        }
    }

    /**
     * Shows the tapped fix's details in a dialog, looked up by the list position its snippet
     * holds.
     */
    void setMarkerClickListener() {
        if (map == null) { return; }

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                if ( marker.getSnippet() != null && activities != null && activities.size() != 0) {
                    final int index = Integer.parseInt(marker.getSnippet());
                    LeoActivity activity = activities.get(index);
                    String formattedDate = new SimpleDateFormat("MMM dd – HH:mm:ss a").format(activity.createdAt);
                    String body = "Latitude: " + activity.latitude;
                    body = body + "\nLongitude: " + activity.longitude;
                    body = body + "\nUncertainty: " + activity.uncertainty + "m";
                    // Multiplying metres per second by 3.6 gives km/h, truncated by the cast: 4.9
                    // becomes 17.
                    body = body + "\nSpeed: " + (int)(activity.speed * 3.6) + " km/h";
                    // direction times ten is passed as degrees; for example 9 becomes 90, shown as
                    // "E".
                    body = body + "\nDirection: " + getCompassDirection(activity.direction * 10);
                    new AlertDialog.Builder(TrackingFragment.this)
                            .setTitle(formattedDate)
                            .setMessage(body)
                            .setNegativeButton("OK", null)
                            .show();
                }

                // Returning false lets the map's default marker behaviour run as well.
                return false;
            }
        });
    }

    /**
     * Draws one circle per fix with its uncertainty as the radius in metres, in a translucent form
     * of the point-marker blue; called only from drawRoute after map.clear, so circles do not pile
     * up.
     */
    void drawUncertaintyCircles() {
        if (!showUncertainty) {
            return;
        }

        for(final LeoActivity activity : activities) {
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(new LatLng(activity.latitude, activity.longitude));
            circleOptions.fillColor(Color.parseColor("#552762f7"));
            circleOptions.radius(activity.uncertainty);
            circleOptions.strokeWidth(0);

            map.addCircle(circleOptions);
        }

    }

    /**
     * The comparator's order defines which fixes are first and last and the positions the marker
     * snippets hold.
     */
    void sortActivities() {
        Collections.sort(activities, new LeoActivityComparator());
    }

    /**
     * NONE until the first fetch answers, STOPPED when there is no current tracking or a start
     * gave up, STARTING while waiting for a start to go live, ACTIVE after a fetch returns a
     * tracking.
     */
    enum TrackingStatus {
        TRACKING_NONE,
        TRACKING_STOPPED,
        TRACKING_STARTING,
        TRACKING_ACTIVE
    }
}
