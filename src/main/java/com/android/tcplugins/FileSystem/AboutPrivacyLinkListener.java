/*
 * View click handler that opens a fixed privacy-policy web address through an ACTION_VIEW intent
 * started from the stored about activity.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class AboutPrivacyLinkListener implements View.OnClickListener {
    final AboutActivity activity;
    AboutPrivacyLinkListener(AboutActivity a) { this.activity = a; }
    @Override
    public void onClick(View view) {
        try {
            Intent browserIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.vendor.example/windows_live_plugin_privacy_policy.htm"));
            // Any failure, such as no installed app able to open the link, is swallowed and the
            // click does nothing.
            activity.startActivity(browserIntent);
        } catch (Exception e) {
            // Ignore
        }
    }
}
