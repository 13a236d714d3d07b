/*
 * Strokes part of a ring in a fixed blue, 12 pixels wide, sized to the view. The angle set through
 * setAngle shows the next time the view draws.
 */
package com.quamerix.maintenance.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring drawn as an arc of the given angle (degrees, clockwise from the top).
 */
public class Circle extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF rect = new RectF();
    float angle;

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        paint.setColor(Color.rgb(0x27, 0x62, 0xf7));
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 6-pixel inset is half the 12-pixel stroke, so the stroke, centred on the oval's
        // edge, stays inside the view; a 100 by 100 view gets the oval from 6 to 94.
        rect.set(6, 6, getWidth() - 6, getHeight() - 6);
        // A sweep of 360 draws the full ring, and false leaves out the lines to the centre.
        canvas.drawArc(rect, -90, angle, false, paint);
    }
}
