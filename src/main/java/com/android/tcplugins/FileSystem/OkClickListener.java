/*
 * OK button of the HTTP login dialog; it calls the activity's submitCredentials.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class OkClickListener implements View.OnClickListener {
	final AuthWebViewClient client;

	OkClickListener(final AuthWebViewClient client) {
		this.client = client;
	}

	@Override
	public void onClick(View view) {
		client.activity.submitCredentials();
	}
}
