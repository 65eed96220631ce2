/*
 * Cancel button of the login dialog: dismisses it, drops the dialog and auth handler references,
 * marks the service restarting, and finishes the activity.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class LoginCancelClickListener implements View.OnClickListener {
	final AuthWebViewClient client;

	LoginCancelClickListener(final AuthWebViewClient client) {
		this.client = client;
	}

	@Override
	public void onClick(View view) {
		client.activity.loginDialog.dismiss();
		client.activity.loginDialog = null;
		client.activity.authHandler = null;
		client.activity.service.restarting = true;
		client.activity.finish();
	}
}
