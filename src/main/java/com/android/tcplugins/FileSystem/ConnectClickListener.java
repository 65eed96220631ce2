/*
 * View click handler that tells the connect activity to save the connection, passing false.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class ConnectClickListener implements View.OnClickListener {
    final ConnectActivity connectActivity;
    ConnectClickListener(ConnectActivity a) { this.connectActivity = a; }
    public void onClick(View view) {
        connectActivity.saveConnection(false);
    }
}
