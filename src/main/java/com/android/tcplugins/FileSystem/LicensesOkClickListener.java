/*
 * Dialog button handler for the licenses dialog; its empty click body leaves only the dialog's own
 * closing.
 */
package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;

class LicensesOkClickListener implements DialogInterface.OnClickListener {
    final MainPreferenceActivity preferenceActivity;
    LicensesOkClickListener(MainPreferenceActivity a) { this.preferenceActivity = a; }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Just dismiss
    }
}
