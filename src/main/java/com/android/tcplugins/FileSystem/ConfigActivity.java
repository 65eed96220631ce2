/*
 * Shows a simple configuration screen whose button gets a ConfigClickListener holding this
 * activity. bindRemoteService starts the plugin service by action name and clears serviceBound if
 * that fails.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.widget.Button;

import com.ghisler.tcplugins.WindowsLive.R;

public class ConfigActivity extends Activity {
    boolean serviceBound = false;
    IPluginFunctions plugin = null;
    private ServiceConnection serviceConnection = new ConfigServiceConnection(this);

    /**
     * Starts the remote service.
     */
    final void bindRemoteService() {
        try {
            // setPackage limits the action to this app's own package.
            startService(new Intent(
                    "com.android.tcplugins.TcSamplePlugin.REMOTE_SERVICE").setPackage(getPackageName()));
        } catch (Exception e) {
            serviceBound = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it is in effect before the layout is
        // inflated.
        PluginService.getInstance().applyTheme(this);
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);
        setTitle("test");
        setContentView(R.layout.main);

        Button okButton = findViewById(R.id.Button01);
        okButton.setOnClickListener(new ConfigClickListener(this));
    }
}
