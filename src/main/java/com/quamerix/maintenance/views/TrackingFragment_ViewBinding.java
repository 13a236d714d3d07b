/*
 * Connects a TrackingFragment to the views of its layout, and later releases them. The constructor
 * looks up twelve views by id under a root view and casts each one to its widget type. It stores
 * each view in the fragment field of the same name. unbind then nulls those fields and the stored
 * target, so each instance can be unbound only once.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;
import com.rey.material.widget.Switch;

public class TrackingFragment_ViewBinding implements Unbinder {
  private TrackingFragment target;

  /**
   * Searches from the decor view of the target's window, so every id below must lie somewhere in
   * that window's view hierarchy.
   */
  public TrackingFragment_ViewBinding(TrackingFragment target) {
    this(target, target.getWindow().getDecorView());
  }

  public TrackingFragment_ViewBinding(TrackingFragment target, View source) {
    // Kept so that unbind knows which fragment's fields to clear; after unbind it is null, which
    // marks the bindings as cleared.
    this.target = target;

    // Each lookup throws at once if the id is missing from source or the view is not the given
    // type, and the quoted text names the field in that error.
    target.uncertaintySwitch = Utils.findRequiredViewAsType(source, R.id.uncertainty_swiwch, "field 'uncertaintySwitch'", Switch.class);
    target.trackingDot = Utils.findRequiredViewAsType(source, R.id.tracking_dot, "field 'trackingDot'", ImageView.class);
    target.trackingOnLayout = Utils.findRequiredViewAsType(source, R.id.tracking_on_layout, "field 'trackingOnLayout'", LinearLayout.class);
    target.trackingOffLayout = Utils.findRequiredViewAsType(source, R.id.tracking_off_layout, "field 'trackingOffLayout'", LinearLayout.class);
    target.lastUpdatedDate = Utils.findRequiredViewAsType(source, R.id.last_updated_date, "field 'lastUpdatedDate'", TextView.class);
    target.lastUpdatedTitle = Utils.findRequiredViewAsType(source, R.id.last_updated_title, "field 'lastUpdatedTitle'", TextView.class);
    target.trackingHistorySummary = Utils.findRequiredViewAsType(source, R.id.tracking_history_summary_info, "field 'trackingHistorySummary'", LinearLayout.class);
    target.liveTrackingControl = Utils.findRequiredViewAsType(source, R.id.live_tracking_control, "field 'liveTrackingControl'", LinearLayout.class);
    target.trackingHistoryFixes = Utils.findRequiredViewAsType(source, R.id.tracking_history_fixes, "field 'trackingHistoryFixes'", TextView.class);
    target.trackingHistoryStartDate = Utils.findRequiredViewAsType(source, R.id.tracking_history_start_date, "field 'trackingHistoryStartDate'", TextView.class);
    target.trackingTitle = Utils.findRequiredViewAsType(source, R.id.tracking_title, "field 'trackingTitle'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    TrackingFragment target = this.target;
    // A second unbind call fails here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping these references lets the views be freed even while the fragment object itself
    // lives on.
    target.uncertaintySwitch = null;
    target.trackingDot = null;
    target.trackingOnLayout = null;
    target.trackingOffLayout = null;
    target.lastUpdatedDate = null;
    target.lastUpdatedTitle = null;
    target.trackingHistorySummary = null;
    target.liveTrackingControl = null;
    target.trackingHistoryFixes = null;
    target.trackingHistoryStartDate = null;
    target.trackingTitle = null;
    target.recyclerView = null;
  }
}
