package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Dialog button handler that opens the LiveSDK project page on github.com in a browser.
 */
class LiveSdkLinkListener implements DialogInterface.OnClickListener {
    final MainPreferenceActivity preferenceActivity;
    LiveSdkLinkListener(MainPreferenceActivity a) { this.preferenceActivity = a; }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent browserIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://github.com/liveservices/LiveSDK-for-Android"));
        // A failure to start the browser, such as no app handling the link, is swallowed so the
        // click cannot crash the preference activity.
        try {
            preferenceActivity.startActivity(browserIntent);
        } catch (Exception e) {
            // Ignore
        }
    }
}
