/*
 * Reports whether a touch point falls outside a view's rectangle, built from the view's x, y,
 * width and height.
 */
package com.quamerix.maintenance.helpers;

import android.view.MotionEvent;
import android.view.View;

public final class TouchUtils {

    public static boolean isTouchOutsideInitialPosition(MotionEvent event, View view) {
        boolean above = false, below = false, left = false, right = false;

        // The branches stop at the first side found, since any one side makes the result true; a
        // point exactly on an edge counts as inside.
        if (event.getY() > (view.getY() + view.getHeight())) {
            below = true;
        } else if (event.getY() < view.getY()) {
            above = true;
        } else if (event.getX() > (view.getX() + view.getWidth())) {
            right = true;
        } else if (event.getX() < view.getX()) {
            left = true;
        }

        return above || below || left || right;
    }
}
