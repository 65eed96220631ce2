/*
 * Binding callback that, once ForegroundService is bound, stores its instance in the plugin
 * service and then unbinds at once, using the service's own connection field.
 */
package com.android.tcplugins.FileSystem;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

class PluginServiceConnection implements ServiceConnection {
	final PluginService service;
	final Context context;

	PluginServiceConnection(PluginService service, Context context) {
		this.service = service;
		this.context = context;
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder binder) {
		try {
			// A binder of another type fails this cast; the catch below then leaves
			// foregroundService unchanged and skips the unbind.
			ForegroundService.LocalBinder localBinder = (ForegroundService.LocalBinder)binder;
			service.foregroundService = localBinder.getService();
			context.unbindService(service.connection);
		} catch (Throwable th) { }
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
	}
}
