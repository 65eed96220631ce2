/*
 * Edits an existing named connection or creates a new one, named by the scheme-specific part of
 * the launching Intent's data URI. onCreate tries to load the stored settings; any exception there
 * means a new connection with defaults. saveConnection copies the form into the settings, picks a
 * password action and saves. It then posts a ConnectionBroadcastTask carrying that action 100 ms
 * later and closes the screen.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ghisler.tcplugins.WindowsLive.R;

public class ConnectActivity extends Activity {
    private ConnectSettings settings = null;

    String connectionName;
    private Handler handler = new Handler();

    public boolean saveConnection(boolean connect) {
        EditText username = findViewById(R.id.userName);
        String userName = username.getText().toString();

        // An empty user name is rejected: nothing is saved and the screen stays open.
        if (userName.length() == 0)
            return false;

        settings.username = userName;
        CheckBox checkbox = findViewById(R.id.stayLoggedIn);
        settings.stayLoggedIn = checkbox.isChecked();
        checkbox = findViewById(R.id.masterpass);
        settings.masterPass = checkbox.isChecked();
        checkbox = findViewById(R.id.debugLog);
        settings.debugLog = checkbox.isChecked();
        // A refresh token equal to a single tab is a marker that save stores unencoded. Not
        // staying logged in drops the token, and dropping the marker gives deletepass. Staying
        // logged in with a master password and a real token gives storepass. No master password
        // but the marker gives getanddeletepass; every other case gives refresh.
        String action = "refresh";
        if (!settings.stayLoggedIn) {
            if (settings.refreshToken != null) {
                if (settings.refreshToken.equals("\t")) {
                    action = "deletepass";
                }
                settings.refreshToken = null;
            }
        } else if (settings.masterPass && settings.refreshToken != null && !settings.refreshToken.equals("\t")) {
            action = "storepass";
        } else if (!settings.masterPass && settings.refreshToken != null && settings.refreshToken.equals("\t")) {
            action = "getanddeletepass";
        }
        settings.save();
        // The task is posted to this activity's main-thread handler, so it runs after finish has
        // been requested.
        handler.postDelayed(new ConnectionBroadcastTask(ConnectActivity.this, action), 100);
        finish();
        return true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PluginService.getInstance().applyTheme(this);
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.connect);

        Intent intent = getIntent();

        Uri data = intent.getData();
        boolean editing = false;

        // For a URI such as x:Work, the connection name is Work.
        connectionName = data.getSchemeSpecificPart();

        try {
            settings = new ConnectSettings(this, connectionName);
            setTitle(getString(R.string.title_editConnection) + ": " + connectionName);
            editing = true;
        } catch (Exception e) {
            settings = new ConnectSettings(this);
            settings.connectionName = connectionName;
            setTitle(R.string.title_newConnection);
        }

        TextView usernameHint = findViewById(R.id.TextView02);
        usernameHint.setText(usernameHint.getText().toString() + " (user@server.com)");

        if (editing) {
            EditText username = findViewById(R.id.userName);
            username.setText(settings.username);

            CheckBox checkbox = findViewById(R.id.stayLoggedIn);
            checkbox.setChecked(settings.stayLoggedIn);
            checkbox.setOnClickListener(new MasterPassToggleListener(this));

            checkbox = findViewById(R.id.masterpass);
            // The master password box is enabled only when staying logged in.
            if (settings.stayLoggedIn) {
                checkbox.setChecked(settings.masterPass);
            } else {
                checkbox.setEnabled(false);
            }

            checkbox = findViewById(R.id.debugLog);
            checkbox.setChecked(settings.debugLog);

        }

        Button okButton = findViewById(R.id.OK);
        okButton.setOnClickListener(new ConnectClickListener(this));

        Button cancelButton = findViewById(R.id.Cancel);
        cancelButton.setOnClickListener(new CancelClickListener(this));
    }
}
