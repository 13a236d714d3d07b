/*
 * Click handler that starts a SIM connection check for textView, then writes "..." into it in dark
 * grey; both fields must be set first.
 */
package com.quamerix.maintenance.views;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

class SimCheckClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        activity.checkSimConnection(textView);
        textView.setText("...");
        textView.setTextColor(Color.parseColor("#343434"));
    }

    TextView textView;
    CommunicationActivity activity;
}
