/*
 * Runnable that broadcasts a dialog-callback intent carrying an operation string and the
 * activity's connection name.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;

class ConnectionBroadcastTask implements Runnable {
    final ConnectActivity connectActivity;
    final String operation;
    ConnectionBroadcastTask(ConnectActivity a, String s) { this.connectActivity = a; this.operation = s; }
    @Override
    public void run() {
        Intent intent = new Intent();
        // Limiting the broadcast to this app's own package means receivers in other apps do not
        // get it.
        intent.setPackage(connectActivity.getPackageName());
        intent.setAction(MultiServer.DIALOG_CALLBACK_ACTION);
        intent.putExtra("op", operation);
        intent.putExtra("conn", connectActivity.connectionName);
        connectActivity.sendBroadcast(intent);
    }
}
