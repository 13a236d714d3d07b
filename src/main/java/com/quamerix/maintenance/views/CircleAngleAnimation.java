/*
 * Animates a Circle's angle from its value at construction to a target angle, setting a linearly
 * interpolated angle on each frame.
 */
package com.quamerix.maintenance.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleAngleAnimation extends Animation {

    private Circle circle;
    private float startAngle;
    private float endAngle;

    public CircleAngleAnimation(Circle circle, int endAngle) {
        // The start angle is captured here, so any change to the circle's angle before the
        // animation starts is ignored.
        this.startAngle = circle.getAngle();
        this.endAngle = endAngle;
        this.circle = circle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // For example, start 0, end 270 and interpolatedTime 0.5 give 135.
        float angle = startAngle + ((endAngle - startAngle) * interpolatedTime);
        circle.setAngle(angle);
        circle.requestLayout();
    }

}
