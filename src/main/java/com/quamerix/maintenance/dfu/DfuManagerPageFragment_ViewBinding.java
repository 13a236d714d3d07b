/*
 * Connects DfuManagerPageFragment's annotated fields and click handlers to its layout and undoes
 * that on unbind. The constructor looks up each view by ID, failing if a view is missing or of the
 * wrong type, stores it in the target's field and, for the four clickable views, attaches a
 * debouncing listener that forwards to onClick, cancelFw or tryAbortDFU. unbind clears the
 * target's fields and detaches the listeners, which is why the activity's delayed tasks check
 * textUploading for null.
 */
package com.quamerix.maintenance.dfu;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

public class DfuManagerPageFragment_ViewBinding implements Unbinder {
  /**
   * Set until unbind; null means the bindings were already cleared.
   */
  private DfuManagerPageFragment target;

  /**
   * The four clickable views are kept here so unbind can remove their listeners.
   */
  private View btnStep2View;

  private View cancelFwView;

  private View btnStep5View;

  private View abortBtnView;

  public DfuManagerPageFragment_ViewBinding(DfuManagerPageFragment target) {
    // Uses the window's decor view as the search root, so it only finds views once setContentView
    // has run, as onCreate does before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  public DfuManagerPageFragment_ViewBinding(final DfuManagerPageFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_step_2, "field 'btnStep2' and method 'onClick'");
    target.btnStep2 = Utils.castView(view, R.id.btn_step_2, "field 'btnStep2'", Button.class);
    btnStep2View = view;
    // Debouncing drops repeated clicks that arrive before the first one is handled, so a quick
    // double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // btnStep2 and btnStep5 share onClick, which tells them apart by view ID.
        target.onClick(clicked);
      }
    });
    target.step2 = Utils.findRequiredViewAsType(source, R.id.step_2, "field 'step2'", LinearLayout.class);
    target.fileStatusView = Utils.findRequiredViewAsType(source, R.id.file_status_view, "field 'fileStatusView'", TextView.class);
    target.textPercentage = Utils.findRequiredViewAsType(source, R.id.text_percentage, "field 'textPercentage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cancel_fw_upg, "field 'cancelFw' and method 'cancelFw'");
    target.cancelFw = Utils.castView(view, R.id.cancel_fw_upg, "field 'cancelFw'", TextView.class);
    cancelFwView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.cancelFw();
      }
    });
    target.textUploading = Utils.findRequiredViewAsType(source, R.id.text_uploading, "field 'textUploading'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.step4 = Utils.findRequiredViewAsType(source, R.id.step_4, "field 'step4'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_step_5, "field 'btnStep5' and method 'onClick'");
    target.btnStep5 = Utils.castView(view, R.id.btn_step_5, "field 'btnStep5'", Button.class);
    btnStep5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.step5 = Utils.findRequiredViewAsType(source, R.id.step_5, "field 'step5'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.abort_btn, "field 'abortBtn' and method 'tryAbortDFU'");
    target.abortBtn = Utils.castView(view, R.id.abort_btn, "field 'abortBtn'", Button.class);
    abortBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.tryAbortDFU();
      }
    });
  }

  @Override
  public void unbind() {
    DfuManagerPageFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnStep2 = null;
    target.step2 = null;
    target.fileStatusView = null;
    target.textPercentage = null;
    target.cancelFw = null;
    target.textUploading = null;
    target.progressBar = null;
    target.step4 = null;
    target.btnStep5 = null;
    target.step5 = null;
    target.abortBtn = null;

    // Detaching the listeners keeps clicks on the released views from reaching the activity.
    btnStep2View.setOnClickListener(null);
    btnStep2View = null;
    cancelFwView.setOnClickListener(null);
    cancelFwView = null;
    btnStep5View.setOnClickListener(null);
    btnStep5View = null;
    abortBtnView.setOnClickListener(null);
    abortBtnView = null;
  }
}
