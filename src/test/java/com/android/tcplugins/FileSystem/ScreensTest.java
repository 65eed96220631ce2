/*
 * Starts the plug-in's activities and services under Robolectric from the intents the plug-in
 * itself sends, then drives their views, dialogs and menus as a user would and checks the
 * settings, intents and flags they leave behind. setUp binds the plug-in through HostExample and
 * keeps PluginService's instance, whose connection settings, theme, flags and functions the tests
 * read and set. nextStarted lets queued main-looper work run before taking the next started
 * activity, and statusBar feeds a 48 px top inset to check edge-to-edge layouts.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.ghisler.tcplugins.WindowsLive.R;

import host.HostExample;

import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The plug-in's own screens, started from the intents that the plug-in starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    Application app;
    PluginService service;

    @Before
    public void setUp() throws Exception {
        HostExample.bind();
        app = RuntimeEnvironment.getApplication();
        service = PluginService.getInstance();
    }

    Intent nextStarted() {
        // Idling 100 ms of looper time first lets posted work that starts an activity run; the
        // result is null if nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void connectScreenStaysOpenWithoutUserName() {
        Intent intent = new Intent(app, ConnectActivity.class).setData(Uri.fromParts("server", "c", ""));
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class, intent).setup().get();
        // With an empty user name saving fails and the screen stays open.
        assertFalse(activity.saveConnection(false));
        assertFalse(activity.isFinishing());
        ((EditText) activity.findViewById(R.id.userName)).setText("u@example.com");
        // The click turns the debug-log option on, and the OK click saves it.
        activity.findViewById(R.id.debugLog).performClick();
        activity.findViewById(R.id.OK).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(new ConnectSettings(service, "c").debugLog);
        // settings that can't be loaded give a new connection
        MultiServer.setConnectionSetting(service, "b", "refreshtoken", "\nA"); // a token cut short
        // The screen still opens for "b" and saves a new connection with the entered name.
        activity = Robolectric.buildActivity(ConnectActivity.class, new Intent(app, ConnectActivity.class).setData(Uri.fromParts("server", "b", ""))).setup().get();
        ((EditText) activity.findViewById(R.id.userName)).setText("b@example.com");
        activity.findViewById(R.id.OK).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("b@example.com", new ConnectSettings(service, "b").username);
    }

    /** Hands the screen a status bar of 48 px, as an API 35 device draws edge to edge. */
    static void statusBar(Activity activity) {
        // Dispatching on the decor view lets the screen apply the inset as it would in a real
        // window.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 0)).build());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void signInScreenFillsTheEmailAsksHttpAuthAndHasItsMenu() {
        // The sign-in screen takes its user name from the service's current connection settings.
        service.connectSettings = new ConnectSettings(service, "c");
        service.connectSettings.username = "me@example.com";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://login.microsoftonline.com/common/oauth2/v2.0/authorize"));
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent.putExtra("connection", "c")).setup().get();
        statusBar(activity);
        // The 48 px inset plus 12 px of the layout's own top padding at xhdpi.
        assertEquals(48 + 12, activity.layout.getPaddingTop());
        WebView webView = (WebView) activity.layout.getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // After the page finishes, a script that fills the e-mail field is loaded; idling 1000 ms
        // lets that delayed load run.
        client.onPageFinished(webView, "https://login.microsoftonline.com/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("el.value = \"me@example.com\""));

        String[] given = new String[2];
        // The handler records what the screen passes on, so the test sees the credentials typed
        // into the login dialog.
        client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            public void proceed(String user, String password) {
                given[0] = user;
                given[1] = password;
            }
        }, "proxy", "realm");
        ((EditText) activity.loginDialog.findViewById(R.id.userName)).setText("proxyuser");
        ((EditText) activity.loginDialog.findViewById(R.id.password)).setText("pw");
        activity.loginDialog.findViewById(R.id.OK).performClick();
        assertArrayEquals(new String[] { "proxyuser", "pw" }, given);
        assertEquals("proxyuser", new ConnectSettings(service, "c").secondaryUsername);

        activity.openOptionsMenu();
        // Two menu entries.
        assertEquals(2, shadowOf(activity).getOptionsMenu().size());
        // Reset first, so the check below proves that exit sets it.
        service.restarting = false;
        assertTrue(shadowOf(activity).clickMenuItem(R.id.exit));
        assertTrue(activity.isFinishing() && service.restarting);
    }

    /** Asks for the permission on a binder thread and answers as the user on the screen. */
    boolean askPermission(int[] answer) throws Exception {
        // Denied first, so checkAccess has to ask through the request screen.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // checkAccess runs on its own thread because it waits for the answer, which comes from the
        // screen driven on this thread.
        FutureTask<Boolean> task = new FutureTask<>(() -> Utilities.checkAccess(service, service.functions));
        new Thread(task).start();
        Intent intent;
        // Polls until the request intent appears, skipping other started activities.
        while ((intent = nextStarted()) == null || !"vendor.RequestPermission".equals(intent.getAction()))
            Thread.sleep(10);
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();
        // With no answer a second instance is paused and stopped instead, which must come back as
        // a refusal.
        if (answer != null)
            activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.POST_NOTIFICATIONS }, answer);
        else
            Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().pause().stop();
        // Blocks until checkAccess returns its result.
        return task.get();
    }

    @Test
    public void permissionRequestReportsTheAnswer() throws Exception {
        assertTrue(askPermission(new int[] { PackageManager.PERMISSION_GRANTED }));
        assertFalse(askPermission(new int[] { PackageManager.PERMISSION_DENIED }));
        assertFalse(askPermission(null));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission already granted, checkAccess returns true on the test thread without
        // waiting for a screen.
        assertTrue(Utilities.checkAccess(service, service.functions));
    }

    @Test
    public void foregroundNotificationAndItsDisconnectAction() throws Exception {
        // The Default callbacks do nothing, so the service can report without a host.
        service.functions.setCallbacks(new IRemoteProgressCallback.Default(), new IRemoteDialogCallback.Default());
        // setForegroundItem asks for ForegroundService, which the test then creates itself from
        // the captured intent.
        service.setForegroundItem(app, 1, "c");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class, start).create();
        ForegroundService foreground = controller.get();
        foreground.showForegroundNotification(1, "c");
        Notification notification = shadowOf(foreground).getLastForegroundNotification();
        assertEquals("c", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Disconnect", notification.actions[0].title);

        // The action's pending intent opens LoadingActivity, which disconnects off the test
        // thread, hence polling up to 100 × 20 ms = 2 s.
        Intent disconnect = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(LoadingActivity.class, disconnect).setup();
        for (int i = 0; i < 100 && PluginService.foregroundActive; i++)
            Thread.sleep(20);
        assertFalse(PluginService.foregroundActive);
        assertTrue(service.activeItems.isEmpty());
        // its worker thread ends with it
        Thread worker = ((Looper) ReflectionHelpers.getField(foreground, "mServiceLooper")).getThread();
        controller.destroy();
        worker.join(1000);
        assertFalse(worker.isAlive());
    }

    AlertDialog click(MainPreferenceActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        // Acts as a tap on the preference, then returns the dialog that opened.
        activity.onPreferenceTreeClick(screen, activity.findPreference(key));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void settingsScreenDialogsAndLinks() {
        // in both themes the first entry starts below the title bar
        for (int theme = 1; theme >= 0; theme--) {
            // Theme 1 first, then 0.
            service.themeIndex = theme;
            MainPreferenceActivity screen = Robolectric.buildActivity(MainPreferenceActivity.class).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            View title = screen.findViewById(android.R.id.title);
            int[] titleAt = new int[2], firstAt = new int[2];
            title.getLocationInWindow(titleAt);
            ((ListView) screen.findViewById(android.R.id.list)).getChildAt(0).getLocationInWindow(firstAt);
            // The first row's top must not lie above the title's bottom edge.
            assertTrue(firstAt[1] >= titleAt[1] + title.getHeight());
        }
        MainPreferenceActivity edgeToEdge = Robolectric.buildActivity(MainPreferenceActivity.class).setup().visible().get();
        statusBar(edgeToEdge);
        // The 48 px inset plus 10 px of the list's own padding.
        assertEquals(48 + 10, edgeToEdge.findViewById(android.R.id.list).getPaddingTop());
        MainPreferenceActivity activity = Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
        assertTrue(shadowOf(click(activity, "version_info")).getMessage().toString().contains("OneDrive plugin"));

        AlertDialog privacy = click(activity, "privacy");
        assertTrue(shadowOf(privacy).getMessage().toString().contains("graph.microsoft.com"));
        // The positive button opens the privacy statement in a browser.
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(nextStarted().getDataString().startsWith("https://www.microsoft.com/privacystatement"));

        AlertDialog licenses = click(activity, "licenses");
        assertTrue(shadowOf(licenses).getMessage().toString().contains("OkHttp"));
        // The positive button opens the licenses' source page.
        licenses.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(nextStarted().getDataString().startsWith("https://github.com/"));
    }

    @Test
    public void aboutScreenButtons() {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Button03 opens the privacy page and leaves the screen open; Button01 opens the store
        // entry and finishes it.
        activity.findViewById(R.id.Button03).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("privacy"));
        activity.findViewById(R.id.Button01).performClick();
        assertEquals("market://details?id=com.ghisler.android.TotalCommander", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Button02 only finishes the screen.
        activity.findViewById(R.id.Button02).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configButtonStartsTheRemoteService() {
        Activity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // Button01 starts the remote service by its action.
        activity.findViewById(R.id.Button01).performClick();
        assertEquals("com.android.tcplugins.TcSamplePlugin.REMOTE_SERVICE", shadowOf(app).getNextStartedService().getAction());
    }
}
