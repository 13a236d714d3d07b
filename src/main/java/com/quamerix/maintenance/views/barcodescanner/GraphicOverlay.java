package com.quamerix.maintenance.views.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview; knows the size and mirroring of the frames under it.
 */
public class GraphicOverlay extends View {
    int imageWidth, imageHeight;
    boolean isImageFlipped;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.isImageFlipped = isFlipped;
        postInvalidate();
    }
}
