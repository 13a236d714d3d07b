/*
 * Implementations get each camera frame with the overlay drawn over the preview, and may throw ML
 * Kit's exception.
 */
package com.quamerix.maintenance.views.barcodescanner;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

/**
 * Processes the camera's frames.
 */
public interface VisionImageProcessor {
    void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException;

    void stop();
}
