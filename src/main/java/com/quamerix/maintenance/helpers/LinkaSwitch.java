/*
 * A Switch whose checked state can be changed without firing its listener: it remembers the
 * listener set through setOnCheckedChangeListener and detaches that listener around the change.
 */
package com.quamerix.maintenance.helpers;

import android.content.Context;
import android.util.AttributeSet;

import com.rey.material.widget.Switch;

public class LinkaSwitch extends Switch {

    private Switch.OnCheckedChangeListener checkedChangeListener;

    public LinkaSwitch(Context context) {
        super(context);
    }

    public LinkaSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkaSwitch(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * With notify false the listener is removed, the state changed and the remembered listener put
     * back, which is null if none was ever set.
     */
    public void setChecked(boolean checked, boolean notify) {
        if (notify) {
            setChecked(checked);
        } else {
            super.setOnCheckedChangeListener(null);
            setChecked(checked);
            super.setOnCheckedChangeListener(checkedChangeListener);
        }
    }

    /**
     * Keeps the listener so setChecked(checked, false) can restore it after a silent change.
     */
    @Override
    public void setOnCheckedChangeListener(Switch.OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
        super.setOnCheckedChangeListener(listener);
    }
}
