package com.android.tcplugins.FileSystem;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ghisler.tcplugins.WindowsLive.R;

class AuthWebViewClient extends WebViewClient {
	final HelpActivity activity;

	AuthWebViewClient(final HelpActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Only pages whose URL starts with http or https set the title, so local and javascript:
		// loads leave it unchanged.
		if (url.toLowerCase().startsWith("http")) {
			activity.setTitle(view.getTitle());
		}
		if (activity.service.connectSettings != null) { // try to fill out the form with the user's email address
			String email = null;
			// username is preferred over secondaryUsername, and a value is used only if it
			// contains @; if neither does, no form fill is scheduled.
			if (activity.service.connectSettings.username!=null && activity.service.connectSettings.username.contains("@")) {
				email = activity.service.connectSettings.username;
			} else if (activity.service.connectSettings.secondaryUsername!=null && activity.service.connectSettings.secondaryUsername.contains("@")) {
				email = activity.service.connectSettings.secondaryUsername;
			}
			if (email!=null && email.length()>0) {
				PluginService.mainHandler.postDelayed(new FillFormRunnable(this, view, email), 1000);
			}
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true keeps the WebView from loading the redirect; for example, a redirect
		// whose query is code=abc stores abc, and a redirect with no code stores null.
		if (url.startsWith("http://localhost")) { // ok!, authentication approved
			Uri uri = Uri.parse(url);
			activity.service.accessToken = uri.getQueryParameter("code");
			// The app is relaunched only when restarting was already set before this redirect; it
			// is set just below in every case.
			if (activity.service.restarting && activity.connectionName!=null) {
				try {
					// bring Total Commander back, then open the new connection
					Intent intent = new Intent();
					intent.setClassName("com.ghisler.android.TotalCommander", "com.ghisler.android.TotalCommander.TotalCommander");
					intent.setAction("android.intent.action.VIEW");
					activity.startActivity(intent);
					new Thread(new LaunchTotalCommanderTask(this)).start();
				} catch (Throwable th) { }
			}
			activity.service.restarting = true;
			activity.finish();
			return true;
		} else if (url.equals("")) {
			return true;
		}
		return false;
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view,
		final HttpAuthHandler handler,	String host, String realm) {		
		activity.authHandler = handler;
		activity.loginDialog = new Dialog(activity);
		activity.loginDialog.setTitle(host);
		activity.loginDialog.setContentView(R.layout.authenticate);
		((TextView) activity.loginDialog.findViewById(R.id.TextView01)).setText(realm);
		EditText et = activity.loginDialog.findViewById(R.id.userName);
		et.setEms(20);
		et.setText(HelpActivity.userName);
		EditText etPass = activity.loginDialog.findViewById(R.id.password);
		etPass.setEms(20);
		etPass.setOnEditorActionListener(new EditorActionListener(this));
		Button okButton = activity.loginDialog.findViewById(R.id.OK);
		okButton.setOnClickListener(new OkClickListener(this));
		Button cancelButton = activity.loginDialog.findViewById(R.id.Cancel);
		cancelButton.setOnClickListener(new LoginCancelClickListener(this));
		activity.loginDialog.setOnCancelListener(new DialogCancelListener(this));
		activity.loginDialog.show();
	}
}
