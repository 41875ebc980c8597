/*
 * Stand-in for Material's Chip, which keeps its own checked-change listener private. Here it is
 * public, under the same name, and SettingsCheckListener's chip kind passes changes on to it.
 */
package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class Chip extends CheckBox {
    /**
     * This stub never calls this listener on check changes; Material's Chip does.
     */
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListenerInternal;

    public Chip(Context context) {
        super(context);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
