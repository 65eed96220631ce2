/*
 * Runnable that shows the message as a long toast with the plugin service as context, so it has to
 * run on a looper thread such as the main one.
 */
package com.android.tcplugins.FileSystem;

import android.widget.Toast;

class ShowToastRunnable implements Runnable {
	final PluginService service;
	final String message;

	ShowToastRunnable(final PluginService service, final String message) {
		this.service = service;
		this.message = message;
	}

	@Override
	public void run() {
		Toast.makeText(service, message, Toast.LENGTH_LONG).show();
	}
}
