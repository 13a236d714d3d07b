/*
 * Links MaintenanceBikeDetails to its list view and report button, and routes a debounced tap on
 * the button to reportIssue. The button view is kept so unbind can detach its listener. unbind
 * also nulls both target fields and throws if it is called again.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

public class MaintenanceBikeDetails_ViewBinding implements Unbinder {
  private MaintenanceBikeDetails target;

  private View viewReportIssue;

  public MaintenanceBikeDetails_ViewBinding(MaintenanceBikeDetails target) {
    this(target, target.getWindow().getDecorView());
  }

  public MaintenanceBikeDetails_ViewBinding(final MaintenanceBikeDetails target, View source) {
    this.target = target;

    View view;
    target.maintenanceList = Utils.findRequiredViewAsType(source, R.id.bike_maintenance_list, "field 'maintenanceList'", ListView.class);
    view = Utils.findRequiredView(source, R.id.report_issue, "field 'reportIssueButton' and method 'reportIssue'");
    target.reportIssueButton = Utils.castView(view, R.id.report_issue, "field 'reportIssueButton'", Button.class);
    viewReportIssue = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reportIssue();
      }
    });
  }

  @Override
  public void unbind() {
    MaintenanceBikeDetails target = this.target;
    // Clearing the stored target marks the binding as used up. A second unbind then throws
    // IllegalStateException instead of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.maintenanceList = null;
    target.reportIssueButton = null;

    viewReportIssue.setOnClickListener(null);
    viewReportIssue = null;
  }
}
