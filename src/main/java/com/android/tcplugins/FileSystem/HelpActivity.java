/*
 * Hosts a full-screen WebView that loads the URI passed as the intent's data and handles HTTP
 * authentication through a login dialog. onCreate needs the PluginService instance. It applies the
 * service's theme, builds the layout, picks a user name from the connection settings and clears
 * cookies when the saved "lastemail" differs from the connection's username, then loads the page.
 * submitCredentials answers a pending HttpAuthHandler with the dialog's fields. Failure, exit and
 * pause paths set the service's restarting flag.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ghisler.tcplugins.WindowsLive.R;

public class HelpActivity extends Activity {

    private WebView webView;
    LinearLayout layout;
    PluginService service;
    private CookieManager cookieManager;
    private boolean acceptCookies = true;
    private String baseUrl = null;
    String connectionName = null;

    /**
     * A pending authentication request; both must be non-null when submitCredentials runs, and it
     * resets them to null.
     */
    Dialog loginDialog = null;
    HttpAuthHandler authHandler = null;
    /**
     * Static, so the name outlives any one instance; onCreate seeds it and submitCredentials
     * overwrites it.
     */
    public static String userName = "";

    // Throws a NullPointerException if the activity is null
    static void checkNotNull(HelpActivity activity) {
        activity.getClass();
    }

    final void submitCredentials() {
        String userNameStr = ((EditText) loginDialog.findViewById(R.id.userName)).getText().toString();
        userName = userNameStr;
        // Remember the last user name typed in the dialog as a 'secondary' user name
        if( service.connectSettings != null ) {
            service.connectSettings.secondaryUsername = userNameStr;
            service.connectSettings.save();
        }
        String passwordStr = ((EditText) loginDialog.findViewById(R.id.password)).getText().toString();
        // The dialog closes before the handler proceeds, and both references are cleared last, so
        // the next request must supply a new dialog and handler.
        loginDialog.dismiss();
        authHandler.proceed(userNameStr, passwordStr);
        loginDialog = null;
        authHandler = null;
    }

    private void onAuthCancelled() {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow(); // Call parent implementation

        // Check that we're on Android 15 (API level 35)(VANILLA_ICE_CREAM) or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            View rootView = decorView.getRootView();

            // Apply window insets to the root view
            rootView.setOnApplyWindowInsetsListener(new WindowInsetsPaddingListener(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        service = PluginService.getInstance();
        // Without the service the activity still calls super.onCreate, as the framework requires,
        // and closes at once.
        if( service == null ) {
        super.onCreate(savedInstanceState);
        finish();
        return;
    }
        // The theme is set before super.onCreate and setContentView, while it can still affect the
        // window.
        service.applyTheme(this);
    super.onCreate(savedInstanceState);

        // Building the WebView can fail, for example out of memory; either way the activity flags
        // the service and closes instead of crashing.
        try{
            webView = new WebView(this);
            WebSettings settings=webView.getSettings();
            settings.setJavaScriptEnabled(true);

            webView.setWebChromeClient(new WebChromeClient());
            layout=new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ViewGroup.LayoutParams webViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(webViewParams);
            layout.setLayoutParams(layoutParams);
            layout.addView(webView);
            setContentView(layout);
            }
        catch(OutOfMemoryError err) {
            service.restarting=true;
            connectionName = null;
            finish();
            return;
        }
        catch(Throwable th) {
            service.restarting=true;
            connectionName = null;
            finish();
            return;
        }

        Intent intent=getIntent();
        if( intent == null ) {
            service.restarting=true;
            connectionName = null;
            finish();
            return;
        }

        Uri uri=intent.getData();
        if( uri == null ) {
            service.restarting=true;
            finish();
            return;
        }

        try {
            connectionName = intent.getStringExtra("connection");
          }
        catch(Throwable th) {
            connectionName = null;
        }

        String urlString = uri.toString();
        this.setTitle(urlString);

        // Cut the URL after the host part
        baseUrl=urlString;
        if( baseUrl.length() > 9 ) {
            int indx = baseUrl.indexOf('/', 9);
            if( indx > 0 )
                baseUrl = baseUrl.substring(0, indx);
        }

        try {
            cookieManager=CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
        }
        catch(Throwable th) {
        }

        // Order: the secondary user name, then the main username if that is null or empty, then
        // the empty string.
        userName = service.connectSettings.secondaryUsername;
        if( userName == null || userName.length() == 0 )
            userName = service.connectSettings.username;
        if( userName == null )
            userName = "";

        String lastEmail;
        SharedPreferences sharedPref;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(service);
        lastEmail = sharedPref.getString("lastemail", "");

        // Cookies survive only when the saved "lastemail" equals this connection's username; an
        // empty or different value clears every cookie before the page loads.
        if( lastEmail.length() == 0 || !lastEmail.equals(service.connectSettings.username) ) {
            cookieManager.removeAllCookie();
        }

        webView.setWebViewClient(new AuthWebViewClient(this));

        webView.loadUrl(urlString);
    }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through the WebView's history while it can; only then does the key reach the
    // default handling that closes the activity.
    if ((event != null) && (webView != null)) {
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        webView.goBack();
        return false;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

    @Override
    protected void onPause() {
        try {
            super.onPause();
        }
        catch(Throwable th) {}

        service.restarting = true;
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        try {
            mi.inflate(R.menu.helpmenu, menu);
        }
        catch(Throwable th) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // Reload re-fetches http(s) pages. For no URL or another scheme it jumps to the first
        // history entry: current index 3 gives goBackOrForward(-3), landing on index 0, and index
        // 0 does nothing.
        if( id == R.id.menu_reload ) {
            if( webView != null ) {
                String url = webView.getUrl();
                if( url == null ) {
                    int backsteps = webView.copyBackForwardList().getCurrentIndex();
                    if( backsteps > 0 )
                        webView.goBackOrForward(-backsteps);
                }
                else if (url.toLowerCase().startsWith("http"))
                    webView.reload();
                else {
                    int backsteps = webView.copyBackForwardList().getCurrentIndex();
                    if( backsteps > 0 )
                        webView.goBackOrForward(-backsteps);
                }
            }
            return true;
        }

        if( id == R.id.exit ) {
            service.restarting=true;
            finish();
            return true;
        }

        return false;
    }
}
