/*
 * Looks up the views of the TrackingSettings screen by resource id under a root view and stores
 * them in the target's fields, checking that each one exists and has the expected widget type.
 * Twenty of the looked-up icons also get a click listener that calls one handler method on the
 * target. Each of those views is kept in a field of this binder as well, so unbind can remove the
 * listeners later. The constructor has to run before unbind, and unbind works once: it clears the
 * target's fields and every listener, and a second call throws.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

public class TrackingSettings_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared first thing in unbind, so a null here means the bindings
   * are already gone; unbind checks it to refuse a second call.
   */
  private TrackingSettings target;

  /**
   * Each view* field holds the exact view that received a click listener, kept apart from the
   * target's own fields so unbind can still reach it after those fields are nulled; one field
   * exists per listener, twenty in all.
   */
  private View viewBetaIcon;

  private View viewBatteryGps;

  private View viewCell;

  private View viewFull;

  private View viewFullInterval;

  private View viewTheft;

  private View viewTheftInterval;

  private View viewTheftPeriod;

  private View viewTimedPing;

  private View viewState;

  private View viewPeriodAInterval;

  private View viewPeriodBInterval;

  private View viewUnlocked;

  private View viewUnlockedInterval;

  private View viewUnlockedSleep;

  private View viewLocked;

  private View viewLockedInterval;

  private View viewLockedSleep;

  private View viewPowerWake;

  /**
   * The shipping-mode switch bound at the end of the constructor gets no listener, so no view
   * field is kept for it; only the info icon for shipping mode has one.
   */
  private View viewShippingMode;

  /**
   * Searches the window's decor view, so every id in the content is reachable, but the layout must
   * already be set on the window or each required lookup fails and the constructor throws.
   */
  public TrackingSettings_ViewBinding(TrackingSettings target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Lookups happen in order from top to bottom, and the first missing or wrongly typed view
   * throws, so a partly bound target is possible if construction fails midway; target is final
   * here because each anonymous listener captures it.
   */
  public TrackingSettings_ViewBinding(final TrackingSettings target, View source) {
    this.target = target;

    View view;
    // The description string only feeds the exception message when beta_icon is absent, naming the
    // field and handler that depend on it.
    view = Utils.findRequiredView(source, R.id.beta_icon, "field 'beta' and method 'onBetaIcon'");
    // castView checks the same view object against ImageView and throws if it is another type; the
    // field and the listener therefore always refer to one view.
    target.beta = Utils.castView(view, R.id.beta_icon, "field 'beta'", ImageView.class);
    viewBetaIcon = view;
    // The debouncing listener ignores further clicks until it re-enables itself on a later
    // main-thread pass, and its enabled flag is shared by every such listener, so a double tap
    // runs onBetaIcon once and briefly blocks taps on the other icons too.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBetaIcon();
      }
    });
    // findRequiredViewAsType joins the lookup and the cast in one call; labels get no listener, so
    // only the info icons react to taps.
    target.labelBatteryGps = Utils.findRequiredViewAsType(source, R.id.label_settings_battery_gps, "field 'labelBatteryGps'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_battery_gps, "field 'infoBatteryGps' and method 'onBatteryGps'");
    target.infoBatteryGps = Utils.castView(view, R.id.info_settings_battery_gps, "field 'infoBatteryGps'", ImageView.class);
    viewBatteryGps = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBatteryGps();
      }
    });
    target.labelCell = Utils.findRequiredViewAsType(source, R.id.label_settings_cell, "field 'labelCell'", TextView.class);
    // keyfobMac and assignKeyfob sit between the cell label and its icon and get no click listener
    // here, so tapping them calls nothing from this binding.
    target.keyfobMac = Utils.findRequiredViewAsType(source, R.id.keyfob_mac, "field 'keyfobMac'", TextView.class);
    target.assignKeyfob = Utils.findRequiredViewAsType(source, R.id.assign_keyfob, "field 'assignKeyfob'", LinearLayout.class);
    // The pattern from here on repeats per setting: bind the label, then look up the info icon,
    // cast it, keep it in a view field and attach a listener forwarding to the matching on*
    // method.
    view = Utils.findRequiredView(source, R.id.info_settings_cell, "field 'infoCell' and method 'onCell'");
    target.infoCell = Utils.castView(view, R.id.info_settings_cell, "field 'infoCell'", ImageView.class);
    viewCell = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCell();
      }
    });
    target.labelFull = Utils.findRequiredViewAsType(source, R.id.label_settings_full, "field 'labelFull'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_full, "field 'infoFull' and method 'onFull'");
    target.infoFull = Utils.castView(view, R.id.info_settings_full, "field 'infoFull'", ImageView.class);
    viewFull = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFull();
      }
    });
    target.labelFullInterval = Utils.findRequiredViewAsType(source, R.id.label_settings_full_interval, "field 'labelFullInterval'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_full_interval, "field 'infoFullInterval' and method 'onFullInterval'");
    target.infoFullInterval = Utils.castView(view, R.id.info_settings_full_interval, "field 'infoFullInterval'", ImageView.class);
    viewFullInterval = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFullInterval();
      }
    });
    target.labelTheft = Utils.findRequiredViewAsType(source, R.id.label_settings_theft, "field 'labelTheft'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_theft, "field 'infoTheft' and method 'onTheft'");
    target.infoTheft = Utils.castView(view, R.id.info_settings_theft, "field 'infoTheft'", ImageView.class);
    viewTheft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTheft();
      }
    });
    target.labelTheftInterval = Utils.findRequiredViewAsType(source, R.id.label_settings_theft_interval, "field 'labelTheftInterval'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_theft_interval, "field 'infoTheftInterval' and method 'onTheftInterval'");
    target.infoTheftInterval = Utils.castView(view, R.id.info_settings_theft_interval, "field 'infoTheftInterval'", ImageView.class);
    viewTheftInterval = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTheftInterval();
      }
    });
    target.labelTheftPeriod = Utils.findRequiredViewAsType(source, R.id.label_settings_theft_period, "field 'labelTheftPeriod'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_theft_period, "field 'infoTheftPeriod' and method 'onTheftPeriod'");
    target.infoTheftPeriod = Utils.castView(view, R.id.info_settings_theft_period, "field 'infoTheftPeriod'", ImageView.class);
    viewTheftPeriod = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTheftPeriod();
      }
    });
    // Field names and ids do not always match: labelTimed and infoTimed bind the timed_ping ids,
    // so renaming a layout id means editing the id reference, not the field name.
    target.labelTimed = Utils.findRequiredViewAsType(source, R.id.label_settings_timed_ping, "field 'labelTimed'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_timed_ping, "field 'infoTimed' and method 'onTimedPing'");
    target.infoTimed = Utils.castView(view, R.id.info_settings_timed_ping, "field 'infoTimed'", ImageView.class);
    viewTimedPing = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTimedPing();
      }
    });
    target.labelState = Utils.findRequiredViewAsType(source, R.id.label_settings_state, "field 'labelState'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_state, "field 'infoState' and method 'onState'");
    target.infoState = Utils.castView(view, R.id.info_settings_state, "field 'infoState'", ImageView.class);
    viewState = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onState();
      }
    });
    // Period A binds three labels (end, start, interval) but only the interval has an info icon
    // with a handler; the start and end labels are plain text fields.
    target.labelPeriodAEnd = Utils.findRequiredViewAsType(source, R.id.label_settings_period_a_end, "field 'labelPeriodAEnd'", TextView.class);
    target.labelPeriodAStart = Utils.findRequiredViewAsType(source, R.id.label_settings_period_a_start, "field 'labelPeriodAStart'", TextView.class);
    target.labelPeriodAInterval = Utils.findRequiredViewAsType(source, R.id.label_settings_period_a_interval, "field 'labelPeriodAInterval'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_period_a_interval, "field 'infoPeriodAInterval' and method 'onPeriodAInterval'");
    target.infoPeriodAInterval = Utils.castView(view, R.id.info_settings_period_a_interval, "field 'infoPeriodAInterval'", ImageView.class);
    viewPeriodAInterval = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPeriodAInterval();
      }
    });
    // Period B mirrors period A exactly, with the same three labels and only the interval icon
    // wired to a handler.
    target.labelPeriodBEnd = Utils.findRequiredViewAsType(source, R.id.label_settings_period_b_end, "field 'labelPeriodBEnd'", TextView.class);
    target.labelPeriodBStart = Utils.findRequiredViewAsType(source, R.id.label_settings_period_b_start, "field 'labelPeriodBStart'", TextView.class);
    target.labelPeriodBInterval = Utils.findRequiredViewAsType(source, R.id.label_settings_period_b_interval, "field 'labelPeriodBInterval'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_period_b_interval, "field 'infoPeriodBInterval' and method 'onPeriodBInterval'");
    target.infoPeriodBInterval = Utils.castView(view, R.id.info_settings_period_b_interval, "field 'infoPeriodBInterval'", ImageView.class);
    viewPeriodBInterval = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPeriodBInterval();
      }
    });
    target.labelUnlocked = Utils.findRequiredViewAsType(source, R.id.label_settings_unlocked, "field 'labelUnlocked'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_unlocked, "field 'infoUnlocked' and method 'onUnlocked'");
    target.infoUnlocked = Utils.castView(view, R.id.info_settings_unlocked, "field 'infoUnlocked'", ImageView.class);
    viewUnlocked = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onUnlocked();
      }
    });
    target.labelUnlockedInterval = Utils.findRequiredViewAsType(source, R.id.label_settings_unlocked_interval, "field 'labelUnlockedInterval'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_unlocked_interval, "field 'infoUnlockedInterval' and method 'onUnlockedInterval'");
    target.infoUnlockedInterval = Utils.castView(view, R.id.info_settings_unlocked_interval, "field 'infoUnlockedInterval'", ImageView.class);
    viewUnlockedInterval = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onUnlockedInterval();
      }
    });
    target.labelUnlockedSleep = Utils.findRequiredViewAsType(source, R.id.label_settings_unlocked_sleep, "field 'labelUnlockedSleep'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_unlocked_sleep, "field 'infoUnlockedSleep' and method 'onUnlockedSleep'");
    target.infoUnlockedSleep = Utils.castView(view, R.id.info_settings_unlocked_sleep, "field 'infoUnlockedSleep'", ImageView.class);
    viewUnlockedSleep = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onUnlockedSleep();
      }
    });
    target.labelLocked = Utils.findRequiredViewAsType(source, R.id.label_settings_locked, "field 'labelLocked'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_locked, "field 'infoLocked' and method 'onLocked'");
    target.infoLocked = Utils.castView(view, R.id.info_settings_locked, "field 'infoLocked'", ImageView.class);
    viewLocked = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLocked();
      }
    });
    target.labelLockedInterval = Utils.findRequiredViewAsType(source, R.id.label_settings_locked_interval, "field 'labelLockedInterval'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_locked_interval, "field 'infoLockedInterval' and method 'onLockedInterval'");
    target.infoLockedInterval = Utils.castView(view, R.id.info_settings_locked_interval, "field 'infoLockedInterval'", ImageView.class);
    viewLockedInterval = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLockedInterval();
      }
    });
    target.labelLockedSleep = Utils.findRequiredViewAsType(source, R.id.label_settings_locked_sleep, "field 'labelLockedSleep'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_locked_sleep, "field 'infoLockedSleep' and method 'onLockedSleep'");
    target.infoLockedSleep = Utils.castView(view, R.id.info_settings_locked_sleep, "field 'infoLockedSleep'", ImageView.class);
    viewLockedSleep = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLockedSleep();
      }
    });
    // labelPower and infoPower bind the power_wake ids, another case where the field name differs
    // from the id.
    target.labelPower = Utils.findRequiredViewAsType(source, R.id.label_settings_power_wake, "field 'labelPower'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_settings_power_wake, "field 'infoPower' and method 'onPowerWake'");
    target.infoPower = Utils.castView(view, R.id.info_settings_power_wake, "field 'infoPower'", ImageView.class);
    viewPowerWake = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPowerWake();
      }
    });
    // Shipping mode has no label bound, only the info icon and the switch, and the icon is looked
    // up before the switch.
    view = Utils.findRequiredView(source, R.id.info_shipping_mode, "field 'infoShipping' and method 'onShippingMode'");
    target.infoShipping = Utils.castView(view, R.id.info_shipping_mode, "field 'infoShipping'", ImageView.class);
    viewShippingMode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShippingMode();
      }
    });
    // The switch is only stored on the target; toggling it triggers nothing from this binding, and
    // unbind just nulls the field without touching any listener on it.
    target.switchShipping = Utils.findRequiredViewAsType(source, R.id.switch_shipping_mode, "field 'switchShipping'", Switch.class);
  }

  @Override
  public void unbind() {
    // Copies target to a local before clearing the field, so the rest of the method can still
    // reach the screen after the binder is marked cleared.
    TrackingSettings target = this.target;
    // A second unbind, or one on a binder whose target is already gone, ends here with an
    // exception instead of calling into null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this before the field nulling means the binder counts as unbound even if a later
    // step throws.
    this.target = null;

    // After these assignments any handler or other code on the target that reads these fields sees
    // null, so such code must not run after unbind.
    target.beta = null;
    target.labelBatteryGps = null;
    target.infoBatteryGps = null;
    target.labelCell = null;
    target.keyfobMac = null;
    target.assignKeyfob = null;
    target.infoCell = null;
    target.labelFull = null;
    target.infoFull = null;
    target.labelFullInterval = null;
    target.infoFullInterval = null;
    target.labelTheft = null;
    target.infoTheft = null;
    target.labelTheftInterval = null;
    target.infoTheftInterval = null;
    target.labelTheftPeriod = null;
    target.infoTheftPeriod = null;
    target.labelTimed = null;
    target.infoTimed = null;
    target.labelState = null;
    target.infoState = null;
    target.labelPeriodAEnd = null;
    target.labelPeriodAStart = null;
    target.labelPeriodAInterval = null;
    target.infoPeriodAInterval = null;
    target.labelPeriodBEnd = null;
    target.labelPeriodBStart = null;
    target.labelPeriodBInterval = null;
    target.infoPeriodBInterval = null;
    target.labelUnlocked = null;
    target.infoUnlocked = null;
    target.labelUnlockedInterval = null;
    target.infoUnlockedInterval = null;
    target.labelUnlockedSleep = null;
    target.infoUnlockedSleep = null;
    target.labelLocked = null;
    target.infoLocked = null;
    target.labelLockedInterval = null;
    target.infoLockedInterval = null;
    target.labelLockedSleep = null;
    target.infoLockedSleep = null;
    target.labelPower = null;
    target.infoPower = null;
    target.infoShipping = null;
    target.switchShipping = null;

    // Each anonymous listener holds the target, so removing them from the views cuts the path from
    // a still-living view back to the screen; nulling the view field then drops this binder's own
    // reference to the view.
    viewBetaIcon.setOnClickListener(null);
    viewBetaIcon = null;
    viewBatteryGps.setOnClickListener(null);
    viewBatteryGps = null;
    viewCell.setOnClickListener(null);
    viewCell = null;
    viewFull.setOnClickListener(null);
    viewFull = null;
    viewFullInterval.setOnClickListener(null);
    viewFullInterval = null;
    viewTheft.setOnClickListener(null);
    viewTheft = null;
    viewTheftInterval.setOnClickListener(null);
    viewTheftInterval = null;
    viewTheftPeriod.setOnClickListener(null);
    viewTheftPeriod = null;
    viewTimedPing.setOnClickListener(null);
    viewTimedPing = null;
    viewState.setOnClickListener(null);
    viewState = null;
    viewPeriodAInterval.setOnClickListener(null);
    viewPeriodAInterval = null;
    viewPeriodBInterval.setOnClickListener(null);
    viewPeriodBInterval = null;
    viewUnlocked.setOnClickListener(null);
    viewUnlocked = null;
    viewUnlockedInterval.setOnClickListener(null);
    viewUnlockedInterval = null;
    viewUnlockedSleep.setOnClickListener(null);
    viewUnlockedSleep = null;
    viewLocked.setOnClickListener(null);
    viewLocked = null;
    viewLockedInterval.setOnClickListener(null);
    viewLockedInterval = null;
    viewLockedSleep.setOnClickListener(null);
    viewLockedSleep = null;
    viewPowerWake.setOnClickListener(null);
    viewPowerWake = null;
    // The shipping icon is released last, in the same order the constructor attached the
    // listeners; the order does not matter, but it keeps the list easy to check against the
    // constructor.
    viewShippingMode.setOnClickListener(null);
    viewShippingMode = null;
  }
}
