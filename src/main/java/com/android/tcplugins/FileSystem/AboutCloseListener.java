/*
 * Closes the About screen when the view this listener is attached to is clicked.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class AboutCloseListener implements View.OnClickListener
{
    final AboutActivity activity;

    AboutCloseListener(AboutActivity activityIn)
    {
        activity=activityIn;
    }

    public void onClick(View v)
    {
        activity.finish();
    }
}
