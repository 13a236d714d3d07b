package com.quamerix.maintenance.views;

import android.view.View;

class CommunicationActivity$18 implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Forwards the tap to the activity's unlock command.
        activity.sendUnlockCommand();
    }

    CommunicationActivity activity;
}
