/*
 * Looks up two text views and twenty buttons under one root view when constructed, and keeps each
 * button so the later unbind() can reach it. Every lookup is required, so the binding can be built
 * only once the activity's layout is in place. Each click goes through a debouncing listener to a
 * no-argument handler on the activity. unbind() reverses the work in the same order and may run
 * only once.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

/**
 * ButterKnife binding for TrackingDebugActivity: fills its field and status views and wires the
 * click handlers of its AT test and command buttons. unbind() undoes both.
 */
public class TrackingDebugActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind(); null marks the binding as cleared.
   */
  private TrackingDebugActivity activity;

  /**
   * The ten numbered buttons call sendAtTest101 through sendAtTest110 on the activity.
   */
  private View debug101TestButton;
  private View debug102TestButton;
  private View debug103TestButton;
  private View debug104TestButton;
  private View debug105TestButton;
  private View debug106TestButton;
  private View debug107TestButton;
  private View debug108TestButton;
  private View debug109TestButton;
  private View debug110TestButton;
  /**
   * The command buttons, each tied to one activity handler, from onClear to onSend.
   */
  private View debugClearButton;
  private View debugConnInfoButton;
  private View debugEmailButton;
  private View debugGpsButton;
  private View debugImsiButton;
  private View debugNetworkButton;
  private View debugOffButton;
  private View debugOnButton;
  private View debugRunButton;
  private View debugSendButton;

  /**
   * Uses the window's decor view as the root, so the lookup covers the activity's whole content;
   * the content must already be set, or the required lookups throw.
   */
  public TrackingDebugActivity_ViewBinding(TrackingDebugActivity activity) {
    this(activity, activity.getWindow().getDecorView());
  }

  /**
   * The activity parameter is final because each anonymous listener below captures it.
   */
  public TrackingDebugActivity_ViewBinding(final TrackingDebugActivity activity, View source) {
    this.activity = activity;

    // One local is reused for every button: found, stored in its field, then given its listener.
    View view;
    // The two text views go straight into the activity's own fields, checked to be TextViews; the
    // quoted text names the field in the error if the id is missing.
    activity.field = Utils.findRequiredViewAsType(source, R.id.debug_field, "field 'field'", TextView.class);
    activity.status = Utils.findRequiredViewAsType(source, R.id.debug_log, "field 'status'", TextView.class);
    // The quoted method name is used only in the error message when the id is missing from the
    // layout.
    view = Utils.findRequiredView(source, R.id.debug_101_test, "method 'sendAtTest101'");
    debug101TestButton = view;
    // DebouncingOnClickListener ignores a click that comes right after another one it has just
    // handled, so rapid repeated taps run the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // p0, the clicked view, is not passed on; every handler here takes no arguments.
        activity.sendAtTest101();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_102_test, "method 'sendAtTest102'");
    debug102TestButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.sendAtTest102();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_103_test, "method 'sendAtTest103'");
    debug103TestButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.sendAtTest103();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_104_test, "method 'sendAtTest104'");
    debug104TestButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.sendAtTest104();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_105_test, "method 'sendAtTest105'");
    debug105TestButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.sendAtTest105();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_106_test, "method 'sendAtTest106'");
    debug106TestButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.sendAtTest106();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_107_test, "method 'sendAtTest107'");
    debug107TestButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.sendAtTest107();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_108_test, "method 'sendAtTest108'");
    debug108TestButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.sendAtTest108();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_109_test, "method 'sendAtTest109'");
    debug109TestButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.sendAtTest109();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_110_test, "method 'sendAtTest110'");
    debug110TestButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.sendAtTest110();
      }
    });
    // From here on, the buttons call the activity's command handlers rather than the numbered AT
    // tests.
    view = Utils.findRequiredView(source, R.id.debug_clear, "method 'onClear'");
    debugClearButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onClear();
      }
    });
    // The id debug_conn_info is bound to the handler onConn; the stored field is named after the
    // id.
    view = Utils.findRequiredView(source, R.id.debug_conn_info, "method 'onConn'");
    debugConnInfoButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onConn();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_email, "method 'onEmail'");
    debugEmailButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onEmail();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_gps, "method 'onGps'");
    debugGpsButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onGps();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_imsi, "method 'onImsi'");
    debugImsiButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onImsi();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_network, "method 'onNetwork'");
    debugNetworkButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onNetwork();
      }
    });
    // Off and on are separate buttons, each bound to its own handler.
    view = Utils.findRequiredView(source, R.id.debug_off, "method 'onOff'");
    debugOffButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onOff();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_on, "method 'onOn'");
    debugOnButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onOn();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_run, "method 'onRun'");
    debugRunButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onRun();
      }
    });
    // The last button bound is also the last one cleared in unbind().
    view = Utils.findRequiredView(source, R.id.debug_send, "method 'onSend'");
    debugSendButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onSend();
      }
    });
  }

  @Override
  public void unbind() {
    // The activity is read into a local before the field is nulled, so the steps below can still
    // clear its views.
    TrackingDebugActivity activity = this.activity;
    // A second call finds null and throws, so callers must unbind exactly once.
    if (activity == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling first marks the binding cleared even if a later step throws.
    this.activity = null;

    // The activity must not use field or status after this; both are null until it binds again.
    activity.field = null;
    activity.status = null;

    // Each listener is removed before its button is dropped; the listeners hold the activity, so a
    // button that outlives the binding would otherwise keep the activity reachable.
    debug101TestButton.setOnClickListener(null);
    debug101TestButton = null;
    debug102TestButton.setOnClickListener(null);
    debug102TestButton = null;
    debug103TestButton.setOnClickListener(null);
    debug103TestButton = null;
    debug104TestButton.setOnClickListener(null);
    debug104TestButton = null;
    debug105TestButton.setOnClickListener(null);
    debug105TestButton = null;
    debug106TestButton.setOnClickListener(null);
    debug106TestButton = null;
    debug107TestButton.setOnClickListener(null);
    debug107TestButton = null;
    debug108TestButton.setOnClickListener(null);
    debug108TestButton = null;
    debug109TestButton.setOnClickListener(null);
    debug109TestButton = null;
    debug110TestButton.setOnClickListener(null);
    debug110TestButton = null;
    // The command buttons are cleared the same way, in the order they were bound.
    debugClearButton.setOnClickListener(null);
    debugClearButton = null;
    debugConnInfoButton.setOnClickListener(null);
    debugConnInfoButton = null;
    debugEmailButton.setOnClickListener(null);
    debugEmailButton = null;
    debugGpsButton.setOnClickListener(null);
    debugGpsButton = null;
    debugImsiButton.setOnClickListener(null);
    debugImsiButton = null;
    debugNetworkButton.setOnClickListener(null);
    debugNetworkButton = null;
    debugOffButton.setOnClickListener(null);
    debugOffButton = null;
    debugOnButton.setOnClickListener(null);
    debugOnButton = null;
    debugRunButton.setOnClickListener(null);
    debugRunButton = null;
    // After this step no field of the binding refers to a view or to the activity.
    debugSendButton.setOnClickListener(null);
    debugSendButton = null;
  }
}
