/*
 * Binds StationsActivity's status label, two previous-time labels and recycler view from the given
 * root view. Clicks on the info button go through a debounced listener to onInfoButton. The info
 * button view is kept here so unbind can remove its listener. unbind nulls the activity's bound
 * fields and works only once, throwing IllegalStateException on a repeated call.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

public class StationsActivity_ViewBinding implements Unbinder {
  private StationsActivity activity;

  private View infoButton;

  public StationsActivity_ViewBinding(StationsActivity activity) {
    // Searching from the decor view requires setContentView to have run first, as
    // StationsActivity.onCreate does before ButterKnife.bind.
    this(activity, activity.getWindow().getDecorView());
  }

  public StationsActivity_ViewBinding(final StationsActivity activity, View source) {
    this.activity = activity;

    View view;
    activity.labelStatus = Utils.findRequiredViewAsType(source, R.id.header_text, "field 'labelStatus'", TextView.class);
    activity.prevBikeTime = Utils.findRequiredViewAsType(source, R.id.prev_bike_time, "field 'prevBikeTime'", TextView.class);
    activity.prevBikeTime2 = Utils.findRequiredViewAsType(source, R.id.prev_bike_time2, "field 'prevBikeTime2'", TextView.class);
    activity.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    // The info button is found but not stored on the activity; only its click handler is wired.
    view = Utils.findRequiredView(source, R.id.info_button, "method 'onInfoButton'");
    infoButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onInfoButton();
      }
    });
  }

  @Override
  public void unbind() {
    StationsActivity activity = this.activity;
    if (activity == null) throw new IllegalStateException("Bindings already cleared.");
    this.activity = null;

    activity.labelStatus = null;
    activity.prevBikeTime = null;
    activity.prevBikeTime2 = null;
    activity.recyclerView = null;

    infoButton.setOnClickListener(null);
    infoButton = null;
  }
}
