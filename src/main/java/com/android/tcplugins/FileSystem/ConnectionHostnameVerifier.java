/*
 * Hostname verifier whose verify result is always exactly the answer of HttpsURLConnection's
 * default hostname verifier for the same host and session.
 */
package com.android.tcplugins.FileSystem;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class ConnectionHostnameVerifier implements HostnameVerifier {
	final WindowsLiveConnection connection;

	ConnectionHostnameVerifier(final WindowsLiveConnection connection) {
		this.connection = connection;
	}

	@Override
	public boolean verify(String host, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
	}
}
