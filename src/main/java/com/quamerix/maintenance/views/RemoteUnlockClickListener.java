/*
 * Click handler that calls sendUnlockCommand on activity, which must be assigned before any click.
 */
package com.quamerix.maintenance.views;

import android.view.View;

class RemoteUnlockClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        activity.sendUnlockCommand();
    }

    CommunicationActivity activity;
}
