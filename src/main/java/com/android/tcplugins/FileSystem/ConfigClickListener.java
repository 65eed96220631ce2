/*
 * View click handler that asks the stored config activity to bind its remote service.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class ConfigClickListener implements View.OnClickListener {
    final ConfigActivity configActivity;
    ConfigClickListener(ConfigActivity a) { this.configActivity = a; }
    public void onClick(View view) {
        configActivity.bindRemoteService();
    }
}
