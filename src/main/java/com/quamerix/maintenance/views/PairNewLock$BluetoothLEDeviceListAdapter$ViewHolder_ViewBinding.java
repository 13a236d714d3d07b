/*
 * Binds one device-list row holder to its views. The constructor finds the required name text view
 * and row layout in the inflated row and stores them on the holder. It then sets a debouncing
 * click listener on the layout that calls the holder's item-click handler. unbind reverses all of
 * this and may run only once per binding.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

public class PairNewLock$BluetoothLEDeviceListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PairNewLock.BluetoothLEDeviceListAdapter.ViewHolder target;

  private View layoutView;

  public PairNewLock$BluetoothLEDeviceListAdapter$ViewHolder_ViewBinding(final PairNewLock.BluetoothLEDeviceListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.deviceName = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'deviceName'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.layout, "field 'layout' and method 'onClickItemCell'");
    target.layout = view;
    layoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickItemCell();
      }
    });
  }

  @Override
  public void unbind() {
    PairNewLock.BluetoothLEDeviceListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.deviceName = null;
    target.layout = null;

    // The listener is removed through the saved layoutView, because the holder's own layout field
    // was already set to null just above.
    layoutView.setOnClickListener(null);
    layoutView = null;
  }
}
