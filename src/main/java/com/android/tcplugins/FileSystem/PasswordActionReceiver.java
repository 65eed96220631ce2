package com.android.tcplugins.FileSystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PasswordActionReceiver extends BroadcastReceiver {
	final PluginFunctions functions;

	PasswordActionReceiver(final PluginFunctions functions) {
		this.functions = functions;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String conn = intent.getStringExtra("conn");
		String op = intent.getStringExtra("op");
		// Dispatches on the "op" extra; a missing extra makes op null and this call throws, and an
		// unknown op does nothing.
		if (op.equals("getanddeletepass")) {
			String pass = null;
			try {
				// A null reply, or a failing callback, leaves the stored refresh token unchanged.
				pass = functions.dialogCallback.showDialog(PluginFunctions.PASSWORD_LOAD, conn, "");
			} catch (Exception e) {
			}
			if (pass != null) {
				// The token is encoded before it is stored as the "refreshtoken" setting of this
				// connection.
				pass = Utilities.encodeString(pass);
				MultiServer.setConnectionSetting(functions.service, conn, "refreshtoken", pass);
				try {
					functions.dialogCallback.showDialog(PluginFunctions.PASSWORD_DELETE, conn, "");
				} catch (Exception e) {
				}
			}
			// The token is saved and the dialog is sent before this check, so a missing cache does
			// not skip them.
			if (functions.connections == null) return; // no connections cached, nothing to refresh
			functions.connections.clear(); // force a listing update
		} else if (op.equals("deletepass")) {
			try {
				functions.dialogCallback.showDialog(PluginFunctions.PASSWORD_DELETE, conn, "");
			} catch (Exception e) {
			}
			if (functions.connections == null) return; // no connections cached, nothing to refresh
			functions.connections.clear(); // force a listing update
		} else if (op.equals("storepass")) {
			if (functions.connections != null) functions.connections.clear(); // force a listing update
			// A value starting with a newline is taken as encoded and decoded first; any other
			// value is used as it is.
			String pass = MultiServer.getConnectionSetting(functions.service, conn, "refreshtoken");
			if (pass.startsWith("\n")) pass = Utilities.decodeString(pass);
			if (!pass.equals("\t")) { // \t marks a token that was already handed over
				try {
					functions.dialogCallback.showDialog(PluginFunctions.PASSWORD_STORE, conn, pass);
				} catch (Exception e) {
					return; // not handed over: the token stays here
				}
				// The token is overwritten with the tab marker after it is passed on, so a
				// repeated "storepass" does not send it twice.
				MultiServer.setConnectionSetting(functions.service, conn, "refreshtoken", "\t");
			}
		} else if (op.equals("refresh")) {
			if (functions.connections != null) functions.connections.clear(); // force a listing update
			try {
				// Failures of the progress callback are ignored, so a refresh request never throws
				// out of the receiver.
				functions.progressCallback.updateProgress(8, "refresh list");
			} catch (Exception e) {
			}
		}
	}
}
