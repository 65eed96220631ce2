/*
 * Dialog button handler that opens Microsoft's privacy statement page through an ACTION_VIEW
 * intent started from the preference activity.
 */
package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class MicrosoftPrivacyLinkListener implements DialogInterface.OnClickListener {
    final MainPreferenceActivity preferenceActivity;
    MicrosoftPrivacyLinkListener(MainPreferenceActivity a) { this.preferenceActivity = a; }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent browserIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.microsoft.com/privacystatement/en-US/core/default.aspx"));
        // Starting the activity fails when no app can open the link; the exception is swallowed
        // and the dialog just closes.
        try {
            preferenceActivity.startActivity(browserIntent);
        } catch (Exception e) {
            // Ignore
        }
    }
}
