/*
 * Runs on the main handler one second after a sign-in page finishes loading. It injects JavaScript
 * that writes the email into every text and email input of every form, fires a change event on
 * each, and focuses both those fields and the password fields.
 */
package com.android.tcplugins.FileSystem;

import android.webkit.WebView;

class FillFormRunnable implements Runnable {
	final AuthWebViewClient client;
	final WebView webView;
	final String email;

	FillFormRunnable(final AuthWebViewClient client, final WebView webView, final String email) {
		this.client = client;
		this.webView = webView;
		this.email = email;
    }

	@Override
	public void run() {
		// escape the address so that it stays inside the JavaScript string literal
		String escaped = email.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
		// Fields are visited in document order, so focus ends on the last matching field: for an
		// email field followed by a password field, focus ends on the password field. Backslashes
		// are escaped first so that the backslashes added later are not doubled.
		webView.loadUrl("javascript:"+
						"for (formnr=0;formnr<document.forms.length;formnr++) {"+
						" for (i=0;i<document.forms[formnr].elements.length;i++) {"+
						"  var el=document.forms[formnr].elements[i];"+
						"  var tp=el.type;"+
						"  if (tp=='text' || tp=='email') {"+
						"   el.value = \""+escaped+"\";"+
						"   var evt = document.createEvent(\"HTMLEvents\");"+
						"   evt.initEvent(\"change\", false, true);"+
						"   el.dispatchEvent(evt);"+
						"   el.focus();"+
						" "+
						"   j=-1;"+
						"  }"+
						"  if (tp=='password') {"+
						"   el.focus();"+
						"   }"+
						" }"+
						"}");
	}
}
