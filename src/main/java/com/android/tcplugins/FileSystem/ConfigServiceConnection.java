/*
 * Service connection callback that puts the bound plugin interface into the config activity's
 * plugin field and clears it again when the service goes away.
 */
package com.android.tcplugins.FileSystem;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ConfigServiceConnection implements ServiceConnection {
    final ConfigActivity configActivity;
    ConfigServiceConnection(ConfigActivity a) { this.configActivity = a; }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Obtain the plugin interface from the service binder
        configActivity.plugin = IPluginFunctions.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Both fields are reset together, so the activity no longer treats the service as bound or
        // usable.
        configActivity.plugin = null;
        configActivity.serviceBound = false;
    }
}
