package com.android.tcplugins.FileSystem;

import java.io.IOException;

/**
 * An OkHttp interceptor that logs each request and its response, with their headers, when logging
 * is enabled in the connection settings.
 */
class LoggingInterceptor implements okhttp3.w0 {
	final WindowsLiveConnection connection;

	@Override
	public okhttp3.p1 a(okhttp3.v0 chain) throws IOException {
		okhttp3.j1 request = chain.a();
		System.nanoTime();
		if (connection.settings.loggingEnabled) {
			String text = "Sending request:\n"+request.g()+" "+request.k();
			for (int i=0; i<request.e().l(); i++) {
				// The header name is compared in lower case because HTTP header names are
				// case-insensitive.
				if (request.e().g(i).toLowerCase().equals("authorization")) {
					// keep the bearer token out of the log
					text = StringUtils.concat(text, "\nAuthorization: Bearer *****");
				} else {
					text += "\n"+request.e().g(i)+": "+request.e().n(i);
				}
			}
			connection.logInfo(text);
		}
		// The request is always forwarded, and the response returned, whether or not logging is
		// on.
		okhttp3.p1 response = chain.j(request);
		try {
			switch (response.G0()) {
			default:
				break;
			}
		} catch (Throwable th) {}
		System.nanoTime();
		if (connection.settings.loggingEnabled) {
			// Response headers go through the same Authorization masking as the request headers.
			String text = "Response:\n" + response.I() + " " + response.B0();
			for (int i=0; i<response.y0().l(); i++) {
				if (response.y0().g(i).toLowerCase().equals("authorization")) {
					text = StringUtils.concat(text, "\nAuthorization: Bearer *****");
				} else {
					text += "\n"+response.y0().g(i)+": "+response.y0().n(i);
				}
			}
			connection.logInfo(text);
		}
		return response;
	}

	LoggingInterceptor(final WindowsLiveConnection connection) {
		super();
		this.connection = connection;
	}
}
