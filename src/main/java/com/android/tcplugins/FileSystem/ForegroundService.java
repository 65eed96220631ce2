/*
 * Runs as an IntentService that moves itself into the foreground with an ongoing notification
 * while the plugin works. onHandleIntent shows the notification from the intent's extras, then
 * polls the static PluginService.foregroundActive once a second on the worker thread. That keeps
 * the service running until the flag is cleared. showForegroundNotification calls startForeground
 * on the first non-zero percent and afterwards only re-posts notification 1, while a zero percent
 * leaves the foreground and cancels it. updateNotification refreshes only when already in the
 * foreground, and onDestroy and onTimeout tear all this down.
 */
package com.android.tcplugins.FileSystem;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.ghisler.tcplugins.WindowsLive.R;

/**
 * Foreground service that keeps running while PluginService.foregroundActive
 * is set and shows an ongoing notification meanwhile.
 */
public class ForegroundService extends IntentService {

	final static public String EXTRA_TEXT = "EXTRA";
	final static public String EXTRA_VALUE = "VALUE";
	private static final Class[] BOOLEAN_ARG_TYPES = new Class[] {boolean.class};
	private static final Class[] NOTIFY_ARG_TYPES = new Class[] {int.class, Notification.class};
	private static final Class[] FLAG_ARG_TYPES = new Class[] {boolean.class};
	private int foregroundLevel = -1;
	private int notifyLevel = -1;
	/**
	 * True between startForeground and stopForegroundCompat; chooses between starting the
	 * foreground and just re-posting the notification.
	 */
	private boolean foregroundActive = false;
	// Time at which the service last went into the foreground
	public static long lastStartTime;

	private NotificationManager notificationManager = null;
	
	/**
	 * Binding hands out a LocalBinder, whose getService returns this instance to callers in the
	 * same process.
	 */
	private final IBinder binder = new LocalBinder();
	public class LocalBinder extends Binder {
		ForegroundService getService() {
			return ForegroundService.this;
		}
	}
	public ForegroundService() {
		super("TCPluginForegroundService");
	}
		
	private void handleStartIntent(Intent intent) {
		if (intent != null) {
			final Bundle b = intent.getExtras();
			if (b != null) {
				// getInt returns 0 when VALUE is missing, which takes the hide path; an intent
				// without extras does nothing.
				showForegroundNotification(b.getInt(EXTRA_VALUE), b.getString(EXTRA_TEXT));
			}
		}
	}

	@SuppressLint("NotificationPermission")
	void showForegroundNotification(int percent, String status) {
		try {
			if (notificationManager == null)
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// percent is only tested against zero and is not otherwise used.
			if (percent != 0) {
				String appName = getString(R.string.userName);
				Intent intent = new Intent();
				// Tapping the notification opens Total Commander's launcher activity with the
				// plugin extras below.
				intent.setClassName("com.ghisler.android.TotalCommander",
						"com.ghisler.android.TotalCommander.TotalCommander");
				intent.setAction(Intent.ACTION_MAIN);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
		        intent.addCategory("android.intent.category.LAUNCHER");
		        intent.putExtra("ghisler_fileName", "///WindowsLive");
		        intent.putExtra("plugin", true);

		        int pendingFlags = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// FLAG_IMMUTABLE exists from API 23 and is required for PendingIntents from
					// API 31.
					pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
				} 
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 
						PendingIntent.FLAG_UPDATE_CURRENT | pendingFlags);
				Notification not;
				Intent disconnectIntent = new Intent();
				// The second action opens LoadingActivity with disconnectAll set. It shares
				// request code 0 with the content intent, but the different components keep the
				// two PendingIntents apart.
				disconnectIntent.setClass(ForegroundService.this, LoadingActivity.class);
				disconnectIntent.setAction(Intent.ACTION_MAIN);
				disconnectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				disconnectIntent.putExtra("disconnectAll", true);								
				pendingFlags = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
				} 
				PendingIntent disconnect = PendingIntent.getActivity(
						ForegroundService.this, 0, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT | pendingFlags);
					not = Utilities.createNotification(ForegroundService.this,
							null,
							appName,
							status,
							contentIntent, disconnect, 
							R.drawable.icon, true, notificationManager, null);
				// Overwrites the flags so that the notification cannot be swiped away and shows as
				// ongoing.
				not.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
				
