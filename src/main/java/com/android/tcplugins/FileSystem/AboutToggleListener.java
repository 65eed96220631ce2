/*
 * On click, launches the host app when AboutActivity reports it installed; otherwise opens its
 * store page.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class AboutToggleListener implements View.OnClickListener
{
    final AboutActivity activity;
    AboutToggleListener(AboutActivity activityIn)
    {
        activity=activityIn;
    }
    public void onClick(View v)
    {
        if(activity.tcInstalled) activity.launchTotalCommander();
        else activity.openStorePage();
    }
}
