/*
 * View click handler that closes the stored connect activity by finishing it, without saving
 * anything.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final ConnectActivity connectActivity;
    CancelClickListener(ConnectActivity a) { this.connectActivity = a; }
    public void onClick(View view) {
        connectActivity.finish();
    }
}