				if (!foregroundActive) {
					lastStartTime = System.currentTimeMillis();
					// From API 33 the dataSync foreground type is passed explicitly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                            startForeground(1, not, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
					} else
					startForeground(1, not);
				} else {
					// Already in the foreground: posting with the same id 1 replaces the existing
					// notification.
					notificationManager.notify(1, not);
				}
				foregroundActive = true;
			} else if (foregroundActive) {
				// Percent 0 while in the foreground stops it and cancels notification 1; with no
				// foreground active it does nothing.
				foregroundLevel = 0;
				stopForegroundCompat();
				try {
					notificationManager.cancel(1);
				} catch (Throwable t) {}
				foregroundActive = false;
			}
		} catch (Throwable t) {
			// Errors, such as a refused startForeground, are printed and not rethrown.
			t.printStackTrace();
		}
	}

	/** Update notification without making sure it's a foreground service. If it isn't a foreground service,
	 *  we won't try to make it.
	 */
	@SuppressLint("NotificationPermission")
	void updateNotification(int percent, String status) {
		try {
			if (notificationManager == null)
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (percent != 0) {
				String appName = getString(R.string.userName);
				Intent intent = new Intent();
				intent.setClassName("com.ghisler.android.TotalCommander",
						"com.ghisler.android.TotalCommander.TotalCommander");
				intent.setAction(Intent.ACTION_MAIN);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
		        intent.addCategory("android.intent.category.LAUNCHER");
		        intent.putExtra("ghisler_fileName", "///WindowsLive");
		        intent.putExtra("plugin", true);

		        int pendingFlags = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
				} 
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | pendingFlags);
				Notification not;
				Intent disconnectIntent = new Intent();
				disconnectIntent.setClass(ForegroundService.this, LoadingActivity.class);
				disconnectIntent.setAction(Intent.ACTION_MAIN);
				disconnectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				disconnectIntent.putExtra("disconnectAll", true);								
				pendingFlags = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
				} 
				PendingIntent disconnect = PendingIntent.getActivity(
						ForegroundService.this, 0, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT | pendingFlags);
					not = Utilities.createNotification(ForegroundService.this,
							null,
							appName,
							status,
							contentIntent, disconnect, 
							R.drawable.icon, true, notificationManager, null);
				not.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
				
				// Unlike in showForegroundNotification, a non-zero percent never starts the
				// foreground here.
				if (foregroundActive) {
					notificationManager.notify(1, not);
				}
			} else if (foregroundActive) {
				foregroundLevel = 0;
				stopForegroundCompat();
				try {
					notificationManager.cancel(1);
				} catch (Throwable t) {}
				foregroundActive = false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	    
	void stopForegroundCompat() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// Both variants remove the notification along with the foreground state.
				stopForeground(Service.STOP_FOREGROUND_REMOVE);
			} else 
				stopForeground(true);
		} catch (Throwable t) {}
	}
	
	public ForegroundService(String name) {
		super(name);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onDestroy() {
        // Percent 0 runs the stop path if the service is still in the foreground.
        updateNotification(0, ""); // Make sure to cancel notification.
		// Clearing the static flag ends any polling loop still running.
		PluginService.foregroundActive = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Show the notification, then keep the service alive while the plugin needs it
		handleStartIntent(intent);
		// IntentService stops itself after onHandleIntent returns, so this loop is what keeps the
		// service alive.
		while (PluginService.foregroundActive) {
			try {
				Thread.sleep(1000);
			} catch (Throwable t) {
			}
		}
	}

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        PluginService plugin = PluginService.getInstance();
        if (plugin.functions != null && plugin.activeItems != null) {
            for (int i = plugin.activeItems.size() - 1; i >= 0; i--) {
                try {
                    plugin.functions.getPath((String) plugin.activeItems.get(i));
                } catch (Throwable ignored) {

                }
            }
        }
        stopSelf();
    }
}
