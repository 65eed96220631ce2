/*
 * Lets the password field's IME send action submit the credentials, just as the OK button does;
 * only IME_ACTION_SEND returns true, so other actions keep their default handling.
 */
package com.android.tcplugins.FileSystem;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class EditorActionListener implements TextView.OnEditorActionListener {
	final AuthWebViewClient client;

	EditorActionListener(final AuthWebViewClient client) {
		this.client = client;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean action = false;
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			client.activity.submitCredentials();
			action = true;
		}
		return action;
	}
}
