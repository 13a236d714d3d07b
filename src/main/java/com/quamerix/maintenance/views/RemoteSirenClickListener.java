/*
 * Click handler that calls sendSirenCommand on activity, which must be assigned before any click.
 */
package com.quamerix.maintenance.views;

import android.view.View;

class RemoteSirenClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        activity.sendSirenCommand();
    }

    CommunicationActivity activity;
}
