/*
 * Background task started after the sign-in redirect. It waits one second, then sends a VIEW
 * intent that opens the new connection in the file manager; any failure, including an interrupt,
 * is swallowed.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;

class LaunchTotalCommanderTask implements Runnable {
	final AuthWebViewClient client;

	LaunchTotalCommanderTask(final AuthWebViewClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(1000);
			Intent intent = new Intent();
			intent.setClassName("com.ghisler.android.TotalCommander", "com.ghisler.android.TotalCommander.TotalCommander");
			// For example, a connection named Work gives ///WindowsLive/Work.
			intent.putExtra("ghisler_fileName", "///WindowsLive/" + client.activity.connectionName); // "/" + "/" + plugin name + "/" + connection name (to navigate to new connection)
			intent.setAction("android.intent.action.VIEW");
			client.activity.startActivity(intent);
		} catch (Throwable th) { }
	}
}
