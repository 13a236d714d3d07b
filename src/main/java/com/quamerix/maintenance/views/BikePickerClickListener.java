/*
 * Handles a pick in the bike search dialog. It maps the row to a Bicycle through the filtered
 * adapter, then stops scanning, shows the pairing modal, pairs by serial and closes the dialog.
 * All three fields must be set first.
 */
package com.quamerix.maintenance.views;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.quamerix.maintenance.helpers.SearchResultsAdapter;
import com.quamerix.maintenance.objects.Bicycle;

class BikePickerClickListener implements AdapterView.OnItemClickListener {
    BikeIdScanFragmentAPI fragment;
    SearchResultsAdapter adapter;
    Dialog dialog;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Bicycle bicycle = adapter.getItem(position);
        fragment.onStopScan();
        fragment.showModal("Pairing Up...");
        fragment.doPairup(bicycle.lock_serial_no);
        dialog.cancel();
    }
}
