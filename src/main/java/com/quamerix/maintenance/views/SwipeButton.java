/*
 * Builds its own children in code: a centred message label and a 120-pixel handle at the start
 * edge. Touches reach the listener only while the control is clickable and a listener is set. A
 * press reports click started and click complete at once, a drag moves the handle and reports a
 * swipe start, and on release the handle snaps back and the listener hears either a completed
 * swipe or the cancels.
 */
package com.quamerix.maintenance.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Press & slide control of the lock screen: pressing the handle holds it (click), dragging it
 * across most of the track completes a swipe. Its state picks the handle colour: 1 unlocked,
 * 2 locked, 5 locking, 6 unlocking.
 */
public class SwipeButton extends FrameLayout {

    public interface OnSwipeCompleteListener {
        void onSwipeComplete(boolean locked);

        void clickStarted();

        void clickComplete();

        void clickCancelled();

        void swipeStarted();

        void swipeCancelled();
    }

    /** Share of the track the handle must cross. */
    static final float COMPLETE_AT = 0.75f;

    final TextView message;
    final TextView handle;
    OnSwipeCompleteListener listener;
    int currentState;
    boolean circleClickable = true, swiping;
    float downX;

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
        message = new TextView(context);
        message.setTextColor(Color.WHITE);
        addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        handle = new TextView(context);
        handle.setText(">>");
        handle.setGravity(Gravity.CENTER);
        handle.setTextColor(Color.WHITE);
        addView(handle, new LayoutParams(120, LayoutParams.MATCH_PARENT, Gravity.START));
        setCurrentState(1);
    }

    public void setSwipeCompleteListener(OnSwipeCompleteListener listener) {
        this.listener = listener;
    }

    public void setMassageText(String text) {
        message.setText(text);
    }

    public void setMassageTextVisibility(int visibility) {
        message.setVisibility(visibility);
    }

    public void setCurrentState(int state) {
        currentState = state;
        // State 2 paints the handle red, 1 green, and any other value, such as 5 or 6, grey.
        handle.setBackgroundColor(state == 2 ? Color.rgb(0xc6, 0x28, 0x28) : state == 1 ? Color.rgb(0x2e, 0x7d, 0x32) : Color.GRAY);
    }

    public void setCircleClickable(boolean clickable) {
        circleClickable = clickable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!circleClickable || listener == null) return false;
        // Free track is the distance the handle can travel; the floor of 1 keeps it positive
        // before layout, when both widths are still 0.
        float track = Math.max(1, getWidth() - handle.getWidth());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                swiping = false;
                listener.clickStarted();
                listener.clickComplete();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The offset is clamped to 0..track, so the handle never moves left of its start
                // or past the far edge; with track 480, a finger 600 pixels right gives 480.
                float dx = Math.max(0, Math.min(track, event.getX() - downX));
                if (!swiping && dx > 0) {
                    swiping = true;
                    listener.swipeStarted();
                }
                handle.setTranslationX(dx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a release counts, never a cancel, and the raw, unclamped distance is
                // tested; with track 480 the finger must end at least 360 pixels right of where it
                // went down.
                boolean complete = swiping && event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getX() - downX >= track * COMPLETE_AT;
                handle.setTranslationX(0);
                // The listener gets whether the control was in state 2 when the swipe completed.
                if (complete) listener.onSwipeComplete(currentState == 2);
                else if (swiping) listener.swipeCancelled();
                // Any release that completes no swipe also cancels the click, after the swipe
                // cancel if a drag had begun.
                if (!complete) listener.clickCancelled();
                return true;
        }
        return false;
    }
}
