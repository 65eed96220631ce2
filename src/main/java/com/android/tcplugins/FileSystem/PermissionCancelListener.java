/*
 * View click handler that closes the permission request activity by finishing it, with no other
 * action.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class PermissionCancelListener implements View.OnClickListener {
    final PermissionRequestActivity activity;
    PermissionCancelListener(PermissionRequestActivity a) { this.activity = a; }
    public void onClick(View view) {
        activity.finish();
    }
}
