/*
 * Binds views in a BikeIdScanFragmentAPI layout to the fragment's fields and routes their clicks
 * to its handler methods, using Butter Knife's Unbinder contract. The constructor looks up each
 * required view by id and stores it on the target; for clickable views it also keeps the view here
 * so unbind can detach its listener. unbind reverses this: it drops the target, nulls every field
 * it set and removes every listener. It may run only once per binding.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

public class BikeIdScanFragmentAPI_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null here marks the binding as already released.
   */
  private BikeIdScanFragmentAPI target;

  /**
   * Views with click listeners, kept only so unbind can remove those listeners; views without
   * handlers are not stored.
   */
  private View scanNearbyView;
  private View pageBluetoothView;
  private View pageCellularView;
  private View remoteBtnLockView;
  private View remoteBtnSirenView;
  private View remoteBtnMaintenanceView;
  private View remoteBtnTrackingView;
  private View remoteBtnUnlockView;
  private View filterIconView;
  private View unlockAllView;
  private View lockAllView;

  /**
   * Each lookup fails with an exception quoting its description string if the id is missing from
   * source or the view has the wrong type, so the layout must contain every id used here.
   */
  public BikeIdScanFragmentAPI_ViewBinding(final BikeIdScanFragmentAPI target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the scan field and its click handler; the same view is cast,
    // remembered and given a listener.
    view = Utils.findRequiredView(source, R.id.scan_nearby, "field 'scan' and method 'onScan'");
    target.scan = Utils.castView(view, R.id.scan_nearby, "field 'scan'", LinearLayout.class);
    scanNearbyView = view;
    // The debouncing listener ignores rapid repeat clicks, so a quick double tap calls onScan
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScan();
      }
    });
    // Fields with no handler use findRequiredViewAsType, which finds and casts in one step, and
    // keep no reference here since nothing needs detaching.
    target.lockId = Utils.findRequiredViewAsType(source, R.id.lock_id, "field 'lockId'", EditText.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    // The Bluetooth and cellular page views each get a field and a click handler, following the
    // same pattern as scan.
    view = Utils.findRequiredView(source, R.id.page_bluetooth, "field 'pageBluetooth' and method 'onBluetoothButton'");
    target.pageBluetooth = Utils.castView(view, R.id.page_bluetooth, "field 'pageBluetooth'", LinearLayout.class);
    pageBluetoothView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBluetoothButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.page_cellular, "field 'pageCellular' and method 'onCellularButton'");
    target.pageCellular = Utils.castView(view, R.id.page_cellular, "field 'pageCellular'", LinearLayout.class);
    pageCellularView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCellularButton();
      }
    });
    // The labels and containers below only get fields, with no click handling.
    target.tvPageCellular = Utils.findRequiredViewAsType(source, R.id.tv_page_cellular, "field 'tvPageCellular'", TextView.class);
    target.tvPageBluetooth = Utils.findRequiredViewAsType(source, R.id.tv_page_bluetooth, "field 'tvPageBluetooth'", TextView.class);
    target.scanMessage = Utils.findRequiredViewAsType(source, R.id.scan_message, "field 'scanMessage'", TextView.class);
    target.layoutBluetooth = Utils.findRequiredViewAsType(source, R.id.layout_bluetooth, "field 'layoutBluetooth'", LinearLayout.class);
    target.layoutCellular = Utils.findRequiredViewAsType(source, R.id.layout_cellular, "field 'layoutCellular'", LinearLayout.class);
    target.footerRemoteCommand = Utils.findRequiredViewAsType(source, R.id.footer_remote_command, "field 'footerRemoteCommand'", LinearLayout.class);
    target.searchNotFound = Utils.findRequiredViewAsType(source, R.id.search_not_found, "field 'searchNotFound'", TextView.class);
    target.remoteBattery = Utils.findRequiredViewAsType(source, R.id.remote_battery, "field 'remoteBattery'", TextView.class);
    target.remoteMac = Utils.findRequiredViewAsType(source, R.id.remote_mac, "field 'remoteMac'", TextView.class);
    target.remoteBikeId = Utils.findRequiredViewAsType(source, R.id.remote_bike_id, "field 'remoteBikeId'", TextView.class);
    target.remoteCell = Utils.findRequiredViewAsType(source, R.id.remote_cell, "field 'remoteCell'", TextView.class);
    target.remoteRental = Utils.findRequiredViewAsType(source, R.id.remote_rental, "field 'remoteRental'", TextView.class);
    target.remoteState = Utils.findRequiredViewAsType(source, R.id.remote_state, "field 'remoteState'", TextView.class);
    // Each of the five remote command buttons maps to its own handler, so tapping the lock button
    // calls onRemoteLock, and so on.
    view = Utils.findRequiredView(source, R.id.remote_btn_lock, "field 'remoteBtnLock' and method 'onRemoteLock'");
    target.remoteBtnLock = Utils.castView(view, R.id.remote_btn_lock, "field 'remoteBtnLock'", LinearLayout.class);
    remoteBtnLockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoteLock();
      }
    });
    view = Utils.findRequiredView(source, R.id.remote_btn_siren, "field 'remoteBtnSiren' and method 'onRemoteSiren'");
    target.remoteBtnSiren = Utils.castView(view, R.id.remote_btn_siren, "field 'remoteBtnSiren'", LinearLayout.class);
    remoteBtnSirenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoteSiren();
      }
    });
    view = Utils.findRequiredView(source, R.id.remote_btn_maintenance, "field 'remoteBtnMaintenance' and method 'onRemoteMaintenance'");
    target.remoteBtnMaintenance = Utils.castView(view, R.id.remote_btn_maintenance, "field 'remoteBtnMaintenance'", LinearLayout.class);
    remoteBtnMaintenanceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoteMaintenance();
      }
    });
    view = Utils.findRequiredView(source, R.id.remote_btn_tracking, "field 'remoteBtnTracking' and method 'onRemoteTracking'");
    target.remoteBtnTracking = Utils.castView(view, R.id.remote_btn_tracking, "field 'remoteBtnTracking'", LinearLayout.class);
    remoteBtnTrackingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoteTracking();
      }
    });
    view = Utils.findRequiredView(source, R.id.remote_btn_unlock, "field 'remoteBtnUnlock' and method 'onRemoteUnlock'");
    target.remoteBtnUnlock = Utils.castView(view, R.id.remote_btn_unlock, "field 'remoteBtnUnlock'", LinearLayout.class);
    remoteBtnUnlockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoteUnlock();
      }
    });
    // The filter icon and the unlock-all and lock-all commands are bound for clicks only; the
    // fragment gets no field for them, and each view is kept here just for detaching.
    view = Utils.findRequiredView(source, R.id.filter_icon, "method 'onFilter'");
    filterIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFilter();
      }
    });
    view = Utils.findRequiredView(source, R.id.command_unlock_all, "method 'onUnlockAll'");
    unlockAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUnlockAll();
      }
    });
    view = Utils.findRequiredView(source, R.id.command_lock_all, "method 'onLockAll'");
    lockAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLockAll();
      }
    });
  }

  /**
   * Must be called once when the fragment's views go away; afterwards the fragment holds none of
   * these views and none of them call into it.
   */
  @Override
  public void unbind() {
    BikeIdScanFragmentAPI target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so a second unbind call hits the check above and throws instead of running
    // twice.
    this.target = null;

    // Each field set in the constructor is nulled here, so a field added there must be added here
    // too.
    target.scan = null;
    target.lockId = null;
    target.recyclerView = null;
    target.pageBluetooth = null;
    target.pageCellular = null;
    target.tvPageCellular = null;
    target.tvPageBluetooth = null;
    target.scanMessage = null;
    target.layoutBluetooth = null;
    target.layoutCellular = null;
    target.footerRemoteCommand = null;
    target.searchNotFound = null;
    target.remoteBattery = null;
    target.remoteMac = null;
    target.remoteBikeId = null;
    target.remoteCell = null;
    target.remoteRental = null;
    target.remoteState = null;
    target.remoteBtnLock = null;
    target.remoteBtnSiren = null;
    target.remoteBtnMaintenance = null;
    target.remoteBtnTracking = null;
    target.remoteBtnUnlock = null;

    // Each listener is removed before its reference is dropped, so the view, if still alive, no
    // longer calls back into the fragment.
    scanNearbyView.setOnClickListener(null);
    scanNearbyView = null;
    pageBluetoothView.setOnClickListener(null);
    pageBluetoothView = null;
    pageCellularView.setOnClickListener(null);
    pageCellularView = null;
    remoteBtnLockView.setOnClickListener(null);
    remoteBtnLockView = null;
    remoteBtnSirenView.setOnClickListener(null);
    remoteBtnSirenView = null;
    remoteBtnMaintenanceView.setOnClickListener(null);
    remoteBtnMaintenanceView = null;
    remoteBtnTrackingView.setOnClickListener(null);
    remoteBtnTrackingView = null;
    remoteBtnUnlockView.setOnClickListener(null);
    remoteBtnUnlockView = null;
    filterIconView.setOnClickListener(null);
    filterIconView = null;
    unlockAllView.setOnClickListener(null);
    unlockAllView = null;
    lockAllView.setOnClickListener(null);
    lockAllView = null;
  }
}
