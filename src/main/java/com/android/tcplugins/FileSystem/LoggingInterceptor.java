/*
 * OkHttp interceptor that, while the connection's debugLog setting is on, logs each request's
 * method, URL and headers before sending it, and the response status and headers afterwards.
 * Headers named authorization, in any letter case, are logged as a masked line.
 */
package com.android.tcplugins.FileSystem;

import java.io.IOException;

class LoggingInterceptor implements okhttp3.Interceptor {
	final WindowsLiveConnection connection;

	@Override
	public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
		okhttp3.Request request = chain.request();
		// debugLog is read separately before and after proceed, so switching it during a request
		// logs only one side.
		if (connection.settings.debugLog) {
			String text = "Sending request:\n"+request.method()+" "+request.url();
			for (int i=0; i<request.headers().size(); i++) {
				if (request.headers().name(i).toLowerCase().equals("authorization")) {
					// keep the bearer token out of the log
					text = StringUtils.concat(text, "\nAuthorization: Bearer *****");
				} else {
					text += "\n"+request.headers().name(i)+": "+request.headers().value(i);
				}
			}
			connection.logInfo(text);
		}
		// The response is returned unchanged and its body is not read here, so logging leaves it
		// for the caller.
		okhttp3.Response response = chain.proceed(request);
		if (connection.settings.debugLog) {
			String text = "Response:\n" + response.code() + " " + response.message();
			for (int i=0; i<response.headers().size(); i++) {
				if (response.headers().name(i).toLowerCase().equals("authorization")) {
					text = StringUtils.concat(text, "\nAuthorization: Bearer *****");
				} else {
					text += "\n"+response.headers().name(i)+": "+response.headers().value(i);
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
