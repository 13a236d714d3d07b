/*
 * Click handler that calls sendLockCommand on activity, which must be assigned before any click.
 */
package com.quamerix.maintenance.views;

import android.view.View;

class RemoteLockClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        activity.sendLockCommand();
    }

    CommunicationActivity activity;
}
