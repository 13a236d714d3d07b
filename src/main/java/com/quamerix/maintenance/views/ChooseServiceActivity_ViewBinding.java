/*
 * Fills ChooseServiceActivity's four view fields from a view tree and clears them again on unbind.
 * The one-argument constructor searches the activity window's decor view.
 * Utils.findRequiredViewAsType throws if an id is missing or the view has the wrong type, and puts
 * the given field description in the message.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

public class ChooseServiceActivity_ViewBinding implements Unbinder {
  private ChooseServiceActivity target;

  public ChooseServiceActivity_ViewBinding(ChooseServiceActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ChooseServiceActivity_ViewBinding(ChooseServiceActivity target, View source) {
    this.target = target;

    target.bikeshareList = Utils.findRequiredViewAsType(source, R.id.bikeshare_list, "field 'bikeshareList'", ListView.class);
    target.noBikeshares = Utils.findRequiredViewAsType(source, R.id.no_bikeshares, "field 'noBikeshares'", TextView.class);
    target.loadingServiceText = Utils.findRequiredViewAsType(source, R.id.loading_service_text, "field 'loadingServiceText'", RelativeLayout.class);
    target.loadingBikeshareStatus = Utils.findRequiredViewAsType(source, R.id.loading_bikeshare_status, "field 'loadingBikeshareStatus'", TextView.class);
  }

  @Override
  public void unbind() {
    ChooseServiceActivity target = this.target;
    // Unbinding twice throws, because the first call nulls target before it clears the fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bikeshareList = null;
    target.noBikeshares = null;
    target.loadingServiceText = null;
    target.loadingBikeshareStatus = null;
  }
}
