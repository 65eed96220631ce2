/*
 * Holds one connection's login options and moves them to and from the SharedPreferences that
 * MultiServer provides for that connection name. The one-argument constructor keeps the defaults,
 * and the two-argument one loads stored values. save removes the keys whose values are defaults.
 * Loading treats any value other than the stored markers as the default.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

public class ConnectSettings
{
	public static final String KEY_USERNAME = "username";
	public static final String KEY_SECONDARY_USERNAME = "secondaryusername";
	public static final String KEY_PASSWORD = "password";
        public static final String KEY_STAY_LOGGED_IN = "stayLoggedIn";
	public static final String KEY_REFRESH_TOKEN = "refreshtoken";
        public static final String KEY_MASTER_PASS = "masterpass";
        public static final String KEY_DEBUG_LOG = "debuglog";
    String username;
    String secondaryUsername;
    String refreshToken;
    boolean stayLoggedIn = true;
    boolean masterPass = false;
    boolean debugLog = false;
    String connectionName;
    ContextWrapper context;

	public void save() {
            // Without a connection name, nothing is written.
            if (connectionName == null || connectionName.length() <= 0)
                return;

            SharedPreferences.Editor editor = MultiServer.saveConnection(context, connectionName, username);
            // A null editor from MultiServer aborts the save.
            if (editor == null)
                return;

            MultiServer.putOrRemoveString(editor, KEY_USERNAME, username);

            if (secondaryUsername != null && secondaryUsername.length() > 0)
                MultiServer.putOrRemoveString(editor, KEY_SECONDARY_USERNAME, secondaryUsername);
            else
                MultiServer.putOrRemoveString(editor, KEY_SECONDARY_USERNAME, null);
            // The token is kept only while staying logged in. The tab marker is stored as it is,
            // and any other token is encoded. Loading decodes only values that start with a
            // newline.
            String s = refreshToken;
            if (!stayLoggedIn)
                s = null;
            else if (s != null && !s.equals("\t"))
                s = Utilities.encodeString(refreshToken);

            MultiServer.putOrRemoveString(editor, KEY_REFRESH_TOKEN, s);
            // Stored only when false, as 0; loading reads anything but 0 as true.
            MultiServer.putOrRemoveString(editor, KEY_STAY_LOGGED_IN, stayLoggedIn ? null : "0");
            MultiServer.putOrRemoveString(editor, KEY_MASTER_PASS, masterPass ? "1" : null);
            MultiServer.putOrRemoveString(editor, KEY_DEBUG_LOG, debugLog ? "1" : null);

            // commit writes synchronously before save returns.
            editor.commit();
	}

    /**
     * The defaults, without loading anything.
     */
    ConnectSettings(ContextWrapper cc) {
        context = cc;
    }

    public ConnectSettings(ContextWrapper cc, String conn) {
        context = cc;
        connectionName = conn;

        SharedPreferences preferences = MultiServer.getConnectionPrefs(cc, connectionName);
        username = MultiServer.getStringFromPreferences(preferences, KEY_USERNAME);
        secondaryUsername = MultiServer.getStringFromPreferences(preferences, KEY_SECONDARY_USERNAME);
        refreshToken = MultiServer.getStringFromPreferences(preferences, KEY_REFRESH_TOKEN);
        if (refreshToken.startsWith("\n"))
            refreshToken = Utilities.decodeString(refreshToken);
        stayLoggedIn = !MultiServer.getStringFromPreferences(preferences, KEY_STAY_LOGGED_IN).equals("0");
        // Only an exact 1 enables the master password or debug logging.
        masterPass = MultiServer.getStringFromPreferences(preferences, KEY_MASTER_PASS).equals("1");
        debugLog = MultiServer.getStringFromPreferences(preferences, KEY_DEBUG_LOG).equals("1");
    }
}
