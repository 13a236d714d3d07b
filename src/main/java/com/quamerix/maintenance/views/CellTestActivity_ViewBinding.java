/*
 * Binds CellTestActivity's views and click handlers to a root view, and undoes the bindings in
 * unbind. The constructor looks up each required view by id and casts it to the expected type,
 * failing if a view is missing or of the wrong type. It assigns each view to a target field, and
 * for clickable views stores the view locally and installs a debouncing listener that calls the
 * matching target method. unbind nulls the target's fields and detaches every listener. After that
 * the binding cannot be used again.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

public class CellTestActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while the views are bound. unbind clears it and uses it to detect a repeated call.
   */
  private CellTestActivity target;

  /**
   * Clickable views are kept here so unbind can detach their listeners, even the email icon, which
   * has no field on the target.
   */
  private View buttonOffView;
  private View buttonDeployView;
  private View buttonTestView;
  private View sirenButtonView;
  private View cancelGpsButtonView;
  private View fwUpgButtonView;
  private View emailIconView;

  /**
   * Binds against the activity window's decor view, so the layout must already be set when this
   * runs.
   */
  public CellTestActivity_ViewBinding(CellTestActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each required lookup names the field or method it serves, so a missing view fails with a
   * message pointing at it.
   */
  public CellTestActivity_ViewBinding(final CellTestActivity target, View source) {
    this.target = target;

    View view;
    target.qrCircle = Utils.findRequiredViewAsType(source, R.id.qr_code_check, "field 'qrCircle'", ImageView.class);
    target.hvCircle = Utils.findRequiredViewAsType(source, R.id.hv_charger_check, "field 'hvCircle'", ImageView.class);
    target.sirenCircle = Utils.findRequiredViewAsType(source, R.id.siren_check, "field 'sirenCircle'", ImageView.class);
    target.simCircle = Utils.findRequiredViewAsType(source, R.id.sim_check, "field 'simCircle'", ImageView.class);
    target.lteCircle = Utils.findRequiredViewAsType(source, R.id.lte_check, "field 'lteCircle'", ImageView.class);
    target.gpsCircle = Utils.findRequiredViewAsType(source, R.id.gps_check, "field 'gpsCircle'", ImageView.class);
    target.deviceAddress = Utils.findRequiredViewAsType(source, R.id.device_address, "field 'deviceAddress'", TextView.class);
    target.fwVersion = Utils.findRequiredViewAsType(source, R.id.firmware_v, "field 'fwVersion'", TextView.class);
    target.networkOp = Utils.findRequiredViewAsType(source, R.id.net_op, "field 'networkOp'", TextView.class);
    target.gpsCoordinate = Utils.findRequiredViewAsType(source, R.id.gps, "field 'gpsCoordinate'", TextView.class);
    target.batteryPercent = Utils.findRequiredViewAsType(source, R.id.battery_percent, "field 'batteryPercent'", TextView.class);
    // Clickable views are found as plain views first, so the click listener can be attached before
    // the typed field is set.
    view = Utils.findRequiredView(source, R.id.button_off, "field 'buttonOff' and method 'onOffButton'");
    target.buttonOff = Utils.castView(view, R.id.button_off, "field 'buttonOff'", Button.class);
    buttonOffView = view;
    // The debouncing listener drops rapid repeat taps before forwarding the click to the target
    // method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOffButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_deploy, "field 'buttonDeploy' and method 'onDeployButton'");
    target.buttonDeploy = Utils.castView(view, R.id.button_deploy, "field 'buttonDeploy'", Button.class);
    buttonDeployView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDeployButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_test, "field 'buttonTest' and method 'onTestButton'");
    target.buttonTest = Utils.castView(view, R.id.button_test, "field 'buttonTest'", Button.class);
    buttonTestView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTestButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.siren_button, "field 'sirenButton' and method 'activateSiren'");
    target.sirenButton = Utils.castView(view, R.id.siren_button, "field 'sirenButton'", Button.class);
    sirenButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.activateSiren();
      }
    });
    target.testModeView = Utils.findRequiredViewAsType(source, R.id.test_mode_view, "field 'testModeView'", LinearLayout.class);
    target.stopGpsBlock = Utils.findRequiredViewAsType(source, R.id.stop_gps_block, "field 'stopGpsBlock'", LinearLayout.class);
    target.qrRow = Utils.findRequiredViewAsType(source, R.id.qr_code_row, "field 'qrRow'", LinearLayout.class);
    target.sirenRow = Utils.findRequiredViewAsType(source, R.id.siren_row, "field 'sirenRow'", LinearLayout.class);
    target.hvRow = Utils.findRequiredViewAsType(source, R.id.hv_charge_row, "field 'hvRow'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.cancel_gps_button, "field 'cancelGpsButton' and method 'onCancelGps'");
    target.cancelGpsButton = Utils.castView(view, R.id.cancel_gps_button, "field 'cancelGpsButton'", Button.class);
    cancelGpsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancelGps();
      }
    });
    view = Utils.findRequiredView(source, R.id.firmware_upg_button, "field 'fwUpgButton' and method 'onFwUpg'");
    target.fwUpgButton = Utils.castView(view, R.id.firmware_upg_button, "field 'fwUpgButton'", Button.class);
    fwUpgButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFwUpg();
      }
    });
    target.testInstruction = Utils.findRequiredViewAsType(source, R.id.test_instruction, "field 'testInstruction'", TextView.class);
    // The email icon only gets a click handler; no target field is assigned.
    view = Utils.findRequiredView(source, R.id.email_icon, "method 'onEmail'");
    emailIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEmail();
      }
    });
  }

  @Override
  public void unbind() {
    CellTestActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a repeated unbind fails at the check above rather than partway
    // through.
    this.target = null;

    target.qrCircle = null;
    target.hvCircle = null;
    target.sirenCircle = null;
    target.simCircle = null;
    target.lteCircle = null;
    target.gpsCircle = null;
    target.deviceAddress = null;
    target.fwVersion = null;
    target.networkOp = null;
    target.gpsCoordinate = null;
    target.batteryPercent = null;
    target.buttonOff = null;
    target.buttonDeploy = null;
    target.buttonTest = null;
    target.sirenButton = null;
    target.testModeView = null;
    target.stopGpsBlock = null;
    target.qrRow = null;
    target.sirenRow = null;
    target.hvRow = null;
    target.cancelGpsButton = null;
    target.fwUpgButton = null;
    target.testInstruction = null;

    // Detaches each stored listener so the views no longer reference the target, then drops the
    // stored views.
    buttonOffView.setOnClickListener(null);
    buttonOffView = null;
    buttonDeployView.setOnClickListener(null);
    buttonDeployView = null;
    buttonTestView.setOnClickListener(null);
    buttonTestView = null;
    sirenButtonView.setOnClickListener(null);
    sirenButtonView = null;
    cancelGpsButtonView.setOnClickListener(null);
    cancelGpsButtonView = null;
    fwUpgButtonView.setOnClickListener(null);
    fwUpgButtonView = null;
    emailIconView.setOnClickListener(null);
    emailIconView = null;
  }
}
