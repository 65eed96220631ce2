/*
 * Keeps process-wide plugin state and hands out the binder that clients call. onBind returns one
 * lazily created PluginFunctions object, but only when the intent action ends in the same simple
 * name as IPluginFunctions. The static instance field lets other classes reach the running
 * service. The item names in activeItems drive a separate foreground service: the first item
 * starts and binds it, later changes update its notification text, and an empty list stops it.
 * Theme and locale choices stored here are applied to activities by applyTheme and reapplied when
 * the configuration changes.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ghisler.tcplugins.WindowsLive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PluginService extends Service
{
    public static boolean debugEnabled;

    /**
     * Assigned in onCreate, onBind and onStartCommand; it stays null until the service has
     * started.
     */
    static PluginService instance;
    public static PluginService getInstance()
    {
        return instance;
    }

    NotificationManager notificationManager;
    public boolean restarting;

    // Application id supplied to the Live SDK.
    public static final String clientId = "YOUR_LIVE_CLIENT_ID";

    public static final String[] scopes = new String[]{"wl.signin", "wl.offline_access", "wl.skydrive_update"};


    PluginFunctions functions = null;
    int themeIndex = 0;     // 0 = black theme, 1 = light theme
    public Locale locale = null;
    public Locale systemLocale = null;
    public String languageTag = "";
    public ConnectSettings connectSettings = null;
    /**
     * Created on the main looper in onCreate; postOnMainThread needs onCreate to have run first.
     */
    public static Handler mainHandler;
    public String accessToken = null;

    // set while the foreground notification service has been started
    public static boolean foregroundActive = false;
    boolean foregroundStarted = false;
    ServiceConnection connection = null;
    ForegroundService foregroundService = null;
    /**
     * Names of items in progress, in insertion order; duplicates are allowed, and each removal
     * drops only the first match.
     */
    List activeItems = new ArrayList();

    /**
     * A non-zero count adds itemName. A zero count removes it and sets count to 1 if other names
     * remain, so the notification stays while anything is active.
     */
    void setForegroundItem(Context context, int count, String itemName)
    {
        String extra = "";
        // Below Lollipop, the call returns here and leaves both the list and the notification
        // untouched.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) return;
        if (itemName != null && itemName.length() > 0)
        {
            if (count != 0) activeItems.add(itemName);
            else
            {
                if (activeItems.contains(itemName)) activeItems.remove(itemName);
                count = activeItems.size() > 0 ? 1 : 0;
            }
            // Joins the names with ", "; for example, items "a" and "b" give "a, b".
            if (count != 0) for (int i = 0; i < activeItems.size(); i++) extra = (i > 0 ? StringUtils.concat(extra, ", ") : extra) + (String) activeItems.get(i);
        }
        if (count != 0)
        {
            // Only the first active item starts the foreground service; later calls just refresh
            // its notification.
            if (!foregroundActive)
            {
                foregroundActive = true;
                foregroundStarted = true;
                if (context == null) context = this;
                Intent intent = new Intent(context, ForegroundService.class);
                intent.putExtra(ForegroundService.EXTRA_VALUE, count);
                intent.putExtra(ForegroundService.EXTRA_TEXT, extra);
                try
                {
                    context.startService(intent);
                    connection = new PluginServiceConnection(this, context);
                    // Starting and then binding keeps the service alive; the connection object
                    // receives the bound service.
                    context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
                } catch (Throwable e)
                {
                    // On failure the flag is reset, so the next item tries to start the service
                    // again.
                    foregroundActive = false;
                }
            } else
            {
                if (connection != null) try
                {
                    foregroundService.showForegroundNotification(count, extra);
                } catch (Throwable e)
                {}
            }
        } else
        {
            // Reached when no items remain: the list is emptied, the notification is cleared, and
            // state is reset so the next item starts the service anew.
            activeItems.clear();
            foregroundStarted = false;
            try
            {
                if (foregroundService != null) foregroundService.updateNotification(0, "");
                else ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
            } catch (Throwable e)
            {}
            foregroundActive = false;
            foregroundService = null;
        }
    }
    /**
     * Unlike setForegroundItem, this never starts the service; it only updates or stops it. An
     * empty or null name leaves count at 0, which clears every item and stops the notification.
     */
    void removeForegroundItem(String itemName)
    {
        int count = 0;
        String extra = "";
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) return;
        if (itemName != null && itemName.length() > 0)
        {
            if (activeItems.contains(itemName)) activeItems.remove(itemName);
            count = activeItems.size() > 0 ? 1 : 0;
            if (count != 0) for (int i = 0; i < activeItems.size(); i++) extra = (i > 0 ? StringUtils.concat(extra, ", ") : extra) + (String) activeItems.get(i);
        }
        if (count != 0)
        {
            if (connection != null) try
            {
                foregroundService.updateNotification(count, extra);
            } catch (Throwable e)
            {}
        } else
        {
            activeItems.clear();
            foregroundStarted = false;
            try
            {
                if (foregroundService != null) foregroundService.updateNotification(0, "");
                else ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
            } catch (Throwable e)
            {}
            foregroundActive = false;
            foregroundService = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        instance = this;
        String interfaceName = IPluginFunctions.class.getName();
        String action = intent.getAction();
        int dotPos1 = interfaceName.lastIndexOf('.');
        int dotPos2 = action.lastIndexOf('.');
        // Compares only the part from the last dot; for example, an action ending in
        // ".IPluginFunctions" matches. Names without a dot past their first character are refused
        // with null.
        if ((dotPos1 > 0) && (dotPos2 > 0) && interfaceName.substring(dotPos1).equals(action.substring(dotPos2)))
        {   // interface names match -->
            // Created once and reused, so every bound client shares the same functions object.
            if (functions == null) functions = new PluginFunctions(this);
            return functions;
        } else
        {
            return null;
        }
    }

    /**
     * setTheme only affects views inflated afterwards. A themeIndex other than 0 or 1 leaves the
     * activity theme as it is, and any exception is swallowed, so failures keep the defaults.
     */
    public void applyTheme(Activity act)
    {
        try
        {
            switch (themeIndex)
            {
                case 0:
                    act.setTheme(R.style.MainThemeBlack);
                    break;
                case 1:
                    act.setTheme(R.style.MainThemeLight);
                    break;
            }
            if (locale != null)
            {
                Configuration config = getBaseContext().getResources().getConfiguration();
                Configuration conf = new Configuration(config);
                conf.locale = PluginService.this.locale;
                act.getResources().updateConfiguration(conf, act.getResources().getDisplayMetrics());
            }
        } catch (Throwable e)
        {}
    }
    public void onCreate()
    {
        instance = this;
        systemLocale = Locale.getDefault();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mainHandler = new Handler(getMainLooper());
    }
    /**
     * Passing an empty name clears all items and cancels the foreground notification.
     */
    public void onDestroy()
    {
        notificationManager.cancel(R.string.remote_service_started);
        removeForegroundItem("");
    }
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        instance = this;
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Records the system locale before the stored override is reapplied, so a system change
        // does not replace the chosen locale.
        systemLocale = Locale.getDefault();
        if (locale != null && newConfig != null)
        {
            Locale.setDefault(locale);
            Configuration conf = new Configuration(newConfig);
            conf.locale = locale;
            getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
        }
    }
    public void postOnMainThread(String msg)
    {
        mainHandler.post(new ShowToastRunnable(this, msg));
    }
}
