/*
 * Binds the QR scanner screen's camera preview and detection overlay to its fields by id. A view
 * that is missing or of the wrong type fails the binding. unbind clears both fields and can run
 * only once.
 */
package com.quamerix.maintenance.views;

import android.view.View;

import androidx.camera.view.PreviewView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;
import com.quamerix.maintenance.views.barcodescanner.GraphicOverlay;

public class QRCodeScannerActivity_ViewBinding implements Unbinder {
  private QRCodeScannerActivity target;

  public QRCodeScannerActivity_ViewBinding(QRCodeScannerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public QRCodeScannerActivity_ViewBinding(QRCodeScannerActivity target, View source) {
    this.target = target;

    target.previewView = Utils.findRequiredViewAsType(source, R.id.preview_view, "field 'previewView'", PreviewView.class);
    target.graphicOverlay = Utils.findRequiredViewAsType(source, R.id.graphic_overlay, "field 'graphicOverlay'", GraphicOverlay.class);
  }

  @Override
  public void unbind() {
    QRCodeScannerActivity target = this.target;
    // A second unbind finds target already null and throws rather than clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.previewView = null;
    target.graphicOverlay = null;
  }
}
