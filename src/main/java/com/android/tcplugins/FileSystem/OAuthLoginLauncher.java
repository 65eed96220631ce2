/*
 * Runnable that builds the Microsoft OAuth authorization URL for this connection's client id. It
 * opens the URL in a fixed help activity in a new task and tags the intent with the connection
 * name.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;
import android.net.Uri;

class OAuthLoginLauncher implements Runnable {
    final WindowsLiveConnection connection;
    OAuthLoginLauncher(WindowsLiveConnection c) { this.connection = c; }
    @Override
    public void run() {

        // The scopes ask for file read-write, the user profile and offline access (a refresh
        // token); the authorization code comes back as a query parameter on a localhost redirect.
        String url = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?tenant=common&client_id="
                + connection.clientId
                + "&scope=Files.ReadWrite.All%20user.read%20offline_access&redirect_uri=http%3A%2F%2Flocalhost&response_mode=query&response_type=code";

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.setClassName("com.vendor.tcplugins.WindowsLive",
                "com.android.tcplugins.FileSystem.HelpActivity");
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.putExtra("connection", connection.connectionName);
        // The settings are stored on the service before the activity starts, so they are in place
        // when it runs.
        connection.service.connectSettings = connection.settings;
        try {
            connection.service.startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
