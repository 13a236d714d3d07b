/*
 * Binds a history row holder to its two text views and its clickable layout, and sends clicks on
 * that layout to the holder's onClickItemCell. unbind clears the fields and detaches the click
 * listener.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

public class TrackingHistoryAdapter$ViewHolder_ViewBinding implements Unbinder {
  private TrackingHistoryAdapter.ViewHolder target;

  private View layoutView;

  public TrackingHistoryAdapter$ViewHolder_ViewBinding(final TrackingHistoryAdapter.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.startDate = Utils.findRequiredViewAsType(source, R.id.tracking_start_date, "field 'startDate'", TextView.class);
    target.fixes = Utils.findRequiredViewAsType(source, R.id.tracking_fixes, "field 'fixes'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout, "field 'layout' and method 'onClickItemCell'");
    target.layout = view;
    // Kept here as well as in target.layout, so that unbind can still detach the listener after
    // clearing the holder's field.
    layoutView = view;
    // The debouncing listener ignores clicks that arrive right after a handled one, so a quick
    // double tap gives a single call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickItemCell();
      }
    });
  }

  @Override
  public void unbind() {
    TrackingHistoryAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.startDate = null;
    target.fixes = null;
    target.layout = null;

    // Removing the listener releases the anonymous listener's hold on the holder.
    layoutView.setOnClickListener(null);
    layoutView = null;
  }
}
