/*
 * Checkbox click handler that enables the master-password checkbox only while the clicked checkbox
 * is checked.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;
import android.widget.CheckBox;

import com.ghisler.tcplugins.WindowsLive.R;

class MasterPassToggleListener implements View.OnClickListener {
    final ConnectActivity connectActivity;
    MasterPassToggleListener(ConnectActivity a) { this.connectActivity = a; }
    public void onClick(View v) {
        // The clicked view must be a CheckBox; any other view throws ClassCastException.
        CheckBox chk = (CheckBox)v;
        CheckBox val = connectActivity.findViewById(R.id.masterpass);
        val.setEnabled(chk.isChecked());
    }
}
