/*
 * Fills a station-row ViewHolder's view fields from its inflated row view, using Butter Knife. It
 * looks up the station name, the current bike count, two earlier counts and the row layout. Each
 * lookup is required, so a row layout that lacks any of these ids fails when the holder is
 * constructed. unbind nulls the five fields and drops the holder reference.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

public class StationsActivity$BluetoothLEDeviceListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StationsActivity.BluetoothLEDeviceListAdapter.ViewHolder holder;

  public StationsActivity$BluetoothLEDeviceListAdapter$ViewHolder_ViewBinding(StationsActivity.BluetoothLEDeviceListAdapter.ViewHolder holder,
      View source) {
    this.holder = holder;

    holder.stationName = Utils.findRequiredViewAsType(source, R.id.station_name, "field 'stationName'", TextView.class);
    holder.numberBikes = Utils.findRequiredViewAsType(source, R.id.number_bikes, "field 'numberBikes'", TextView.class);
    holder.numberBikesPrev = Utils.findRequiredViewAsType(source, R.id.number_bikes_prev, "field 'numberBikesPrev'", TextView.class);
    holder.numberBikesPrev2 = Utils.findRequiredViewAsType(source, R.id.number_bikes_prev_2, "field 'numberBikesPrev2'", TextView.class);
    holder.layout = Utils.findRequiredView(source, R.id.layout, "field 'layout'");
  }

  @Override
  public void unbind() {
    StationsActivity.BluetoothLEDeviceListAdapter.ViewHolder holder = this.holder;
    // A null holder means unbind already ran, so a repeated call throws IllegalStateException
    // rather than running silently.
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    this.holder = null;

    holder.stationName = null;
    holder.numberBikes = null;
    holder.numberBikesPrev = null;
    holder.numberBikesPrev2 = null;
    holder.layout = null;
  }
}
