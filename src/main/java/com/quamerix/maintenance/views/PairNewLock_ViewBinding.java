/*
 * Binds the views of a PairNewLock screen to its fields and routes taps on the scan button to its
 * onScan method. The constructor looks up each view by id under the given root, which defaults to
 * the window's decor view, and fails if a view is missing or has the wrong type. unbind clears
 * those fields and the button's click listener, and it can run only once.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

public class PairNewLock_ViewBinding implements Unbinder {
  private PairNewLock target;

  /**
   * Kept so unbind can still reach the scan button and remove its listener after the target's
   * field has been nulled.
   */
  private View scanView;

  public PairNewLock_ViewBinding(PairNewLock target) {
    this(target, target.getWindow().getDecorView());
  }

  public PairNewLock_ViewBinding(final PairNewLock target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.scan, "field 'scan' and method 'onScan'");
    target.scan = Utils.castView(view, R.id.scan, "field 'scan'", Button.class);
    scanView = view;
    // ButterKnife's debouncing listener ignores rapid repeat taps, so one burst of taps starts a
    // single onScan.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onScan();
      }
    });
    target.labelBikeshareName = Utils.findRequiredViewAsType(source, R.id.label_bikeshare_name, "field 'labelBikeshareName'", TextView.class);
    target.labelAccessToken = Utils.findRequiredViewAsType(source, R.id.label_access_token, "field 'labelAccessToken'", TextView.class);
    target.labelStatus = Utils.findRequiredViewAsType(source, R.id.label_status, "field 'labelStatus'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    PairNewLock target = this.target;
    // A second call finds target already null and throws, so each binding is released exactly
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scan = null;
    target.labelBikeshareName = null;
    target.labelAccessToken = null;
    target.labelStatus = null;
    target.recyclerView = null;

    scanView.setOnClickListener(null);
    scanView = null;
  }
}
