/*
 * Dialog button handler with an empty click body, so pressing the button only lets the dialog
 * close on its own.
 */
package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;

class AboutOkClickListener implements DialogInterface.OnClickListener {
    final MainPreferenceActivity preferenceActivity;
    AboutOkClickListener(MainPreferenceActivity a) { this.preferenceActivity = a; }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Just dismiss
    }
}
