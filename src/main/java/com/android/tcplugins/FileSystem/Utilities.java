package com.android.tcplugins.FileSystem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Static helpers shared by the plugin: permissions, paths, strings, notifications.
 */
public class Utilities {
    /**
     * Answer of PermissionRequestActivity: 0 while asked, 1 granted, -1 denied.
     */
    public static volatile int permissionResult = 0;

    /**
     * Returns true when the permission that PermissionRequestActivity asks for on this SDK is
     * granted; otherwise asks for it and waits for the answer.
     */
    public static boolean checkAccess(Context context, PluginFunctions functions) {
        // Below API 23 permissions are granted at install, so there is nothing to ask for.
        if (getSdkVersion() < 23)
            return true;
        // From API 33 the check is for notifications instead of storage.
        if (getSdkVersion() >= 33 ? AndroidMFunctions.hasNotificationPermission(context)
                : AndroidMFunctions.hasStoragePermissions(context))
            return true;
        // Reset before posting, so an answer left from an earlier request is not taken as this
        // one's.
        permissionResult = 0;
        // The caller must not be on the main thread, or the loop below would block the very task
        // it waits for.
        PluginService.mainHandler.post(new PermissionRequestTask(context, functions));
        // Polls every 100 ms with no timeout, returning only once the answer is 1 or -1.
        while (permissionResult == 0) {
            try {
                Thread.sleep(100);
            } catch (Throwable e) {
            }
        }
        return permissionResult == 1;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    /**
     * One slash between segments and no trailing slash; "/" stays "/".
     */
    public static String normalizePath(String path) {
        // One replace turns "///" into "//", hence the loop. Example: "a///b/" becomes "a//b/",
        // then "a/b/", and finally "a/b".
        while (path.contains("//"))
            path = path.replace("//", "/");
        if (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /**
     * A newline marks an encoded value; the data follows as Base64.
     */
    public static String encodeString(String s) {
        // Example: "ab" becomes "\nYWI=".
        return "\n" + Base64.encodeToString(stringToBytes(s, "UTF-8"), Base64.NO_WRAP);
    }

    public static String decodeString(String s) {
        // Skips the first character, the marker, so the input must start with it.
        return bytesToString(Base64.decode(s.substring(1), Base64.NO_WRAP), "UTF-8");
    }

    public static byte[] stringToBytes(String s, String enc) {
        return s.getBytes(Charset.forName(enc));
    }

    public static String bytesToString(byte[] bytes, String enc) {
        return bytesToString(bytes, 0, bytes.length, enc);
    }

    public static String bytesToString(byte[] bytes, int off, int len, String enc) {
        return new String(bytes, off, len, Charset.forName(enc));
    }

    /**
     * Reads until len bytes arrived or the stream ended; returns the count.
     */
    public static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        int pos = 0;
        // Streams may return fewer bytes than asked, so it loops; a count below len means the
        // stream ended.
        while (pos < len) {
            int readNow = in.read(buf, off + pos, len - pos);
            if (readNow < 0)
                break;
            pos += readNow;
        }
        return pos;
    }

    /**
     * Encodes one path segment of a Graph URL.
     */
    public static String urlEncode(String name) {
        try {
            // URLEncoder writes spaces as "+", which a path needs as "%20": "a b" becomes "a%20b".
            // A "/" becomes "%2F", so pass one segment, not a path.
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return name;
        }
    }

    public static String getMimeType(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder: "a.b/c" gives null, while "a/c.JPG"
        // looks up "jpg".
        if (dot <= slash)
            return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float density) {
        // Example: 100x50 at density 1.5 gives 150x75.
        int width = Math.round(bitmap.getWidth() * density);
        int height = Math.round(bitmap.getHeight() * density);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The package is installed and signed with the same certificate as this app.
     */
    public static boolean isTrustedPackage(Context context, String packageName) {
        return context.getPackageManager().checkSignatures(context.getPackageName(), packageName)
                == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Content: URIs can stand for local files (document trees and "wt" output streams), which
     * Android supports from 5.0 (API 21) on.
     */
    public static boolean isExtendedModeSupported() {
        return getSdkVersion() >= 21;
    }

    public static Notification createNotification(Context context, String channelId, String title,
            String text, PendingIntent contentIntent, PendingIntent disconnectIntent, int iconId,
            boolean ongoing, NotificationManager notificationManager, Bitmap largeIcon) {
        // A null channel id falls back to "plugin".
        if (channelId == null)
            channelId = "plugin";
        Notification.Builder builder;
        if (getSdkVersion() >= 26) {
            // Channels exist from API 26; creating one again with the same id adds no second
            // channel.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, channelId);
        } else
            builder = new Notification.Builder(context);
        // The Disconnect action is always added, with the notification's own icon.
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(iconId)
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .addAction(iconId, "Disconnect", disconnectIntent);
        if (largeIcon != null)
            builder.setLargeIcon(largeIcon);
        return builder.build();
    }
}
