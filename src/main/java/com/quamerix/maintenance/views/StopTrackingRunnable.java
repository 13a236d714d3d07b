/*
 * Gives up a tracking start: marks the screen stopped, cancels its starting poller and hides its
 * progress dialog.
 */
package com.quamerix.maintenance.views;

class StopTrackingRunnable implements Runnable {
    TrackingFragment fragment;

    @Override
    public void run() {
        fragment.status = TrackingFragment.TrackingStatus.TRACKING_STOPPED;
        fragment.startingHandler.removeCallbacks(fragment.startingPoller);
        fragment.hideModal();
    }
}
