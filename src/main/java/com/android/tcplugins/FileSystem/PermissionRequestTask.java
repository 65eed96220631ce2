/*
 * Runnable that launches the permission request activity in a new task through the plugin
 * functions and records any failure as -1 in a shared static result.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.content.Intent;

class PermissionRequestTask implements Runnable {
    final Context context;
    final PluginFunctions functions;
    PermissionRequestTask(Context c, PluginFunctions f) {
        this.context = c;
        this.functions = f;
    }
    public void run() {
        try {
            // Ask for permission
            Intent reqIntent = new Intent(context,
                    PermissionRequestActivity.class);
            reqIntent.setAction("vendor.RequestPermission");
            reqIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The static debug flag is set before the launch attempt, whether or not the launch
            // succeeds.
            PluginService.debugEnabled = true;
            // check if request was possible
            if (!functions.startActivitySafely(reqIntent)) {
                // if not, report failure
                Utilities.permissionResult = -1;
            }
        } catch (Throwable e) {
            // An exception while building or starting the intent also counts as failure.
            Utilities.permissionResult = -1;
        }
    }
}
