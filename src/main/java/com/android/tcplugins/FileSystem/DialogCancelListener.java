/*
 * Handles the login dialog being cancelled: dismisses and forgets the dialog and auth handler,
 * marks the service restarting, and finishes the activity, as LoginCancelClickListener does.
 */
package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
	final AuthWebViewClient client;

	DialogCancelListener(final AuthWebViewClient client) {
		this.client = client;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		client.activity.loginDialog.dismiss();
		client.activity.loginDialog = null;
		client.activity.authHandler = null;
		client.activity.service.restarting = true;
		client.activity.finish();
	}
}
