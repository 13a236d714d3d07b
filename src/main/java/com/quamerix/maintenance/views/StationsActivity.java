/*
 * Shows each station with its current bike count and its counts from two earlier station logs,
 * each count coloured by how full the station is. onResume loads the stations, and a successful,
 * non-empty load starts refreshRunnable on the main Handler. Every 30 seconds that runnable
 * fetches merchant locks, except every sixth run, which reloads both previous-station logs
 * instead; the first log's callback then fetches locks itself. Each lock fetch merges registered
 * bikes into the shared DataObjectsStorage.bicycleList. updateStationBikeCounts then writes fresh
 * counts onto the shared station objects and hands them to the adapter. The resumed flag ends the
 * polling while the activity is paused or destroyed.
 */
package com.quamerix.maintenance.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.stetho.Stetho;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceManager;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.maintenance.R;
import com.quamerix.maintenance.objects.Bicycle;
import com.quamerix.maintenance.objects.DataObjectsStorage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StationsActivity extends AppCompatActivity {

  String logTag = "StationsActivity";

  @BindView(R.id.header_text) TextView labelStatus;
  @BindView(R.id.prev_bike_time) TextView prevBikeTime;
  @BindView(R.id.prev_bike_time2) TextView prevBikeTime2;
  @BindView(R.id.recycler_view) RecyclerView recyclerView;

  BluetoothLEDeviceListAdapter listAdapter;

  ProgressDialog progressDialog;

  Date lastRequestTime = new Date();

  int refreshCountdown = 0;

  /**
   * Checks are made in order: zero is red, under 10% of capacity orange, under 30% yellow, at or
   * above capacity purple, and anything else black. With capacity 20, a count of 1 is orange (1 <
   * 2), 5 is yellow (5 < 6), 10 is black and 20 is purple. With capacity 0, a count of 0 is red
   * and any positive count is purple.
   */
  static String bikeCountColor(int bikeCount, int stationCapacity) {

    if(bikeCount == 0) {
      return "#FF0000";
    }

    if(bikeCount < stationCapacity*0.1) {
      return "#ff9100";
    }

    if(bikeCount < stationCapacity*0.3) {
      return "#d1c702";
    }

    if(bikeCount >= stationCapacity) {
      return "#8913bf";
    }

    return "#000000";
  }

  public void addToolbarView() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    TextView title = findViewById(R.id.toolbar_title);
    title.setText("Stations");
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

  public void hideModal() {
    progressDialog.hide();
  }

  /**
   * Sends lastRequestTime in milliseconds with the merchant_locks request. A successful answer
   * updates stored bikes, the status time and the counts, while a failure only turns the status
   * label red.
   */
  void fetchMerchantLocks() {
    LogHelper.e(logTag, "getMerchantlocks");
    LinkaMerchantAPIServiceImpl.merchant_locks(lastRequestTime.getTime(), new Callback<LinkaAPIServiceResponse.BicycleResponse>() {

      @Override
      public void onFailure(Call<LinkaAPIServiceResponse.BicycleResponse> call, Throwable t) {

        labelStatus.setText("Check Internet Connection");
        labelStatus.setTextColor(Color.RED);
      }

      @Override
      public void onResponse(Call<LinkaAPIServiceResponse.BicycleResponse> call, Response<LinkaAPIServiceResponse.BicycleResponse> response) {

        LinkaAPIServiceManager.extractErrorFromResponse(response);
        boolean isSuccess = LinkaMerchantAPIServiceImpl.check(response, true, StationsActivity.this);
        if (isSuccess) {

          if(response.body().data != null) {
            int count = response.body().data.size();
            LogHelper.e(logTag, "get merchant locks = " + count);

            for (int i=0; i<count; i++){
              LinkaAPIServiceResponse.BicycleResponse.Data bicycleData = response.body().data.get(i);

              // Only bikes with a registered key are copied into storage; others are skipped and
              // any stored copy of them stays as it was.
              if(bicycleData.is_key_registered) {
                Bicycle bicycle = new Bicycle();
                bicycle._id = bicycleData._id;
                // Index 0 of coordinates is read as longitude and index 1 as latitude.
                bicycle.longitude = bicycleData.location.coordinates[0];
                bicycle.latitude = bicycleData.location.coordinates[1];
                bicycle.lock_number = bicycleData.lock_number;
                bicycle.lock_serial_no = bicycleData.lock_serial_no;
                bicycle.maintenance_required = bicycleData.maintenance_required;
                bicycle.lastActivity = bicycleData.lastActivity;
                bicycle.is_lost = bicycleData.is_lost;
                bicycle.out_of_service = bicycleData.out_of_service;
                bicycle.rental_bitmask = bicycleData.rental_bitmask;
                bicycle.reservation_start_date = bicycleData.reservation_start_date;
                bicycle.createdAt = bicycleData.createdAt;
                bicycle.lock_state = bicycleData.lock_state;
                bicycle.lock_type = bicycleData.lock_type;
                bicycle.lock_battery_percent = bicycleData.lock_battery_percent;
                bicycle.active = bicycleData.active;
                bicycle.deploy_state = bicycleData.deploy_state;
                bicycle.station_id = bicycleData.station_id;

                bicycle.alert_theft = bicycleData.alert_theft;
                bicycle.alert_geoblock = bicycleData.alert_geoblock;
                bicycle.alert_low_battery = bicycleData.alert_low_battery;
                bicycle.alert_critical_battery = bicycleData.alert_critical_battery;
                bicycle.alert_stall = bicycleData.alert_stall;
                bicycle.alert_long_rental = bicycleData.alert_long_rental;
                bicycle.alert_unlocked = bicycleData.alert_unlocked;
                bicycle.alert_cell_disconnect = bicycleData.alert_cell_disconnect;
                bicycle.alert_cell_inactivity = bicycleData.alert_cell_inactivity;
                bicycle.alert_recover_lost = bicycleData.alert_recover_lost;
                bicycle.alert_resolve_charge = bicycleData.alert_resolve_charge;
                bicycle.alert_gps = bicycleData.alert_gps;
                bicycle.alert_knocked_over = bicycleData.alert_knocked_over;
                bicycle.alert_crash = bicycleData.alert_crash;

                // Removes the first stored bike with the same lock serial number, so that
                // addBicycle replaces it instead of adding a second entry.
                for (int j=0; j<DataObjectsStorage.bicycleList.size(); j++) {

                  if(DataObjectsStorage.bicycleList.get(j).lock_serial_no.equals(bicycleData.lock_serial_no)) {
                    DataObjectsStorage.bicycleList.remove(j);
                    break;
                  }
                }

                DataObjectsStorage.addBicycle(bicycle);
              }
            }

            labelStatus.setTextColor(Color.BLACK);
            // The header shows the time of the last successful lock refresh as HH:mm.
            labelStatus.setText(formatCurrentTime());
            updateStationBikeCounts();
          }
        }
        else {
          labelStatus.setText("Check Internet Connection");
          labelStatus.setTextColor(Color.RED);
        }
      }
    });

    // This is set once merchant_locks returns rather than when its answer arrives, so the next
    // fetch sends the time of this request.
    lastRequestTime = new Date();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogHelper.logLevel = LogHelper.LogLevel.DEBUG;
    Stetho.initializeWithDefaults(this);
    setContentView(R.layout.activity_stations);
    ButterKnife.bind(this);
    addToolbarView();
    labelStatus.setText("Loading...");
    // listAdapter is still null here, so this call returns at once; rows appear only after
    // onResume creates the adapter.
    refreshStationList();
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    resumed = false;
  }

  @OnClick(R.id.info_button) void onInfoButton() {
    new AlertDialog.Builder(this)
        .setMessage("Indicates number of bikes at each station, based on location or beacon data\n\n" +
            "Red - No bikes\n" +
            "Orange - <10% capacity\n" +
            "Yellow - <30% capacity\n" +
            "Black - Normal capacity\n" +
            "Purple - Over capacity\n\n" +
            "*Station capacity is set in Fleetview")
        .show();
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The log times are blanked until the previous-station logs are fetched again.
    prevBikeTime.setText("");
    prevBikeTime2.setText("");

    // Setting this to true lets refreshRunnable keep rescheduling itself after a pause ended the
    // loop.
    resumed = true;

    fetchStations();

    // A new, empty adapter is made on every resume. It receives the stations only when the next
    // count update calls refreshStationList.
    listAdapter = new BluetoothLEDeviceListAdapter(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    recyclerView.setAdapter(listAdapter);

  }

  String formatCurrentTime() {
    return formatTime(new Date());
  }

  /**
   * Formats the time as 24-hour HH:mm. The time zone comes from a Calendar built for the system
   * locale, and a Calendar takes the device's default time zone.
   */
  String formatTime(Date date) {
    Configuration systemConfig = new Configuration();
    Settings.System.getConfiguration(getContentResolver(), systemConfig);
    // The settings carry no locale on current Android, so the default one stands in.
    Locale systemLocale = systemConfig.locale != null ? systemConfig.locale : Locale.getDefault();
    TimeZone tz = Calendar.getInstance(systemLocale).getTimeZone();
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    sdf.setTimeZone(tz);
    return sdf.format(date);
  }

  /**
   * Loads the previous-station log requested with false. On success it shows the log's creation
   * time and stores its per-station counts. On failure, or on a failed check, it keeps the old
   * list. In every case it then fetches locks, so counts are recomputed with whatever log is now
   * stored.
   */
  void fetchPreviousStations() {

    LinkaMerchantAPIServiceImpl.prev_stations_log(false, new Callback<LinkaAPIServiceResponse.PreviousStationsResponse>() {

      @Override
      public void onFailure(Call<LinkaAPIServiceResponse.PreviousStationsResponse> call, Throwable t) {

        fetchMerchantLocks();
      }

      @Override
      public void onResponse(Call<LinkaAPIServiceResponse.PreviousStationsResponse> call, Response<LinkaAPIServiceResponse.PreviousStationsResponse> response) {

        boolean isSuccess = LinkaMerchantAPIServiceImpl.check(response, false, StationsActivity.this);
        if(isSuccess) {

          if(response.body().data != null) {
            Date date = response.body().data.createdAt;
            prevBikeTime.setText(formatTime(date));
            previousStations = response.body().data.stations;
          }
        }

        fetchMerchantLocks();
      }
    });
  }

  /**
   * Each call creates a new dialog. hideModal acts only on the most recently created one.
   */
  public void showModal(String message) {
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(message);
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
  }

  /**
   * Loads the log requested with true into secondPreviousStations. Failures are ignored and no
   * lock fetch follows, so the new data shows at the next count update.
   */
  void fetchSecondPreviousStations() {

    LinkaMerchantAPIServiceImpl.prev_stations_log(true, new Callback<LinkaAPIServiceResponse.PreviousStationsResponse>() {

      @Override
      public void onFailure(Call<LinkaAPIServiceResponse.PreviousStationsResponse> call, Throwable t) {

      }

      @Override
      public void onResponse(Call<LinkaAPIServiceResponse.PreviousStationsResponse> call, Response<LinkaAPIServiceResponse.PreviousStationsResponse> response) {

        boolean isSuccess = LinkaMerchantAPIServiceImpl.check(response, false, StationsActivity.this);
        if(isSuccess) {

          if(response.body().data != null) {
            Date date = response.body().data.createdAt;
            prevBikeTime2.setText(formatTime(date));
            secondPreviousStations = response.body().data.stations;
          }
        }
      }
    });
  }

  /**
   * These station objects are written in place with their current and earlier counts, and the
   * adapter reads the same objects.
   */
  List<LinkaAPIServiceResponse.StationsResponse.Data> stations = new ArrayList<>();
  List<LinkaAPIServiceResponse.PreviousStationsResponse.PrevStations> previousStations = new ArrayList<>();
  List<LinkaAPIServiceResponse.PreviousStationsResponse.PrevStations> secondPreviousStations = new ArrayList<>();

  void fetchStations() {
    LinkaMerchantAPIServiceImpl.get_stations(new Callback<LinkaAPIServiceResponse.StationsResponse>() {

      @Override
      public void onFailure(Call<LinkaAPIServiceResponse.StationsResponse> call, Throwable t) {

        labelStatus.setText("Check Internet Connection, and reopen page");
        labelStatus.setTextColor(Color.RED);
      }

      @Override
      public void onResponse(Call<LinkaAPIServiceResponse.StationsResponse> call, Response<LinkaAPIServiceResponse.StationsResponse> response) {

        boolean isSuccess = LinkaMerchantAPIServiceImpl.check(response, false, StationsActivity.this);
        if(isSuccess) {

          // The list is refilled in place, because the count update and refreshStationList both
          // read this same list.
          stations.clear();

          for(LinkaAPIServiceResponse.StationsResponse.Data station: response.body().data) {
            stations.add(station);
          }
          Collections.sort(stations, new Comparator< LinkaAPIServiceResponse.StationsResponse.Data>() {
            @Override
            public int compare(LinkaAPIServiceResponse.StationsResponse.Data first, LinkaAPIServiceResponse.StationsResponse.Data second) {
              // Case is ignored, e.g. "alpha" sorts before "Beta". A station without a name sorts
              // as the "No name" it is shown as.
              return (first.name != null ? first.name : "No name").toUpperCase().compareTo((second.name != null ? second.name : "No name").toUpperCase());
            }
          });

          // With no stations, polling is never started and the list stays empty.
          if(stations.size() == 0) {
            labelStatus.setText("No Stations. Create Stations in Fleetview");
            labelStatus.setTextColor(Color.RED);
            return;
          }

          // Removing any queued run before posting keeps a single refresh loop, even when a later
          // resume calls fetchStations again while one run is pending.
          handler.removeCallbacks(refreshRunnable);
          handler.post(refreshRunnable);
        }
        else {
          labelStatus.setText("Check Internet Connection, and reopen page");
          labelStatus.setTextColor(Color.RED);
        }
      }
    });
  }


  /**
   * Skips out-of-service, lost and station-less bikes. Each remaining bike adds one to the first
   * station whose _id equals its station_id; for example, three bikes at a station with one lost
   * gives 2. Earlier counts then come from the two stored logs.
   */
  void updateStationBikeCounts() {

    for(LinkaAPIServiceResponse.StationsResponse.Data station: stations) {
      // Counts start again from zero because the same station objects are reused on every poll.
      station.currentBikes = 0;
    }

    // With no stations, the method returns before refreshStationList, so the list is not
    // refreshed.
    if(stations.size() == 0) {
      return;
    }

    for(Bicycle bicycle: DataObjectsStorage.bicycleList) {

      if(bicycle.out_of_service || bicycle.is_lost) {
        continue;
      }

      if(bicycle.station_id == null) {
        continue;
      }

      for(LinkaAPIServiceResponse.StationsResponse.Data station: stations) {

        if(bicycle.station_id.equals(station._id)) {
          station.currentBikes++;
          break;
        }
      }
    }

    for(LinkaAPIServiceResponse.StationsResponse.Data station: stations) {
      // -1 marks a station that has no entry in that log. If a log holds several entries for one
      // station, the last one wins.
      station.prevBikes = -1;
      station.prev2Bikes = -1;
    }

    for(LinkaAPIServiceResponse.StationsResponse.Data station: stations) {

      for(LinkaAPIServiceResponse.PreviousStationsResponse.PrevStations prevStation: previousStations) {

        if(prevStation.station_id.equals(station._id)) {
          station.prevBikes = prevStation.bike_count;
        }
      }
    }

    for(LinkaAPIServiceResponse.StationsResponse.Data station: stations) {

      for(LinkaAPIServiceResponse.PreviousStationsResponse.PrevStations prevStation: secondPreviousStations) {

        if(prevStation.station_id.equals(station._id)) {
          station.prev2Bikes = prevStation.bike_count;
        }
      }
    }
    refreshStationList();
  }

  // Polls every 30 seconds; every sixth run also reloads both previous station logs
  Runnable refreshRunnable = new Runnable() {

    @Override
    public void run() {

      // Returning without reposting ends the loop. It restarts only when fetchStations succeeds
      // again, as it does from onResume.
      if(!resumed) {
        return;
      }

      // The countdown starts at 0, so the first run drops to -1, resets it to 6 and loads the
      // logs. The next five runs (5 down to 1) fetch locks only, and the run that reaches 0 loads
      // the logs again.
      refreshCountdown -= 1;

      if(refreshCountdown <= 0) {
        refreshCountdown = 6;

        fetchPreviousStations();
        fetchSecondPreviousStations();
      }
      else {
        fetchMerchantLocks();
      }

      handler.removeCallbacks(refreshRunnable);
      handler.postDelayed(refreshRunnable, 30000);
    }
  };

  /**
   * Built on the thread that creates the activity, so refreshRunnable runs on the UI thread.
   */
  Handler handler = new Handler();
  /**
   * Set to false by onPause and onDestroy, and to true by onResume.
   */
  boolean resumed = true;

  void refreshStationList() {

    // Posts to the UI thread so that any caller may use it. It is a no-op until onResume has
    // created the adapter.
    runOnUiThread(new Runnable() {

      @Override
      public void run() {

        if(listAdapter == null) {
          return;
        }
        listAdapter.setList(stations);
        listAdapter.notifyDataSetChanged();
      }
    });
  }

  /**
   * The adapter keeps its own list of references to the station objects. setList must be followed
   * by notifyDataSetChanged for the rows to change.
   */
  public static class BluetoothLEDeviceListAdapter
      extends  RecyclerView.Adapter<BluetoothLEDeviceListAdapter.ViewHolder>
  {
    public Context context;
    public List<LinkaAPIServiceResponse.StationsResponse.Data> mItems = new ArrayList<>();

    public BluetoothLEDeviceListAdapter(Context context){
      this.context = context;
      mItems = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
      return mItems.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {

      LinkaAPIServiceResponse.StationsResponse.Data station = mItems.get(pos);


      holder.bound = false;

      String name = station.name;

      if (name == null) {
        name = "No name";
      }

      // number_bikes is treated as the station's capacity when choosing the colours.
      int stationCapacity = station.number_bikes;
      int currentBikeCount = station.currentBikes;
      int prevBikes = station.prevBikes;
      int prev2Bikes = station.prev2Bikes;

      holder.stationName.setText(name);
      holder.numberBikes.setText(""+currentBikeCount);
      holder.numberBikes.setTextColor(Color.parseColor(bikeCountColor(currentBikeCount, stationCapacity)));

      // A -1 count blanks the cell instead of showing -1. Only the text is cleared, and the colour
      // set by an earlier bind remains.
      if(prevBikes != -1) {
        holder.numberBikesPrev.setText("" + prevBikes);
        holder.numberBikesPrev.setTextColor(Color.parseColor(bikeCountColor(prevBikes, stationCapacity)));
      }
      else {
        holder.numberBikesPrev.setText("");
      }

      if(prev2Bikes != -1) {
        holder.numberBikesPrev2.setText("" + prev2Bikes);
        holder.numberBikesPrev2.setTextColor(Color.parseColor(bikeCountColor(prev2Bikes, stationCapacity)));
      }
      else {
        holder.numberBikesPrev2.setText("");
      }

      holder.stationData = station;
      holder.position = pos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      // attachToRoot is false because RecyclerView attaches the row view itself.
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_station, parent, false);
      ViewHolder vh = new ViewHolder(v);
      return vh;
    }

    /**
     * Copies the references, so later changes to the caller's list do not affect mItems until
     * setList is called again.
     */
    public void setList(List<LinkaAPIServiceResponse.StationsResponse.Data> list) {
      mItems.clear();

      for(LinkaAPIServiceResponse.StationsResponse.Data station: list){
        mItems.add(station);
      }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

      boolean bound;
      int position;
      @BindView(R.id.station_name) TextView stationName;
      @BindView(R.id.number_bikes) TextView numberBikes;
      @BindView(R.id.number_bikes_prev) TextView numberBikesPrev;
      @BindView(R.id.number_bikes_prev_2) TextView numberBikesPrev2;
      @BindView(R.id.layout) View layout;

      LinkaAPIServiceResponse.StationsResponse.Data stationData;

      public ViewHolder (View itemView) {
        super(itemView);
        // Butter Knife fills the @BindView fields from this row view through the holder's binding
        // class.
        ButterKnife.bind(this, itemView);
      }
    }

  }
}
