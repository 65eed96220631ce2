/*
 * Checks and requests runtime permissions through Context and Activity methods that exist only
 * from API 23, so callers must check the SDK level first. The notification permission also needs
 * API 33.
 */
package com.android.tcplugins.FileSystem;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * This class holds functions requiring Android M or later, such as request
 * storage permission or write settings permission
 */

@TargetApi(Build.VERSION_CODES.M)
public class AndroidMFunctions {
	private static String writeStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static String readStoragePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
	
	public static boolean hasStoragePermissions(Context c) {
		// Both storage permissions must be granted; if either one is denied the result is false.
		return (c.checkSelfPermission(writeStoragePermission) == 
				PackageManager.PERMISSION_GRANTED
				&& c.checkSelfPermission(readStoragePermission) == 
				PackageManager.PERMISSION_GRANTED);
	}	

	private static String notificationPermission = Manifest.permission.POST_NOTIFICATIONS;
	
	public static boolean hasNotificationPermission(Context c) {
            return (c.checkSelfPermission(notificationPermission) == 
                            PackageManager.PERMISSION_GRANTED);
        }

	public static void requestStoragePermissions(Activity activity) {
		// Both request methods use request code 1, so the result callback cannot tell them apart
		// by code.
		activity.requestPermissions(new String[] {readStoragePermission, writeStoragePermission}, 1);
	}

	public static boolean canWriteSettings(Context c) {
		// Reports the special write-settings access, which is not granted like a runtime
		// permission.
		return Settings.System.canWrite(c);
	}

	public static void requestNotificationPermission(Activity activity) {
		activity.requestPermissions(new String[] {notificationPermission}, 1);
	}
}
