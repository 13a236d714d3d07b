/*
 * Connects the views of a CommunicationActivity layout to its fields and tap handlers, and later
 * undoes that link. The constructor looks up each id under the source view and casts it into the
 * matching target field. Rows that react to taps get a debouncing listener that calls a method on
 * the target. Each view given a listener is also kept in a private field so unbind can detach it.
 * unbind is meant to run once; afterwards the target's view fields and these private references
 * are all null.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

import pl.droidsonroids.gif.GifImageView;

public class CommunicationActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled. unbind sets this to null, and that null is how a second
   * unbind call is detected.
   */
  private CommunicationActivity target;

  /**
   * Views kept only so unbind can remove their click listeners. Each one pairs with the handler
   * named in its lookup description; this one pairs with onKeyfob.
   */
  private View viewRowKeyfob;

  private View viewPanicButton;

  private View viewRowFirmware;

  private View viewRowRentalState;

  private View viewDeployButton;

  private View viewRowRecovery;

  private View viewRowMaintenance;

  private View viewRowCellTest;

  /**
   * t4, row_tracking, row_cell_controls and t3 are bound only for taps and have no field on the
   * target. These references are therefore the only handle to them.
   */
  private View viewT4;

  private View viewRowTracking;

  private View viewRowCellControls;

  private View viewT3;

  /**
   * Uses the window's decor view as the search root, so every id must already be in the activity's
   * content. Call it only after the layout has been set.
   */
  public CommunicationActivity_ViewBinding(CommunicationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup throws an exception carrying the quoted description when the id is absent or the
   * view has the wrong class. Because assignments run in order, a failure part way through leaves
   * earlier fields set and later ones null.
   */
  public CommunicationActivity_ViewBinding(final CommunicationActivity target, View source) {
    this.target = target;

    // Reused for each view that needs both a field and a listener. The view is found once, cast
    // into the field, stored for unbind, and then given its listener.
    View view;
    target.page1View = Utils.findRequiredViewAsType(source, R.id.page_1_view, "field 'page1View'", LinearLayout.class);
    target.settingsView = Utils.findRequiredViewAsType(source, R.id.settings_view, "field 'settingsView'", LinearLayout.class);
    target.t4Img = Utils.findRequiredViewAsType(source, R.id.t4_img, "field 't4Img'", ImageView.class);
    target.t2Img = Utils.findRequiredViewAsType(source, R.id.t2_img, "field 't2Img'", GifImageView.class);
    target.t3Img = Utils.findRequiredViewAsType(source, R.id.t3_img, "field 't3Img'", ImageView.class);
    target.swipeButton = Utils.findRequiredViewAsType(source, R.id.slide_to_lock, "field \'swipeButton\'", SwipeButton.class);
    target.batteryPercent = Utils.findRequiredViewAsType(source, R.id.battery_percent, "field \'batteryPercent\'", TextView.class);
    target.batteryImage = Utils.findRequiredViewAsType(source, R.id.battery_image, "field \'batteryImage\'", ImageView.class);
    target.swipeText = Utils.findRequiredViewAsType(source, R.id.swipe_text, "field 'swipeText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.row_keyfob, "field 'rowKeyfob' and method 'onKeyfob'");
    target.rowKeyfob = Utils.castView(view, R.id.row_keyfob, "field 'rowKeyfob'", LinearLayout.class);
    viewRowKeyfob = view;
    // ButterKnife's debouncing listener drops taps on any debounced view until a runnable it posts
    // re-enables them. A rapid double tap therefore calls onKeyfob only once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onKeyfob();
      }
    });
    view = Utils.findRequiredView(source, R.id.panic_button, "field 'panicButton' and method 'onSiren'");
    target.panicButton = Utils.castView(view, R.id.panic_button, "field 'panicButton'", ImageView.class);
    viewPanicButton = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSiren();
      }
    });
    target.warningTitle = Utils.findRequiredViewAsType(source, R.id.warning_title, "field 'warningTitle'", TextView.class);
    target.warningText = Utils.findRequiredViewAsType(source, R.id.warning_text, "field 'warningText'", TextView.class);
    target.fwUpgrade = Utils.findRequiredViewAsType(source, R.id.icon_firmware, "field 'fwUpgrade'", ImageView.class);
    target.titleFirmware = Utils.findRequiredViewAsType(source, R.id.title_firmware, "field 'titleFirmware'", TextView.class);
    view = Utils.findRequiredView(source, R.id.row_firmware, "field 'rowFirmware' and method 'onFwUpg'");
    target.rowFirmware = Utils.castView(view, R.id.row_firmware, "field 'rowFirmware'", LinearLayout.class);
    viewRowFirmware = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFwUpg();
      }
    });
    // The lookup description names the field rowRental, while the private reference is named after
    // the row_rental_state id. Renaming one does not rename the other.
    view = Utils.findRequiredView(source, R.id.row_rental_state, "field 'rowRental' and method 'onEndRental'");
    target.rowRental = Utils.castView(view, R.id.row_rental_state, "field 'rowRental'", LinearLayout.class);
    viewRowRentalState = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEndRental();
      }
    });
    target.endRental = Utils.findRequiredViewAsType(source, R.id.icon_rental, "field 'endRental'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.deploy_button, "field 'deployButton' and method 'onDeploy'");
    target.deployButton = Utils.castView(view, R.id.deploy_button, "field 'deployButton'", LinearLayout.class);
    viewDeployButton = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeploy();
      }
    });
    view = Utils.findRequiredView(source, R.id.row_recovery, "field 'rowRecovery' and method 'onRecoveryOff'");
    target.rowRecovery = Utils.castView(view, R.id.row_recovery, "field 'rowRecovery'", LinearLayout.class);
    viewRowRecovery = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRecoveryOff();
      }
    });
    target.textRecovery = Utils.findRequiredViewAsType(source, R.id.text_recovery, "field 'textRecovery'", TextView.class);
    target.iconRecovery = Utils.findRequiredViewAsType(source, R.id.icon_recovery, "field 'iconRecovery'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.row_maintenance, "field 'maintenance' and method 'onOpenBikeStatus'");
    target.maintenance = Utils.castView(view, R.id.row_maintenance, "field 'maintenance'", LinearLayout.class);
    viewRowMaintenance = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenBikeStatus();
      }
    });
    target.settingsWritten = Utils.findRequiredViewAsType(source, R.id.settings_written, "field 'settingsWritten'", ImageView.class);
    target.fwVersion = Utils.findRequiredViewAsType(source, R.id.firmware_version, "field 'fwVersion'", TextView.class);
    target.iconVoltage = Utils.findRequiredViewAsType(source, R.id.icon_bike_voltage, "field 'iconVoltage'", ImageView.class);
    target.bikeVoltage = Utils.findRequiredViewAsType(source, R.id.voltage, "field 'bikeVoltage'", TextView.class);
    target.cellState = Utils.findRequiredViewAsType(source, R.id.cell_state, "field 'cellState'", TextView.class);
    target.textMac = Utils.findRequiredViewAsType(source, R.id.text_mac, "field 'textMac'", TextView.class);
    target.textSerial = Utils.findRequiredViewAsType(source, R.id.text_serial, "field 'textSerial'", TextView.class);
    target.textModel = Utils.findRequiredViewAsType(source, R.id.text_model, "field 'textModel'", TextView.class);
    target.textKeyfob = Utils.findRequiredViewAsType(source, R.id.text_keyfob, "field 'textKeyfob'", TextView.class);
    target.maintenanceState = Utils.findRequiredViewAsType(source, R.id.maintenance_state, "field 'maintenanceState'", TextView.class);
    target.rentalState = Utils.findRequiredViewAsType(source, R.id.rental_state, "field 'rentalState'", TextView.class);
    target.lastPing = Utils.findRequiredViewAsType(source, R.id.last_ping, "field 'lastPing'", TextView.class);
    target.leoCellView = Utils.findRequiredViewAsType(source, R.id.leo_cell_view, "field 'leoCellView'", LinearLayout.class);
    target.quameRixView = Utils.findRequiredViewAsType(source, R.id.linka_go_view, "field 'quameRixView'", LinearLayout.class);
    // row_cell_test calls onDeployButton, which is a different handler from onDeploy, bound to
    // deploy_button above.
    view = Utils.findRequiredView(source, R.id.row_cell_test, "field 'testCell' and method 'onDeployButton'");
    target.testCell = Utils.castView(view, R.id.row_cell_test, "field 'testCell'", LinearLayout.class);
    viewRowCellTest = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeployButton();
      }
    });
    // Bound only for its tap. No cast is made, so any view class is accepted for this id.
    view = Utils.findRequiredView(source, R.id.t4, "method 'onSettings'");
    viewT4 = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.row_tracking, "method 'onTrackingIcon'");
    viewRowTracking = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTrackingIcon();
      }
    });
    view = Utils.findRequiredView(source, R.id.row_cell_controls, "method 'onBetaIcon'");
    viewRowCellControls = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBetaIcon();
      }
    });
    view = Utils.findRequiredView(source, R.id.t3, "method 'onServiceState'");
    viewT3 = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onServiceState();
      }
    });
  }

  @Override
  public void unbind() {
    // The local copy is needed because the stored target is cleared before its views. A second
    // unbind finds that field null and throws IllegalStateException instead of clearing fields
    // again.
    CommunicationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears each view field the constructor set, so the activity no longer points at views from a
    // layout it has stopped showing.
    target.page1View = null;
    target.settingsView = null;
    target.t4Img = null;
    target.t2Img = null;
    target.t3Img = null;
    target.swipeButton = null;
    target.batteryPercent = null;
    target.batteryImage = null;
    target.swipeText = null;
    target.rowKeyfob = null;
    target.panicButton = null;
    target.warningTitle = null;
    target.warningText = null;
    target.fwUpgrade = null;
    target.titleFirmware = null;
    target.rowFirmware = null;
    target.rowRental = null;
    target.endRental = null;
    target.deployButton = null;
    target.rowRecovery = null;
    target.textRecovery = null;
    target.iconRecovery = null;
    target.maintenance = null;
    target.settingsWritten = null;
    target.fwVersion = null;
    target.iconVoltage = null;
    target.bikeVoltage = null;
    target.cellState = null;
    target.textMac = null;
    target.textSerial = null;
    target.textModel = null;
    target.textKeyfob = null;
    target.maintenanceState = null;
    target.rentalState = null;
    target.lastPing = null;
    target.leoCellView = null;
    target.quameRixView = null;
    target.testCell = null;

    // Detaching each listener drops the anonymous listener's reference to the target activity.
    // Nulling the field then releases the view itself. This includes the four tap-only views that
    // have no target field.
    viewRowKeyfob.setOnClickListener(null);
    viewRowKeyfob = null;
    viewPanicButton.setOnClickListener(null);
    viewPanicButton = null;
    viewRowFirmware.setOnClickListener(null);
    viewRowFirmware = null;
    viewRowRentalState.setOnClickListener(null);
    viewRowRentalState = null;
    viewDeployButton.setOnClickListener(null);
    viewDeployButton = null;
    viewRowRecovery.setOnClickListener(null);
    viewRowRecovery = null;
    viewRowMaintenance.setOnClickListener(null);
    viewRowMaintenance = null;
    viewRowCellTest.setOnClickListener(null);
    viewRowCellTest = null;
    viewT4.setOnClickListener(null);
    viewT4 = null;
    viewRowTracking.setOnClickListener(null);
    viewRowTracking = null;
    viewRowCellControls.setOnClickListener(null);
    viewRowCellControls = null;
    viewT3.setOnClickListener(null);
    viewT3 = null;
  }
}
