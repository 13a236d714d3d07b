/*
 * Binds a BluetoothLEDeviceListAdapter ViewHolder to one inflated row. It looks up each required
 * view by id, stores it in the holder's fields, and sends row-layout clicks and checkbox changes
 * to the holder's onClickItemCell and onBoxChecked. It keeps the two views that carry listeners so
 * that unbind can detach those listeners, null every bound field and drop the holder. A second
 * unbind throws.
 */
package com.quamerix.maintenance.views;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quamerix.maintenance.R;

public class BikeIdScanFragmentAPI$BluetoothLEDeviceListAdapter$ViewHolder_ViewBinding implements Unbinder {
    /**
     * The holder being filled. unbind sets it to null, which is how a repeated unbind is detected.
     */
    private BikeIdScanFragmentAPI.BluetoothLEDeviceListAdapter.ViewHolder target;

    private View layoutView;
    private View checkBoxView;

    public BikeIdScanFragmentAPI$BluetoothLEDeviceListAdapter$ViewHolder_ViewBinding(final BikeIdScanFragmentAPI.BluetoothLEDeviceListAdapter.ViewHolder target, View source) {
        this.target = target;

        target.deviceName = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'deviceName'", TextView.class);

        View view;
        // The description string is used in the failure message when the id is missing from the
        // row layout. It names both the field and the click method because this one view serves
        // both.
        view = Utils.findRequiredView(source, R.id.layout, "field 'layout' and method 'onClickItemCell'");
        target.layout = view;
        layoutView = view;

        // The debouncing base class filters rapid repeat clicks before doClick runs. Whether the
        // click reaches a listener is decided by the holder's own checks.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
               target.onClickItemCell();
            }
        });

        target.deviceLockState = Utils.findRequiredViewAsType(source, R.id.device_lock_state, "field 'deviceLockState'", ImageView.class);
        target.deviceBumpState = Utils.findRequiredViewAsType(source, R.id.device_bump_state, "field 'deviceBumpState'", ImageView.class);
        target.deviceCellState = Utils.findRequiredViewAsType(source, R.id.device_cell_state, "field 'deviceCellState'", ImageView.class);

        view = Utils.findRequiredView(source, R.id.item_check_box, "field 'deviceCheck' and method 'onBoxChecked'");
        // castView checks that the found view really is a CheckBox before it is stored.
        target.deviceCheck = Utils.castView(view, R.id.item_check_box, "field 'deviceCheck'", CheckBox.class);
        checkBoxView = view;

        ((CompoundButton)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The raw checked state is forwarded. The holder's suppressCallbacks flag decides
                // whether it goes on to the adapter listener.
                target.onBoxChecked(b);
            }
        });
    }

    @Override
    public void unbind() {
        BikeIdScanFragmentAPI.BluetoothLEDeviceListAdapter.ViewHolder target = this.target;
        // The reference is read into a local first so that the fields can still be cleared after
        // this.target is nulled.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.deviceName = null;
        target.layout = null;
        target.deviceLockState = null;
        target.deviceBumpState = null;
        target.deviceCellState = null;
        target.deviceCheck = null;

        // Detaching both listeners stops the views from calling back into a holder whose fields
        // are now null.
        layoutView.setOnClickListener(null);
        layoutView = null;

        ((CompoundButton)checkBoxView).setOnCheckedChangeListener(null);
        checkBoxView = null;
    }
}
