/*
 * Gives a file-manager plugin access to a cloud drive through the Graph REST API over OkHttp:
 * listing folders, downloading, uploading, copying, moving, deleting and creating folders. Public
 * operations start with ensureAuthenticated. It gets an access token from a stored refresh token,
 * from an authorization code left in service, or by launching a login flow, and then connectTo
 * builds the shared HTTP client. Requests pass through executeWithRetry, which adds headers, keeps
 * calls 260 ms apart and retries once after a 401 or a broken pipe. Paths are turned into item ids
 * through pathCache, which listItems and loadChildren fill and resolveItemId reads. Large uploads
 * go through upload sessions whose URL and offset are kept in SharedPreferences, so a caller
 * resumes them by calling uploadFile again after RESULT_RETRY.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.ghisler.tcplugins.WindowsLive.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the state of one named connection: settings loaded under connectionName, the current
 * access token, the HTTP client in use and the path-to-id cache. No method here synchronizes on
 * these fields.
 */
public class WindowsLiveConnection {

  /**
   * Loaded in the constructor; supplies the refresh token, debugLog, stayLoggedIn and masterPass
   * flags, and is saved back when a new refresh token arrives.
   */
  ConnectSettings settings;
  /**
   * The PluginService singleton, used as the Android Context and as the hand-over point for an
   * authorization code (service.accessToken) and for the restarting flag that ends the login wait.
   */
  PluginService service;
  PluginFunctions functions;
  
  /**
   * Levels passed to progressCallback.updateProgress; informational messages use 3 and transfer
   * summaries use 4.
   */
  private final static int LOG_WARNING = 5;
  private final static int LOG_ERROR = 6;
  private final static int LOG_FATAL = 7;
  /**
   * Size of the read buffers used for downloads and for reading JSON bodies.
   */
  private final static int BUFFER_SIZE = 32768;
  
  private final int chunkThreshold = 1024 * 1024;
  
  String clientId = "YOUR_CLIENT_ID";
  private String clientSecret = "YOUR_CLIENT_SECRET";
  /**
   * Set by enableWifi and isNetworkAvailable, and returned by isConnected.
   */
  boolean connected = false;
  /**
   * Checked by the download copy loop, the listItems paging loop and the enableWifi wait. It is
   * reset at the start of each download loop and by getDownloadUrl.
   */
  boolean cancelled = false;
  
  String baseUrl = "";
  /**
   * Bearer token added by addRequestHeaders. Null or empty means ensureAuthenticated must obtain a
   * new one; uploadFile clears it briefly while it sends a session chunk.
   */
  private String accessToken = null;
  /**
   * Replaced on every connectTo. executeWithRetry reads its trustedFingerprint for https requests,
   * so it must be set before any request is sent.
   */
  private MyTrustManager trustManager = null;
  /**
   * True while ensureAuthenticated waits for the login flow, so that a nested call does not
   * schedule a second login.
   */
  boolean refreshing = false;
  public String connectionName = "";

  /**
   * Built on the first request that needs headers and reused afterwards; the version parts stay
   * empty if the package lookup fails.
   */
  private String userAgent = null;
  /**
   * Id of the drive's root folder, taken from a root listing. copyItem uses it as the parent id
   * when the target parent gives none.
   */
  private String rootId = "";
  /**
   * Drive id taken from the parentReference of the root's children. copyItem uses it when the
   * target parent id has no drive prefix.
   */
  private String driveId = "";
  OkHttpClient.Builder httpClient = null;
  /**
   * The client every request goes through unless a call is forced. Null makes ensureAuthenticated
   * reconnect, and cancelCall sets it to null.
   */
  private OkHttpClient activeCall = null;

  /**
   * Bits returned by getLocalAddressFlags; a device with both address families gets 3.
   */
  static final int IPV4_FLAG = 1;
  static final int IPV6_FLAG = 2;

  // result codes
  public final static int RESULT_RETRY = -1;

  /**
   * Besides these constants, methods also return the bare values 5 (download cancelled) and 6 from
   * several failure paths.
   */
  private final static int RESULT_OK        = 0;
  private final static int RESULT_EXISTS    = 1;
  private final static int RESULT_NOT_FOUND = 2;
  private final static int RESULT_ERROR     = 3;
  private final static int RESULT_NOT_ALLOWED = 4;

  /**
   * Resolver installed on each client built by connectTo.
   */
  okhttp3.Dns interceptor = new AddressFamilyDns(this);
  /**
   * Pseudo ids that buildItemPath maps to the root and "shared with me" endpoints instead of an
   * items/<id> URL.
   */
  private final static String ROOT_ID = "root";
  private final static String SHARED_ID = "<shared>";
  // directory path -> (file name -> item id, for files followed by a tab and the download URL)
  private Hashtable pathCache = new Hashtable();
  /**
   * Start time of the last request, in uptime milliseconds, used for pacing in executeWithRetry.
   */
  long lastRequestTime = SystemClock.uptimeMillis();


  /**
   * Sends the message to the remote progress log at LOG_ERROR and to logcat, then blocks the
   * calling thread for one second.
   */
  private void logError(String msg){
    logRemote(LOG_ERROR, msg);
    Log.d("WindowsLive", msg);
    try{Thread.sleep(1000);}catch(Exception e){}
  }
  /**
   * Swallows any failure of the callback, so logging never throws into the caller.
   */
  private void logRemote(int level, String text) {
    try {
      functions.progressCallback.updateProgress(level, text);
    }
    catch (Exception e){
    }
  }
  final long abs(long a) {
    if (a < 0)
      return -a;
    else
     return a;
  }  
  
  /**
   * The Connection header marks a builder whose headers were already added, so a builder passed in
   * again does not get a second Authorization, Cache-Control or User-Agent.
   */
  private void addRequestHeaders(Request.Builder request) {
    if (request.build().header("Connection") == null) { // avoid adding them again    
      if (accessToken != null)
        request.addHeader("Authorization", "Bearer " + accessToken);        
      request.addHeader("Connection", "Keep-Alive");
      request.addHeader("Cache-Control", "no-cache");
      // The user agent is built once from the plugin's package version and the host app's version,
      // with spaces removed.
      if (userAgent == null || userAgent.length() == 0) {
        String pluginVersion = "";
        try {
          pluginVersion = service.getPackageManager().getPackageInfo(service.getPackageName(), PackageManager.GET_META_DATA).versionName.replace(" ", "");
        }
        catch (Exception e) {}
        String tcVersion = "";
        try {
          tcVersion = service.getPackageManager().getPackageInfo("com.example.android.TotalCommander", PackageManager.GET_META_DATA).versionName.replace(" ", "");
        }
        catch (Exception e) {}
        userAgent = "windowsliveplugin/" + pluginVersion + " TotalCommander/" + tcVersion + " (Android; en_EN)";
      }
      // Removed first so that exactly one User-Agent header is sent.
      request.removeHeader("User-Agent");
      request.addHeader("User-Agent", userAgent);    
    }
  }
    
  /**
   * Sends the request on activeCall; retry controls whether a "broken pipe" failure is retried.
   */
  private Response executeRequest(Request.Builder request, boolean retry) throws Exception
  {
    return executeWithRetry(request, retry, null);
  }
    
  /**
   * Headers, including Authorization, are added only to URLs under baseUrl, so pre-signed download
   * URLs and upload-session URLs go out without the token. There are at most two attempts. A 401
   * clears both tokens, re-authenticates and allows one more attempt with the new token. An
   * exception is retried only when retry is true and its message mentions "broken pipe" or is
   * null. For example, a broken pipe on the first attempt leaves maxRetries at 1 and the request
   * is sent again; a second failure is thrown.
   */
  private Response executeWithRetry(Request.Builder request, boolean retry, OkHttpClient forcedCall) throws Exception {
    if (request.build().url().toString().startsWith(baseUrl))
      addRequestHeaders(request);
    Request req = request.build();
    if (settings.debugLog)
      logInfo("******** New Request ********");
    int maxRetries =  2; 
    int authFailureCount = 0;
    boolean bearer = false;
    
    while (maxRetries > 0) {
      maxRetries--;
      try{
        long time = SystemClock.uptimeMillis();
        long delay = time - lastRequestTime;
        // Keeps consecutive requests at least 260 ms apart: if the last one started at 1000 and
        // now is 1100, the thread sleeps 160 ms. The pre-sleep time is what gets recorded.
        if ( delay > 0 && delay < 260) {     
          try {
            Thread.sleep(260 - delay); // keep at least 260 ms between requests
          } catch (Throwable e) {}
        }
        lastRequestTime = time;
        
        String current = "";
        if (req.isHttps()) {
          current = trustManager.trustedFingerprint;
        }
        OkHttpClient call;
        if (forcedCall != null)
          call = forcedCall;
        else
          call = activeCall;
        // activeCall must already have been built by connectTo, so callers run ensureAuthenticated
        // or connectTo first.
        Response response = call.newCall(req).execute();
        if (response != null){
          int statusCode = response.code();
          // The bearer flag limits token renewal to one per request; a second 401 is returned to
          // the caller unchanged.
          if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && !bearer){
            try {
              response.close();
            }
            catch (Exception e) {}
            authFailureCount++;
            if (authFailureCount > 10)
              break;
            // service.accessToken is cleared too, so a previously used authorization code is not
            // exchanged again.
            accessToken = null;
            service.accessToken = null;
            if (ensureAuthenticated()) { // attempt to get a new access token
              request.removeHeader("Authorization");
              request.addHeader("Authorization", "Bearer " + accessToken);
              req = request.build();
              bearer = true;
              // Exactly one more attempt is made, with the rebuilt request carrying the new token.
              maxRetries = 1;
              continue;
            }
          }
          // Outside debug logging, each non-200 status is logged here once.
          if (!settings.debugLog && statusCode != HttpURLConnection.HTTP_OK)
            logInfo("Response: " + statusCode + " " + response.message());
        }
        return response;
      } catch (Exception e) {

        String text = e.getMessage();
        // only a "broken pipe" error is retried
        if (text == null){
          if (e.getCause() != null)
              text = e.getCause().getMessage();
          if (text == null)
            text = "null pointer";
        }
        else if (!text.toLowerCase().contains("broken pipe"))
          maxRetries = 0;
        // The exception is thrown when no attempts are left or when the caller disallowed retries.
        if (maxRetries <= 0 || !retry) {
          throw e;
        }
        if (settings.debugLog)
          logInfo("Exception: " + text);
        
        logError("Error" + (maxRetries > 0 ? ", retrying" : ""));
      }
    } //while
    throw new Exception("Error");
  }
  
  /**
   * Drops only the entry for the item itself from its parent's cache, e.g. "/a/b.txt" removes
   * "b.txt" from the cache of "/a". A cached listing of the item's own children stays. The root
   * "/" is ignored.
   */
  private void removeCachedPath(String path) {
    if (path.equals("/"))
      return;
    path = Utilities.normalizePath(path);
    String fileOnly;
    String dirOnly;
    int index = path.lastIndexOf('/');
    if (index >= 0) {
      if (index == 0)
        dirOnly = "/";
      else
        dirOnly = path.substring(0, index);
      fileOnly = path.substring(index + 1);
      Hashtable cache = (Hashtable)pathCache.get(dirOnly);
      if (cache != null) {
        cache.remove(fileOnly);
      }
    }    
  }
  
  /**
   * Tries three token sources in order. First it uses the refresh token in settings. If that gives
   * nothing and no login is already pending, it uses an authorization code waiting in service, and
   * otherwise it launches the login flow and waits for a code. Finally it connects to the Graph
   * host if no client exists. It returns true only when both a client and a non-empty token are
   * present.
   */
  private boolean ensureAuthenticated() {
    if (accessToken == null || accessToken.length() == 0){
      String refreshToken = settings.refreshToken;
      if (refreshToken != null && refreshToken.length() > 0){
        // A tab stored as the refresh token means the real token is in the master-password store,
        // so it is loaded through the PASSWORD_LOAD dialog.
        if (settings.refreshToken.equals("\t")){
          try{
            refreshToken = functions.dialogCallback.showDialog(PluginFunctions.PASSWORD_LOAD, settings.connectionName, "");
            if (refreshToken != null){
              accessToken = requestToken(refreshToken, true);
              // Without a master password, the stored copy is deleted and the token is kept in
              // settings, or cleared when it no longer yields an access token.
              if (!settings.masterPass){
                functions.dialogCallback.showDialog(PluginFunctions.PASSWORD_DELETE, settings.connectionName, "");
                settings.refreshToken = accessToken == null ? null : refreshToken;
                settings.save();
              }
            }
          }
          catch(Exception e){
            return false;
          }    
        }
        else
          accessToken = requestToken(settings.refreshToken, true);
        // requestToken connected to the login host, so the client is dropped to force a reconnect
        // to the Graph host further down.
        activeCall = null;
      }
    }
    if (accessToken == null || accessToken.length() == 0){
      try{
        if (!refreshing){
          if (service.accessToken != null){
            accessToken = requestToken(service.accessToken, false);
            service.accessToken = null;
            activeCall = null;
          }
          if (accessToken == null || accessToken.length() == 0){
            service.restarting = false;
            refreshing = true;
            try{
              scheduleRefresh();
              // Polls every 100 ms with no time limit. The loop ends only when service.restarting
              // is set outside this class after the login flow.
              while (!service.restarting){
                try{Thread.sleep(100);}catch(Throwable e){}
              }
            }
            finally{
              refreshing = false;
            }
          }
        }
      }
      catch(Throwable e){
        try{
          // Dialog type 8 shows the failure text to the user, and authentication then reports
          // failure.
          functions.dialogCallback.showDialog(8, "OneDrive Plugin", e.toString());
        }
        catch(RemoteException f){}
        return false;
      }
      // An authorization code delivered during the wait is exchanged here; if the exchange yields
      // no token, authentication fails.
      if (service.accessToken != null){
        accessToken = requestToken(service.accessToken, false);
        service.accessToken = null;
        activeCall = null;
        if (accessToken == null)
          return false;
      }
    }
    // Reconnects whenever the client was dropped, for example after requestToken or cancelCall.
    if (activeCall == null && accessToken != null && accessToken.length() > 0){
      if (!connectTo("graph.microsoft.com"))
        return false;
    }
    return activeCall != null && accessToken != null && accessToken.length() > 0;
  }
  
  /**
   * Sets the item's fileSystemInfo.lastModifiedDateTime with a PATCH; time is in milliseconds
   * since the epoch and is sent as UTC text. Returns RESULT_OK only for a 2xx status, and
   * RESULT_NOT_ALLOWED otherwise.
   */
  private int updateLastModified(String id, long time) {
    String previousTimeStr = formatIsoTime(time);
    String url = buildItemPath(id);
    String json = "{\n" + 
                  "\"fileSystemInfo\": \n" +
                  "{\n" +
                  "\"lastModifiedDateTime\": \"" + previousTimeStr + "\"}\n" +
                  "}";
    RequestBody body;    
    Request.Builder request = new Request.Builder().url(baseUrl + url);
    request.addHeader("Content-type", "application/json");
    try {              
      body = RequestBody.create(MediaType.parse("application/json"), json);
    } catch (Throwable e) {
      return RESULT_NOT_ALLOWED;
    }
    
    request.method("PATCH", body);
    Response resp = null;
    try {
      resp = executeWithRetry(request, true, null);
    }
    catch (Exception e) {
      if (e.getMessage().length() > 0)
        logError(e.getMessage());
      return RESULT_NOT_ALLOWED;
    }
    if (resp != null){
      int statusCode = resp.code();
      try{resp.close();}catch(Throwable e){}
      if (statusCode < 200 || statusCode >= 300) {
        return RESULT_NOT_ALLOWED;
      } 
    }
    else{
      return RESULT_NOT_ALLOWED;
    }  
    return RESULT_OK;
  }
  
  /**
   * Fills the path cache for one directory without building list items; resolveItemId calls it for
   * a directory that is not cached yet. Resolving the directory's own id can itself load its
   * parent, so an uncached deep path loads each ancestor in turn. It returns false only when the
   * directory id cannot be resolved; a failed page just ends the loop.
   */
  private boolean loadChildren(String path) {
    String id = resolveItemId(path);
    String drive = "";
    if(path.length() <= 1)
        drive = null;
    if (id != null) {
      // The old entries are cleared before the new pages arrive, so names that no longer exist
      // disappear.
      Hashtable cache = getChildCache(path);
      cache.clear();
      String nextUrl = null;
      String newDriveId = null;
      JSONTokener tokens;
      do{
        // URL of the next page, if the children do not fit into one response
        String pagedUrl = null;
        if (nextUrl != null){
          if (nextUrl.startsWith("https://")){
            int index = nextUrl.indexOf("/", 8);
            if (index > 0)
              nextUrl = nextUrl.substring(index); // skip https://<network address>
          }
        }
        else
          nextUrl = buildItemPath(id) + "/children";
        tokens = null;
        if (nextUrl != null){
          tokens = fetchJson(nextUrl);
        }
        if (tokens != null) {
          try {
            JSONObject json = (JSONObject) tokens.nextValue();
            if (path.length() <= 1 && pagedUrl == null)
              rootId = json.optString("id");
            pagedUrl = null;
            try{
              pagedUrl = json.getString("@odata.nextLink"); // when present, this is the URL of the next page
            }
            catch(Exception e){}
            JSONArray elements = json.optJSONArray("value");
            if (elements != null) {  
              for (int i = 0; i < elements.length(); i++) {
                JSONObject root = elements.optJSONObject(i);
                if (root != null) {
                  String name = root.optString("name"); 
                  String url = null;
                  // Only non-folders get a download URL; optString returns an empty string when
                  // the key is absent.
                  if(root.isNull("folder"))
                      url = root.optString("@microsoft.graph.downloadUrl");
                  
                  String value = root.optString("id");                    
                  // For items from another drive the stored id is "driveId:itemId" taken from
                  // remoteItem, e.g. drive "abc" and item "123" give "abc:123". buildItemPath
                  // turns that into a drives/abc/items/123 URL.
                  if (!root.isNull("remoteItem")) {
                    // item of another drive: use its drive id and item id
                    value = "";
                    try {
                      JSONObject remoteItem = root.getJSONObject("remoteItem");

                      String remoteDrive = "";
                      if (!remoteItem.isNull("parentReference"))
                        remoteDrive = remoteItem.getJSONObject("parentReference").optString("driveId");
                      if (remoteDrive.length() > 0)
                          remoteDrive = remoteDrive + ":";
                      value = remoteDrive + remoteItem.optString("id");
                    }
                    catch (Throwable e) {}
                  }
                  else if (value != null && !root.isNull("parentReference")){
                    JSONObject reference = root.getJSONObject("parentReference");
                    String drive_id = reference.optString("driveId");
                    if (drive_id.length() > 0)
                        value = drive_id + ":" + value;
                    // drive is null only when the root is listed. The first child with a
                    // parentReference supplies the root folder id and drive id, which are applied
                    // after paging.
                    if(drive == null) {
                        drive = reference.optString("id");
                        newDriveId = drive_id;
                    }
                  }
                  if (value != null) {
                    // File entries are stored as "id<TAB>downloadUrl"; getItemId keeps the part
                    // before the tab and getDownloadUrl the part after it.
                    if (url != null && url.length() > 0)
                      value += "\t" + url;
                    cache.put(name, value);
                  }
                }
              }
            }
          } catch (JSONException e) {
          }
        }
        nextUrl = pagedUrl;
      } while (nextUrl != null);
      if (drive != null && drive.length() > 0)
          rootId = drive;
      if (newDriveId != null)
        driveId = newDriveId;

      return true;
    } else
      return false;
  }

  /**
   * Logs a transfer summary at level 4. For 3,000,000 bytes in 1500 ms the rate is 2,000,000 B/s,
   * shown as 2,000,000/1024 = 1953 and (20,000,000/1024) % 10 = 1, i.e. "1953.1 kbytes/s". Above
   * 1,000,000 ms the milliseconds are divided first, so bytes*1000 cannot overflow. A duration of
   * 0 leaves the rate empty.
   */
  private void logTransfer(String source,String target,long bytes,long milliseconds){
    String s = "";
    if (milliseconds > 0){
      long rate;
      if (milliseconds > 1000000) rate = bytes/(milliseconds/1000);
      else rate = bytes * 1000 / milliseconds;
      if (rate < 1000) s = rate + " bytes/s";
      else s = (int) (rate/1024) + "." + (int) (rate * 10 / 1024) % 10 + " kbytes/s";
    }
    logRemote(4, service.getString(R.string.copied) + " " + source + " -> " + target + ", " + bytes + " bytes, " + s);
  }

  /**
   * Maps a signed byte to 0..255, e.g. -1 to 255.
   */
  private static int toUnsigned(byte b) {
    if(b < 0)
      return 256 + b;
    else
      return b;
  }

  /**
   * Creates a new client for the host: a TLS context using a fresh MyTrustManager, a new cookie
   * jar, 30-second connect and read timeouts, the address-family DNS, a logging interceptor and a
   * hostname verifier. Each call replaces baseUrl, the trust manager, the cookies and activeCall.
   * Any failure leaves activeCall null and returns false.
   */
  private boolean connectTo(String hostName){
    try {
      baseUrl = "https://" + hostName;
      SSLContext instance = SSLContext.getInstance("TLS");
      trustManager = new MyTrustManager();
      instance.init(null, new TrustManager[] { trustManager }, null);
      trustManager.pluginFunctions = functions;
      trustManager.serverUrl = hostName;
      trustManager.context = service;
      trustManager.logCertificates = settings.debugLog;
      MyCookieJar cookieJar = new MyCookieJar();
      httpClient = new OkHttpClient.Builder()
          .cookieJar(cookieJar)
          .connectTimeout(30, TimeUnit.SECONDS)
          .readTimeout(30, TimeUnit.SECONDS)
          .dns(interceptor)
          .addInterceptor(new LoggingInterceptor(this))
          .sslSocketFactory(instance.getSocketFactory(), trustManager)
          .hostnameVerifier(new ConnectionHostnameVerifier(this));
      activeCall = httpClient.build();
      if (activeCall == null)
        return false;
      return true;
    } catch (Throwable e) {
      activeCall = null;
      return false;
    }
  }
  
  /**
   * GETs baseUrl+path and returns a tokenizer over the body for any 2xx status. It returns null on
   * exceptions and on other statuses. A 401 that gets past executeWithRetry's own renewal clears
   * the token, re-authenticates and repeats the same fetch.
   */
  private JSONTokener fetchJson(String path) {
    JSONTokener tokens = null;
    Response resp = null;
    
    Request.Builder request = new Request.Builder().method("GET", null).
                          url(baseUrl + path);
    
    
    try {
      resp = executeWithRetry(request, true, null);
    }
    catch (Exception e) {
      String text = e.getMessage();
      if (text == null)
        text = "";
      // A host-name lookup failure is prefixed with the localized invalid-address text.
      if (e instanceof UnknownHostException)
        text = service.getString(R.string.invalidAddress) + "\n" + text;
      if (text.length() > 0){
        String s = e.getMessage();
        if (s.length() > 0 && !text.equals(s))
          text += "\n" + s;
        logError(text);
      }
      
      return null;
    }
    
    if (resp != null){
      int statusCode = resp.code();
      if (statusCode >= 200 && statusCode < 300) {        
        tokens = readJsonResponse(resp);
        try{resp.close();}catch(Exception e){}
      }
      else {
        String text = resp.message();

        try{resp.close();}catch(Exception e){}
        logError(text);
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
          // clear access token and re-run
          accessToken = null;
          if (ensureAuthenticated())
            tokens = fetchJson(path);
        }
      }
    }
  return tokens;
  }

  /**
   * Formats epoch milliseconds as UTC with a literal Z, e.g. 1700000000000 gives
   * "2023-11-14T22:13:20.000Z"; "yyy" prints the full year. The replaceAll changes only text
   * ending in four digits, such as an offset "+0100" to "+01:00", so this pattern's output passes
   * unchanged.
   */
  private String formatIsoTime(long time) {
    SimpleDateFormat fm = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
    fm.setTimeZone(TimeZone.getTimeZone("UTC"));
    String s = fm.format(time);
    s = s.replaceAll("(\\d\\d)(\\d\\d)$", "$1:$2");
    return s;
  }

  /**
   * Returns the first key whose lower-cased name starts with prefix, or null. Only a lower-case
   * prefix can match, and which key is found first follows the JSONObject's key order.
   */
  private String findKeyByPrefix(JSONObject json, String prefix) {
    String match = null;
    Iterator<String> keys = json.keys();
    while(keys.hasNext()) {
      String key = keys.next();
      if (key.toLowerCase().startsWith(prefix)){
        match = key;
        break;
      }
    }
    return match;
  }

  /**
   * Cuts the extension only when the last dot is past the last slash, so "a.b/c" is kept and
   * "x.txt" becomes "x". With no slash a leading dot counts as position 0, so ".bashrc" is kept
   * whole.
   */
  private String stripExtension(String s) {
    int slash = s.lastIndexOf('/');
    if (slash < 0)
      slash = 0;
    int dot = s.lastIndexOf('.');
    if (dot > slash)
      return s.substring(0, dot);
    else
      return s;
  }
  /**
   * Maps an id to its Graph path: "root" to the root item, "<shared>" to sharedWithMe, "abc:123"
   * to /v1.0/drives/abc/items/123, and a plain id to /v1.0/me/drive/items/<id>. A colon at
   * position 0 does not split the id.
   */
  private String buildItemPath(String id){
    String url;
    if (id.equals("<shared>"))
        url = "/v1.0/me/drive/sharedWithMe"; // for internal use: "shared with me" directory in root
    else if (id.equals(WindowsLiveConnection.ROOT_ID))
      url = "/v1.0/me/drive/root";
    else {
      int pos = id.indexOf(":");
      if (pos > 0){ // item on another drive
        String drive_id = id.substring(0, pos);
        id = id.substring(pos + 1);
        url = "/v1.0/drives/" + drive_id + "/items/" + id;
      }
      else
        url = "/v1.0/me/drive/items/" + id;
    }
    return url;
  }

  /**
   * Removes an index suffix from the last '[' after the last slash, e.g. "a[2]" becomes "a".
   */
  private String stripIndexSuffix(String s) {
    int slash = s.lastIndexOf('/');
    if (slash < 0)
      slash = 0;
    int brac = s.lastIndexOf('[');
    if (brac > slash)
      return s.substring(0, brac);
    else
      return s;
  }

  /**
   * Returns the extension including its dot, e.g. ".txt", or "" when no dot follows the last
   * slash.
   */
  private String getExtension(String s) {
    int slash = s.lastIndexOf('/');
    if (slash < 0)
      slash = 0;
    int dot = s.lastIndexOf('.');
    if (dot > slash)
      return s.substring(dot);
    else
      return "";
  }

  /**
   * Like resolveItemId, but drops a trailing tab and download URL, so the result can be passed to
   * buildItemPath.
   */
  private String getItemId(String pathname) {
    String id = resolveItemId(pathname);
    if (id != null) {
      int index = id.lastIndexOf("\t");
      if (index > 0)
        id = id.substring(0, index);
    }
    return id;
  }

  /**
   * Looks the name up in the cache of its parent directory and loads that directory only when it
   * has no cache yet. A name missing from an existing cache therefore gives null until the cache
   * is cleared. "/" and "" map to the root id, "/<shared>" to the shared pseudo id, and a path
   * with no slash gives null.
   */
  private String resolveItemId(String pathname) {
    String id;
    if (pathname.equals("/") || pathname.length() == 0)
      id = ROOT_ID;
    else {
      String fileOnly;
      String dirOnly;
      pathname = Utilities.normalizePath(pathname);
      if (pathname.equals("/<shared>"))
        return SHARED_ID;
      int index = pathname.lastIndexOf('/');
      if (index < 0)
        return null;
      else if (index == 0)
        dirOnly = "/";
      else
        dirOnly = pathname.substring(0, index);
      fileOnly = pathname.substring(index + 1);
      Hashtable cache = (Hashtable)pathCache.get(dirOnly);
      if (cache != null) {
        id = (String)cache.get(fileOnly);
      }
      else { // directory not loaded yet
        // loadChildren resolves dirOnly through this method again, which walks up the path loading
        // ancestors that are not cached.
        if (!loadChildren(dirOnly))
          return null;
        else {
          cache = (Hashtable)pathCache.get(dirOnly);
          if (cache == null)
            return null;
          id = (String)cache.get(fileOnly);
        }
      }
    }
    return id;
  }

  /**
   * Returns the cache table for a directory, creating and registering an empty one if needed.
   * Paths of one character, such as "/", are used as given and not normalized.
   */
  private Hashtable getChildCache(String pathname) {
    if (pathname.length() > 1)
      pathname = Utilities.normalizePath(pathname);
    Hashtable cache = (Hashtable)pathCache.get(pathname);
    if (cache == null) {
      cache = new Hashtable();
      pathCache.put(pathname, cache);
    }
    return cache;
  }
  
  /**
   * Logs at level 3 to the remote log and to logcat.
   */
  final void logInfo(String s) {
    logRemote(3, s);
    Log.d("WindowsLive", s);
  }

  /**
   * Opens a streamed download. The stream is returned in is[0] and its body in backup[0], and the
   * caller reads them and releases them with closeStreams. When startAt > 0 it sends a Range
   * request; any reply other than 206 cancels the client's calls and returns 6. Items without a
   * download URL but with a drive-prefixed id are fetched from their /content path.
   */
  public int openDownload(String remoteFile, long startAt,
                          InputStream is[], ResponseBody[] backup) {
    if (!ensureAuthenticated())
      return RESULT_ERROR;
    String downloadUrl = getDownloadUrl(remoteFile);
    if (downloadUrl == null) {
      String id = getItemId(remoteFile);
      if (id != null && id.contains(":")) {
        // items on other drives are downloaded by their id
        downloadUrl = baseUrl + this.buildItemPath(id) + "/content";
      }                    
      else
        return RESULT_NOT_FOUND;
    }

    Request.Builder request = new Request.Builder().method("GET", null).
                          url(downloadUrl);

    if (startAt > 0)
      request.addHeader("Range", "bytes=" + startAt + "-");
    // The GET carries an explicit zero Content-Length; the same header is added in
    // uploadOrDownload.
    request.addHeader("Content-Length", "0");

    Response resp = null;
    try {
      // Retries are off, so a broken pipe is reported to the caller.
      resp = executeRequest(request, false);
    }
    catch (Exception e) {
      if (e.getMessage().length() > 0)
        logError(e.getMessage());
      return RESULT_ERROR;
    }
    if (resp != null){
      int statusCode = resp.code();
      if (startAt > 0 && statusCode != HttpURLConnection.HTTP_PARTIAL) {
        try{
          setCancelled(true);
          resp.close();
        }
        catch(Throwable e){}
        return 6;
      }
      if (statusCode >= 200 && statusCode < 300) {
        ResponseBody successBody = resp.body();
        if (successBody != null) {          
          try {
            is[0] = successBody.byteStream();            
          } catch (Exception e) {              
            return RESULT_ERROR;
          }
          backup[0] = successBody;
          return RESULT_OK;
        } else
          return RESULT_ERROR;
      } 
      else {
        try{resp.close();}catch(Throwable e){}
        return RESULT_ERROR;
      }
    }
    else
      return RESULT_ERROR;
  }

  /**
   * Reads until len bytes are in buf or the stream ends, treating a read exception as the end. It
   * returns -1 only when the stream ends before any byte. For len 100 with 60 bytes available
   * before the end it returns 60. A null stream gives RESULT_ERROR (3).
   */
  public int readFully(InputStream in, byte[] buf, int len) {
    if (in == null)
      return RESULT_ERROR;
    int pos = 0;
    do {
      int readNow = -1;
      try {
        readNow = in.read(buf, pos, len - pos);
      }
      catch (Throwable e) {
      }
      if (readNow <= 0) {
        return readNow < 0 && pos == 0 ? -1 : pos;
      }
      else {
        pos += readNow;
      }
    } while (pos != len);
    return len;
  }

  /**
   * Reads the whole body into a string in 32 KiB reads, decoding each read as UTF-8, then wraps it
   * in a tokenizer. A read error ends reading with what has arrived so far, and a missing body
   * gives a tokenizer over "". The body is closed here, but callers still close resp.
   */
  JSONTokener readJsonResponse(Response resp) {
    String contents = "";               
    ResponseBody successBody;
    try{
      successBody = resp.body();
      byte[] buf = new byte[BUFFER_SIZE];
      if (successBody != null) {
        InputStream in = null;
        try {
          in = successBody.byteStream();
          int count;
          do {
            count = in.read(buf);
            if (count > 0) 
              contents += Utilities.bytesToString(buf, 0, count, "UTF-8");
          } while (count > 0);
        } catch (Exception e){
        } finally{
          if (in != null){
            try{in.close();}catch(Exception e){}
          }
          try{successBody.close();}catch(Exception e){}
        }
      }
    }
    catch(Exception e){
      try{resp.close();}catch(Exception f){}
      return null;
    }
    return new JSONTokener(contents);
  }

  /**
   * Tries to switch Wi-Fi on. On API 29 and later, when that call returns false, it opens the
   * internet connectivity panel instead. It then polls for an active network once a second for up
   * to 20 seconds, stopping early when cancelled is set.
   */
  public boolean enableWifi() {
    WifiManager wifi = (WifiManager)service.getApplicationContext().getSystemService(service.WIFI_SERVICE);
    try{
      connected = wifi.setWifiEnabled(true);
      if (!connected){
        if (android.os.Build.VERSION.SDK_INT >= 29) {
          Intent intent = new Intent(android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
          connected = functions.startActivitySafely(intent);
        }
      }
      if (connected){
        for (int seconds = 20; seconds > 0 && !isNetworkAvailable(); seconds--){
          Thread.sleep(1000, 0);
          if (cancelled)
            break;
        }
      }
    }
    catch (Exception e) {
      connected = false;
    }
    return connected;
  }

  void scheduleRefresh() {
    // Runs the login launcher on the main handler after 100 ms; ensureAuthenticated blocks until
    // service.restarting is set.
    PluginService.mainHandler.postDelayed(new OAuthLoginLauncher(this), 100);      
  }


  /**
   * Creates a folder by POSTing a name and an empty folder object to the parent's children. For
   * the shared pseudo parent it posts to the sharedWithMe path itself. If the name already exists
   * it returns true for a folder and false for a file, since cached file ids carry a tab and a
   * URL.
   */
  public boolean createFolder(String pathName) {
    if (!ensureAuthenticated())
      return false;
    int index = pathName.lastIndexOf('/');
    if (index < 0)
      return false;
    String id = getItemId(pathName);
    if (id != null && id.length() > 0)
      return !id.contains("\t"); // tab: files use it for the download URL appendix
    String path = pathName.substring(index + 1);
    id = pathName.substring(0, index);
    String folderName = id;
    id = getItemId(id);
    if (id == null)
      return false;
    String url;
    if (id.equals(SHARED_ID))
      url = this.buildItemPath(id);
    else
      url = this.buildItemPath(id) + "/children";    
    Request.Builder request = new Request.Builder().url(baseUrl + url);

    String json = "{\n" +
                  "\"name\": \"" + path  + "\",\n" +
                  "\"folder\": {}\n"  +
                  "}";
    RequestBody body;
    try {
      body = RequestBody.create(MediaType.parse("application/json"), json);
    } catch (Throwable e) {
      return false;
    }
    request.method("POST", body);
    Response resp = null;
    try {
      resp = executeWithRetry(request, true, null);
    }
    catch (Exception e) {
      if (e.getMessage().length() > 0)
        logError(e.getMessage());
      return false;
    }
    if (resp != null) {
      int statusCode = resp.code();
      try{resp.close();}catch(Exception e){}
      // The parent's cache is dropped even on failure, so the next lookup reloads it and sees the
      // new folder.
      try{pathCache.remove(index == 0 ? "/" : folderName);}catch(Exception e){}
      if (statusCode < 200 || statusCode >= 300) {
        return false;
      }           
    }
    else
      return false;
    return true;
  }

  /**
   * Sends DELETE for the item's id; on a 2xx status only the item's own entry in its parent's
   * cache is removed.
   */
  public boolean deleteItem(String path) {
    Response resp = null;
    if (!ensureAuthenticated())
      return false;
    String id = getItemId(path);
    if(id == null)
      return false;
    String url = buildItemPath(id);

    Request.Builder request = new Request.Builder().method("DELETE", null).url(baseUrl + url);
    request.addHeader("Content-Length", "0");
    try {
      resp = executeWithRetry(request, true, null);
    }
    catch (Exception e) {
      if (e.getMessage().length() > 0)
        logError(e.getMessage());
      return false;
    }
    if (resp != null) {
      int statusCode = resp.code();
      try{resp.close();}catch(Exception e){}
      if (statusCode < 200 || statusCode >= 300) {
        return false;
      }
      removeCachedPath(path);
    }
    else
      return false;
    return true;
  }

  /**
   * Downloads the remote file fileName into contentUrl[0], which is either a content: URI or a
   * local path. It first checks overwrite and resume against the local target, then sends a GET
   * with an optional Range. The body is copied in 32 KiB blocks while progress is reported. It
   * returns RESULT_OK, RESULT_RETRY after a network exception or an interrupted copy, 5 when
   * cancelled, 6 when a resume is refused, or an error code.
   */
  public int uploadOrDownload(String fileName, String[] contentUrl, boolean overwrite, long remoteSize, long localTime, boolean resume, boolean retryDownload) {
    long startTime = SystemClock.uptimeMillis();
    if (!ensureAuthenticated())
      return RESULT_ERROR;

    String downloadUrl = null;
    // When retryDownload is true the pre-signed URL is skipped and the item's /content path is
    // used.
    if (!retryDownload)
      downloadUrl = getDownloadUrl(fileName);
    if (downloadUrl == null){
      String id = getItemId(fileName);
      if (id != null && id.contains(":")) {
        // items on other drives are downloaded by their id
        downloadUrl = baseUrl + this.buildItemPath(id) + "/content";
      }                    
      else
        return RESULT_NOT_FOUND;
    }

    Request.Builder request = new Request.Builder().method("GET", null).
                          url(downloadUrl);

    OutputStream out = null;
    boolean isContent = contentUrl[0].startsWith("content:");
    long startAt = 0; 
    
    if (isContent) {  // select which method to use: Content uri or java.io
      // Without overwrite or resume an existing target stops the download: RESULT_EXISTS_RESUMABLE
      // when its size is known, RESULT_EXISTS when only its time is known.
      if (!overwrite && !resume) {
        MediaFileFunctions.SizeTime st = MediaFileFunctions.getSizeTime(service, contentUrl[0]);
        if (st != null) {
          if( st.size >= 0)
            return PluginFunctions.RESULT_EXISTS_RESUMABLE;
          else if (st.lastModified != -1)
            return RESULT_EXISTS;
        }
      }
      else {
        if (resume) {
          MediaFileFunctions.SizeTime st = MediaFileFunctions.getSizeTime(service, contentUrl[0]);
          if (st != null)
            startAt = st.size;
          // A partial file under 8192 bytes is downloaded again from the start.
          if (startAt < 8192) { // too little data to resume
            startAt = 0;
            resume = false;
          }
        }
        else {
          MediaFileFunctions.SizeTime st = MediaFileFunctions.getSizeTime(service, contentUrl[0]);
          if (st != null && st.size == -1  && st.lastModified != -1)
            return RESULT_NOT_ALLOWED;
        }
          
      }
      // Only a resumed download opens the output here, in append mode. Otherwise it is opened in
      // truncate mode after a successful response.
      if (resume)
        out = MediaFileFunctions.openOutputStream(service, contentUrl[0], resume ? "wa" : "wt");
    }
    else {
      // Overwrite deletes an existing local file first; a directory with that name refuses the
      // download.
      if (overwrite) {
        File f = new File(contentUrl[0]);
        if (f.isFile())
          f.delete();
        if (f.isDirectory())
          return RESULT_NOT_ALLOWED;
      }
      else {
        File f = new File(contentUrl[0]);
        if (f.exists()) {
          if (f.isDirectory())
            return RESULT_EXISTS;
          // In this branch overwrite is false, so an existing file without resume yields
          // RESULT_EXISTS_RESUMABLE.
          if (!resume && !overwrite)
            return PluginFunctions.RESULT_EXISTS_RESUMABLE;
        }
      } 
      if (resume) {
        RandomBufferedFileOutputStream fos = null;
        try {
          fos = new RandomBufferedFileOutputStream(contentUrl[0], false);
        }
        catch (Exception e) {}
        if (fos != null){
          try {
            startAt = fos.length();
          }
          catch (Exception e) {}
          if (startAt < 8192){   // too little data to resume: the file is opened again below
            resume = false;
            startAt = 0;
            try{fos.close();}catch(Exception e){};
          }
          else {
            try {
              // Writing continues at the current end of the partial file.
              fos.seek(startAt);
              out = fos;
            }
            catch (Exception e) {
              try{fos.close();}catch(Exception f){};
              return RESULT_NOT_ALLOWED;
            }
          }
        }
      }
    }

    if (resume && startAt > 0)
      request.addHeader("Range", "bytes=" + startAt + "-" + (remoteSize > startAt ? remoteSize : ""));
    request.addHeader("Content-Length", "0");

    Response resp = null;
    try {
      // Retries are off here, and a network exception returns RESULT_RETRY so the caller can
      // resume.
      resp = executeWithRetry(request, false, null);
    }
    catch (Exception e) {
      String text = e.getMessage();
      if (text != null && text.length() > 0)
        logError(e.getMessage());
      return RESULT_RETRY;
    }
    if (resp != null) {
      int statusCode = resp.code();
      // A resume needs 206. A 416 when the local size already equals remoteSize means the file is
      // complete and returns RESULT_OK; anything else returns 6.
      if (resume && statusCode != HttpURLConnection.HTTP_PARTIAL){
        if (out != null)
          try{out.close();}catch(Exception e){}
        try {resp.close();}catch(Throwable e){}
        return statusCode == 416 && remoteSize == startAt ? RESULT_OK : 6;
      }
      if (statusCode < 200 || statusCode >= 300) {
        if (out != null)
          try{out.close();}catch(Exception e){}
        if (statusCode == 416 && remoteSize == startAt) // range not satisfiable: file is already complete
          return RESULT_OK;
        try
        {
          // Status details are logged here only for pre-signed download URLs outside baseUrl.
          if (!downloadUrl.startsWith(baseUrl))
            logError(resp.code() + " " + resp.message());
          // The client error code and error chain headers are logged when the server sends them.
          String errorCode = resp.header("X-ClientErrorCode", "");
          String error = resp.header("X-ErrorCodeChain", "");
          if (errorCode.length() > 0){
            String text = "Client error code: " + errorCode;
            if (error.length() > 0)
              text += ", Reason=" + error;
            logRemote(LOG_ERROR, text);
          }
          // With debug logging, short text or XML error bodies under 10000 bytes are logged in
          // full.
          if (settings.debugLog && resp.body() != null){
            ResponseBody responseBody = resp.body();
            if (responseBody != null) {
              if ((responseBody.contentType().type().equals("text") ||
                   responseBody.contentType().toString().equals("application/xml")) &&
                   responseBody.contentLength() < 10000) 
                logRemote(LOG_ERROR, responseBody.string());
            }
          }
        }
        catch (Exception e) {
        }                                            
        try{resp.close();}catch(Exception e){}
        // the download URL failed: retry with the item id
        if (!retryDownload && !downloadUrl.startsWith(baseUrl)){
          logInfo("Download from provided URL failed, Retrying with file id...");
          return uploadOrDownload(fileName, contentUrl, overwrite, remoteSize, localTime, resume, true);
        }
        return RESULT_ERROR;
      }           
    }
    ResponseBody successBody = resp.body();
    if (successBody != null) {
      InputStream in;            
      try {
        in = successBody.byteStream();
      } catch (Exception e) {
        if (out != null)
          try{out.close();}catch(Exception f){}
        try{successBody.close();}catch(Throwable f){}
        return RESULT_ERROR;
      }
      // A non-resumed output is created only after a successful response. If it cannot be opened,
      // the stream is closed and RESULT_NOT_ALLOWED is returned.
      if (!resume){
        if (contentUrl[0].startsWith("content:")){
          out = MediaFileFunctions.openOutputStream(service, contentUrl[0], "wt");
        }
        else {
          out = null;
          try {
            out = new RandomBufferedFileOutputStream(contentUrl[0], false);
          }
          catch (Exception e) {}
        }
        if (out == null){
          try{in.close();}catch(Throwable e){}
          try{successBody.close();}catch(Throwable e){}
          return RESULT_NOT_ALLOWED;
        }
      }
      long previousTime = SystemClock.uptimeMillis();       
      cancelled = false;
      int count = 0;
      int retCode = RESULT_RETRY;
      boolean finished = false;
      byte[] buf = new byte[BUFFER_SIZE];
      // Counting starts at startAt, so the progress percentage covers the whole file and not just
      // the resumed part.
      long totalSize = startAt;
      try {
        while (true) {
          // The buffer is filled before each write, so output goes out in 32 KiB blocks and the
          // remainder is written after the loop.
          int readNow = in.read(buf, count, buf.length - count);
          if (readNow < 0)
            break;
          if (readNow > 0) {
            count += readNow;
            if (count == buf.length) {
              out.write(buf, 0, count);
              count = 0;
            }
          }
          totalSize += readNow;
          long interval = SystemClock.uptimeMillis();
          // Progress is sent at most every 200 ms, or once the byte count reaches remoteSize; for
          // example 16384 of 65536 bytes reports 25.
          if ((totalSize >= remoteSize) || (abs(interval - previousTime) > 200)) {    
            previousTime = interval;
            if (remoteSize > 0) {
              try
              {
                double percentage = 100.0 * (double)totalSize / (double)remoteSize;
                functions.progressCallback.setProgress(Utilities.min(100, (int)percentage));
              }
              catch(Exception e){}
            }
          }
          if (cancelled)
            break;
        }
        // finished is also set by a cancel break. A read or write exception leaves it false, so
        // retCode stays RESULT_RETRY.
        finished = true;
      } catch (Exception e) {
      }
      if (finished) {
        // write the rest of the buffer
        try {
          if (count > 0)
            out.write(buf, 0, count);
          // A cancelled transfer returns 5 after the buffered bytes are written.
          retCode = cancelled ? 5 : RESULT_OK;
        } catch (Exception e) {
          retCode = RESULT_NOT_ALLOWED;
        }
      }
      try {
        if (cancelled) {
          setCancelled(true);
        }           

        in.close();
        successBody.close();
      } catch (Exception e) {}
      try
      {out.close();}catch(Exception e){};
      try
      {
        // The local file's time is set to the caller-supplied localTime whatever the outcome.
        File f = new File(contentUrl[0]);
        f.setLastModified(localTime);
      }
      catch (Exception e) {}
      if (retCode == RESULT_OK){
        // The logged byte count excludes the part that was already present before resuming.
        logTransfer(fileName, contentUrl[0], totalSize - startAt, abs(SystemClock.uptimeMillis() - startTime));
      }
      return retCode;
    }
    else {
      try{resp.close();}catch(Throwable e){}
    }
    return RESULT_ERROR;
  }

  /**
   * Copies (POST to /copy) or moves (PATCH) the source item to target. Both paths are split at
   * their last slash and parents at the root get the id "". An existing target is deleted first
   * when overwrite is set and returns RESULT_EXISTS otherwise. Any 2xx status counts as success,
   * and a 412 without overwrite means the target exists.
   */
  public int copyItem(String source, String target, boolean move, boolean overwrite, WindowsLiveConnection copyFrom) { 
    if (!ensureAuthenticated())
      return RESULT_ERROR;
    int index = source.lastIndexOf('/');
    if (index < 0) // pathname must contain one separator
      return RESULT_NOT_FOUND;

    String fileId = getItemId(source);
    
    String fileName = source.substring(index + 1);
    String path = source.substring(0, index);
    // An empty parent id stands for a source directly below the root.
    String parentId = path.length() <= 1 ? "" : getItemId(path);
    if (fileId == null || parentId == null){
      return RESULT_NOT_FOUND;
    }

    index = target.lastIndexOf('/');
    if (index < 0) // pathname must contain one separator
      return 6;
    String targetId = getItemId(target);
    String targetName = target.substring(index + 1);
    path = target.substring(0, index);
    String targetParentId = path.length() <= 1 ? "" : getItemId(path);

    // An existing target under an unresolvable parent gives 6.
    if (targetId != null) {   // target file or dir already exists    
      if (targetParentId == null)
        return 6;
      if (overwrite) { // try deleting existing target file or dir
        if (!deleteItem(target))
          return RESULT_NOT_ALLOWED;
      }
      else
        return RESULT_EXISTS;
    }

    String url = buildItemPath(fileId);
    String method = "PATCH";
    if (!move)
      url = StringUtils.concat(url, "/copy");
    Request.Builder request = new Request.Builder().url(baseUrl + url);
    
    String actualParentId;
    String driveId;
    // targetParentId is "" for a root target, but null if the parent path cannot be resolved and
    // the target does not exist. In that case the target is not found.
    if (targetParentId == null)
      return RESULT_NOT_FOUND;
    // Only a "drive:item" parent id is split into drive and item. Any id without a colon,
    // including "" for the root, falls back to rootId and the known driveId below.
    index = targetParentId.indexOf(":");
    if ( index > 0) {
      driveId = targetParentId.substring(0, index);
      actualParentId = targetParentId.substring(index + 1);
    }
    else {
      actualParentId = "";
      driveId = "";
    }
    
    // A move is refused with 6 when the source parent's drive differs from the target drive, e.g.
    // source parent "A:1" and target parent "B:2".
    if (move) {
      index = parentId.indexOf(":");
      if (index > 0 && !parentId.substring(0, index).equals(driveId.length() > 0 ? driveId : this.driveId))
          return 6;
    }
    
    if (actualParentId.length() == 0)
      actualParentId = rootId; 
    if (driveId.length() == 0)
      driveId = this.driveId;
    String json = "";
    // The PATCH body holds only what changes: a renamed item gives {"name": "new.txt"}, a moved
    // one adds parentReference, and with neither it is "{}".
    if (move) {
      if (!fileName.equals(targetName))
        json = "{\"name\": \"" + targetName + "\"";
      else 
        json = "{";
      if (!parentId.equals(targetParentId)) {
        if (json.length() > 1)
          json = json.concat(",");
        json = json + "\"parentReference\": {\"id\": \"" + actualParentId + "\"}";
      }
      json = StringUtils.concat(json, "}");      
    }
    else {
      // A copy always sends the new name and a parentReference carrying the drive id when one is
      // known.
      method = "POST";
      json = "{\"name\": \"" + targetName + "\"," +
             "\"parentReference\": {" + 
             (driveId.length() > 0 ? "\"driveId\":\"" + driveId + "\"," : "") +  
             "\"id\": \"" + actualParentId + "\"}"+
             "}";
    }
    RequestBody body;
    try {              
      body = RequestBody.create(MediaType.parse("application/json"), json);
    } catch (Throwable e) {
      return RESULT_NOT_ALLOWED;
    }
    request.method(method, body);
    Response resp = null;
    try {
      resp = executeWithRetry(request, true, null);
    }
    catch (Exception e) {
      if (e.getMessage().length() > 0)
        logError(e.getMessage());
      return RESULT_NOT_ALLOWED;
    }
    if (resp != null) {
      int statusCode = resp.code();
      try{resp.close();}catch(Exception e){}
      if (statusCode >= 200 && statusCode < 300)
        return RESULT_OK;
      // 412 means the target already exists.
      if (!overwrite  && statusCode == 412){  // Precondition Failed: target exists
        return RESULT_EXISTS;
      }
    } 
    return RESULT_NOT_ALLOWED;
  }

  /**
   * Uploads a local file, a content: URI (read through RemoteFileReaderCallback) or, when
   * localFile is null, the caller's contentStream. Up to 1 MiB it sends one PUT. Above that, on
   * resume, or for a stream source, it opens an upload session and sends one chunk of at most
   * 33423360 bytes per call. It returns RESULT_RETRY until the last chunk has been sent. On
   * success it sets the item's modified time to localTime.
   */
  public int uploadFile(String localFile, IRemoteCopyCallback contentStream, String target, boolean overwrite, boolean resume,  long remoteSize, long localTime) {
    long startTime = SystemClock.uptimeMillis();
    if (!ensureAuthenticated())
      return 6;

    File file = null;
    boolean isContent = false;
    try {
    if (localFile != null) {
      if (localFile.startsWith("content:")) {
        MediaFileFunctions.SizeTime st = MediaFileFunctions.getSizeTime(service, localFile); // size last modified
        // For a content URI the size and time come from the media store, and an unknown size is an
        // error.
        remoteSize = -1L;
        if (st != null) {
          remoteSize = st.size;
          if (st.lastModified != -1)
            localTime = st.lastModified;
        }
        if (remoteSize < 0)
          return RESULT_ERROR;

        contentStream = new RemoteFileReaderCallback(this, localFile);
        isContent = true;
      }
      else {
        // For a local path the file must be a readable regular file; its length and modified time
        // replace the passed values.
        file = new File(localFile);
        if (!file.isFile() || !file.canRead())
          return RESULT_ERROR;
        remoteSize = file.length();
        localTime = file.lastModified();
      }
    }
    }
    catch (Exception e) {
      return RESULT_ERROR;
    }
    
    
    int slash = target.lastIndexOf('/');
    if (slash < 0)
      return 6;
    target.lastIndexOf('.');
    String targetId = getItemId(target);
    String targetName = target.substring(slash + 1);
    String targetParent = target.substring(0, slash);
    // A target directly below the root uses the root pseudo id as its parent.
    String parentId = targetParent.length() <= 1 ? ROOT_ID : getItemId(targetParent);
    if (parentId == null)
      return RESULT_NOT_ALLOWED;

    String uploadUrl;
    long uploadedSize;
    // Saved session state is read only for files above 1 MiB. Keys combine connection and target;
    // connection "Work" with target "/a/b.bin" uses "Work//a/b.bin" and "Work//a/b.bin/resumepos".
    if (remoteSize > 1024 * 1024) {
      SharedPreferences prefs = service.getSharedPreferences("Resume", Context.MODE_PRIVATE);
      // check if the upload was interrupted
      uploadUrl = prefs.getString(connectionName + "/" + target, "");

      // check if upload can be resumed
      uploadedSize = Math.abs(prefs.getLong(connectionName + "/" + target + "/resumepos", 0));
    }    
    else {
      uploadUrl = "";
      uploadedSize = 0;
    }

    if (!resume) {
      try {
        functions.progressCallback.setProgress(0);
      }
      catch (Exception e) {}
    }
    // An existing target or a saved session blocks the upload unless overwrite is set. Without
    // resume the reply is RESULT_EXISTS, or RESULT_EXISTS_RESUMABLE when a session exists; with
    // resume but no session it is RESULT_NOT_ALLOWED.
    if (targetId != null  || uploadUrl.length() > 0) { 
      // target exists
      if (overwrite) {
        if (targetId != null)
          targetId = "/" + targetId; 
        else 
          targetId = "";
      }
      else {
        if (!resume) {
          if (uploadUrl.length() == 0) 
            return RESULT_EXISTS;
          else
            return PluginFunctions.RESULT_EXISTS_RESUMABLE;
        }
        else {
          if (uploadUrl.length() == 0) {
            return RESULT_NOT_ALLOWED;
          }
        }
      }
    }
    // An existing item's id is kept only for an overwrite; otherwise the upload is addressed by
    // parent and name.
    if (!overwrite || targetId == null)
      targetId = "";

    String contentType;
    if (localFile != null)
      contentType = Utilities.getMimeType(localFile);
    else
      contentType = Utilities.getMimeType(targetName);
    // Types that cannot be derived from the name are sent as generic binary.
    if (contentType == null)
      contentType = "application/octet-stream";

    Response resp = null;    

    // When directUpload is true the data goes through an upload session in chunks; when false it
    // goes as a single PUT.
    boolean directUpload = false;
    // files above 1 MiB, resumed and streamed uploads use an upload session
    if (remoteSize > 1024 * 1024  || resume || (file == null && !isContent))
      directUpload = true;  // attempt sessions upload
    Request.Builder request;
    RequestBody body;
    long chunkSize;
    // The single PUT goes to the existing item's /content, or to parentPath:/encodedName:/content,
    // which creates the item under the parent.
    if (!directUpload) {
      String url = targetId.length() > 0 ? buildItemPath(targetId) + "/content" :
    		                               buildItemPath(parentId) + ":/" + Utilities.urlEncode(targetName) + ":/content";
      
      if (file != null)
        body = new FileRequestBody(this, MediaType.parse(contentType), file, 0, remoteSize, remoteSize, functions);
      else
          body = new RemoteCopyRequestBody(this, MediaType.parse(contentType), contentStream, 0, remoteSize, remoteSize, functions);
        request = new Request.Builder().method("PUT", body).
                          url(baseUrl + url);
      chunkSize = remoteSize;
    }
    else {
      // A new session is created with an overwrite conflict rule. Its URL is saved with offset 0
      // before any data is sent, so even an interrupted first chunk can be resumed.
      if (!resume) {
        uploadUrl = buildItemPath(parentId) + ":/" + Utilities.urlEncode(targetName) + ":/createUploadSession";
        request = new Request.Builder().url(baseUrl + uploadUrl);
        request.addHeader("X-Upload-Content-Type", contentType);
        if (localFile != null)
          request.addHeader("X-Upload-Content-Length", remoteSize + ""); // in bytes
        String json = "{\"name\": \"" + targetName + "\"," +
                       "\"@microsoft.graph.conflictBehavior\": \"overwrite\"}";
        try {              
          body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), json);
        } catch (Throwable e) {
          return RESULT_NOT_ALLOWED;
        }
        request.method("POST", body);
        resp = null;
        try {
          resp = executeRequest(request, false);
        }
        catch (Exception e) {
          if (e.getMessage().length() > 0)
            logError(e.getMessage());
          return RESULT_NOT_ALLOWED;
        }
        if (resp != null) {
          JSONTokener tokens = readJsonResponse(resp);
          if (tokens != null) {
            uploadUrl = null;
            try {
              JSONObject info = (JSONObject) tokens.nextValue();
              uploadUrl = info.getString("uploadUrl");
            } catch (Throwable e) {
            }
          }
          if (uploadUrl == null){
            logError(resp.code() + " " + resp.message());
          }
          try{resp.close();}catch(Throwable e){};
        }

        if (uploadUrl == null) {
          return RESULT_NOT_ALLOWED;  
        }
        SharedPreferences prefs = service.getSharedPreferences("Resume", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(connectionName + "/" + target, uploadUrl);
        uploadedSize = 0;
        editor.putLong(connectionName + "/" + target + "/resumepos", 0);
        editor.commit();        
      }
      // A resumed upload with no saved session URL cannot continue.
      if (uploadUrl.length() == 0)
        return RESULT_NOT_ALLOWED;  
      // chunk size is a multiple of 320 KiB
      chunkSize = Math.min(remoteSize - uploadedSize, 33423360L);
      if(file != null)
          body = new FileRequestBody(this, MediaType.parse(contentType), file, uploadedSize, chunkSize, remoteSize, functions);
      else
          body = new RemoteCopyRequestBody(this, MediaType.parse(contentType), contentStream, uploadedSize, chunkSize, remoteSize, functions);
      // The session URL is absolute and not under baseUrl, so executeWithRetry adds no headers to
      // the chunk request.
      request = new Request.Builder().method("PUT", body).url(uploadUrl);
      String range = "bytes " + uploadedSize + "-" + (uploadedSize + chunkSize - 1) + "/" + remoteSize;
      request.addHeader("Content-Range", range);
    }


    String s = accessToken;
    try {
      resp = null;
      if (directUpload) {
        // The token is cleared only for this call and restored in both the success and the failure
        // branch.
        accessToken = null; // send the chunk without an Authorization header
      }
      resp = executeWithRetry(request, false, null);
      accessToken = s;
    } catch (Exception e) {
      accessToken = s;
      if (e.getMessage().length() > 0)
        logError(e.getMessage());
      if (functions.aborted  || !directUpload) // only retry when split, else partial transfer already exists
        return RESULT_NOT_ALLOWED;
      return RESULT_RETRY; // will resume interrupted transfer
    }
    // The item id is read from the response; a body without an id leaves it null, and no modified
    // time is set then.
    JSONTokener tokens = readJsonResponse(resp);
    String id;
    if (tokens != null){
    try {
      JSONObject info = (JSONObject) tokens.nextValue();
      id = info.getString("id");
    } catch (Throwable e) {
      id = null;
    }
    }
    else
       id = null;

    int result = RESULT_NOT_ALLOWED;
    if (resp != null) {
      int statusCode = resp.code();
      try{resp.close();}catch(Throwable e){}
      if (statusCode < 200 || statusCode >= 300) { 
        // Evaluated as (not aborted and session and 5xx) or 308, so a 503 during a session and any
        // 308 both ask the caller to retry. Other failures return RESULT_NOT_ALLOWED.
        if (!functions.aborted && directUpload && statusCode  >= 500 && statusCode <= 599 || statusCode == 308) {
          return RESULT_RETRY;
        }
      }
      else {
        // The offset moves forward by the whole chunk just sent; progress is that fraction of
        // remoteSize for a session and 100 for a single PUT.
        uploadedSize += chunkSize;
        try {
          functions.progressCallback.setProgress(directUpload ? Utilities.min(100, (int)(uploadedSize * 100.0 / remoteSize)) : 100);
        }
        catch (Exception e) {}
        if (directUpload) {
          SharedPreferences prefs = service.getSharedPreferences("Resume", Context.MODE_PRIVATE);
          Editor editor = prefs.edit();
          // The new offset is saved while data remains, and RESULT_RETRY makes the caller send the
          // next chunk. After the last chunk both keys are removed.
          if (uploadedSize < remoteSize)
            editor.putLong(connectionName + "/" + target + "/resumepos", uploadedSize);
          else {
            editor.remove(connectionName + "/" + target);
            editor.remove(connectionName + "/" + target + "/resumepos");
          }
          editor.commit();
          if (uploadedSize < remoteSize)
            return RESULT_RETRY;
        }
        result = RESULT_OK;
      }
    }
    else
      result = RESULT_OK;

    if (result == RESULT_OK){
      if (id != null && localTime != 0)
        updateLastModified(id, localTime);
      // The logged size is this call's chunk, which for a single PUT is the whole file.
      long rest = chunkSize;
      logTransfer(localFile != null ? localFile : "plugin", target, rest, abs(SystemClock.uptimeMillis() - startTime));
    }
    return result;
  }

  /**
   * Counts any active network as available; it does not test whether a server is reachable.
   */
  public boolean isNetworkAvailable(){
    connected = false;
    try
    {
      ConnectivityManager connMgr = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
      connected = networkInfo != null;
    }
    catch(Exception e)
    {
      connected = false;
    }
    return connected;
  }

  /**
   * Cancels every call queued or running on the client and drops it, so the next
   * ensureAuthenticated builds a new one.
   */
  public void cancelCall(){
    if (activeCall != null){
      try{
    if (activeCall.dispatcher() != null){
      activeCall.dispatcher().cancelAll();
      }
      }
      catch(Throwable e){}
      activeCall = null;
    }
  }
  
  /**
   * The body is closed only together with a non-null stream.
   */
  public void closeStreams(InputStream is, ResponseBody sb) {
    if (is != null) {
      try {
        is.close();
      } catch(Throwable e){}
      try {
        if (sb != null)
          sb.close();
      } catch(Throwable e){}
    }
  }

  /**
   * Besides setting the flag, a cancel aborts running calls on the client but keeps the client for
   * later requests.
   */
  public void setCancelled(boolean cancel) {
    cancelled = cancel;
    if (cancelled) {
      try{
        if (activeCall != null && activeCall.dispatcher() != null) {
          activeCall.dispatcher().cancelAll();
        }
      }
      catch(Exception e){ 
      }
    }
  }

  public boolean isConnected() {
    return connected;
  }

  /**
   * Exchanges a refresh token, or an authorization code when useRefreshToken is false, at the
   * login host's token endpoint and returns the access token or null. It reconnects to the login
   * host, so activeCall and baseUrl point there afterwards. With stayLoggedIn the new refresh
   * token is stored. With a master password it goes to the PASSWORD_STORE dialog, and a reply of
   * "1" leaves only the tab marker in settings.
   */
  String requestToken(String token, boolean useRefreshToken) {
    String postData;
    String result = null;
    if (useRefreshToken)
      postData = "client_id=" + clientId + "&" + "scope=user.read%20Files.ReadWrite.All&redirect_uri=http%3A%2F%2Flocalhost" + "&" +
                 "refresh_token=" + token + "&client_secret=" + clientSecret + "&grant_type=refresh_token";
    else
      postData = "client_id=" + clientId + "&" + "scope=user.read%20Files.ReadWrite.All&redirect_uri=http%3A%2F%2Flocalhost" + "&" +
                 "code=" + token + "&client_secret=" + clientSecret + "&grant_type=authorization_code";
    RequestBody body;
    Response resp = null;
    try {
      if (!this.connectTo("login.microsoftonline.com")) 
        return null;
      body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postData);
    } catch (Throwable e) {
      return null;
    }       
    Request.Builder request = new Request.Builder().method("POST", body).
                      url(baseUrl + "/common/oauth2/v2.0/token");    
    try {
      resp = executeRequest(request, true);
    }
    catch (Exception e) {
      if (e.getMessage().length() > 0)
        logError(e.getMessage());
      return null;
    }
    if (resp == null)  
      return result;
    String text = resp.code() + " " + resp.message(); 
    // The status line is logged at level 3 on every exchange.
    logRemote(3, "Getting access token from " + (useRefreshToken ? "refresh token..." : "code...") + text);
    JSONTokener tokens = readJsonResponse(resp);
    if (tokens != null){
      JSONObject info;
      try {
        info = (JSONObject) tokens.nextValue();
        result = info.getString("access_token");
        if (result == null)
          return null;
      } catch (Exception e) {
        return null;
      }
      try {
        if (settings.stayLoggedIn) { // store refresh_token for later use
          String refreshToken = info.getString("refresh_token");
          if (settings.masterPass){
            try{
              text = functions.dialogCallback.showDialog(PluginFunctions.PASSWORD_STORE, settings.connectionName, refreshToken);
              if (text!= null && text.equals("1"))
                settings.refreshToken = "\t";
            }
            catch(Exception e){}   
          }
          else
            settings.refreshToken = refreshToken;
        }
        // Settings are saved after a successful parse even when stayLoggedIn is off.
        settings.save();
      } catch (Throwable t) {
      }
    }
    return result;
  }


  /**
   * Lists one directory page by page into PluginItems with name, time, size, directory flag and
   * attributes. It sorts them and gives duplicate names an index suffix. It then refills the
   * directory's cache with the names shown and clears each item's id. It returns null when
   * authentication fails, the id is unknown, no page was read or the listing was cancelled.
   */
  public List listItems(String path) {
    if (!ensureAuthenticated())  
      return null;
    // resolve file name
    String id = getItemId(path);
    if (id == null)
      return null;
    String drive = "";
    if(path.length() <= 1)
        drive = null;

    JSONTokener tokens;
    List result = null;
    // nextUrl will be non-null after the first iteration when the response is larger
    // than allowed in one response
    String nextUrl = null;
    String newDriveId = null;
    // fm1 parses times ending in Z as UTC, and fm2 parses times with a numeric offset such as
    // +0000.
    SimpleDateFormat fm1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");    
    SimpleDateFormat fm2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    do {
      String pagedUrl = null;
      if (nextUrl != null){
        if (nextUrl.startsWith("https://")){
          int index = nextUrl.indexOf("/", 8);
          if (index > 0)
            nextUrl = nextUrl.substring(index); // skip https://<network address>
        }
      }
      else {
        // The shared pseudo folder is queried with a field selection and up to 1000 entries per
        // page.
        if (id.equals(SHARED_ID))
          nextUrl = buildItemPath(id) + "?select=folder,name,id,size,@microsoft.graph.downloadUrl,fileSystemInfo,lastModifiedDateTime,remoteItem,parentReference&top=1000";
        else
        nextUrl = buildItemPath(id) + "/children";
      }
      tokens = null;
      if (nextUrl != null){
        tokens = fetchJson(nextUrl);
      }
      if (tokens != null) {    
        if (result == null)
          result = new ArrayList();
        try {
          JSONObject json = (JSONObject) tokens.nextValue();
          if (path.length() <= 1 && pagedUrl == null) {
            rootId = json.optString("id");
          }          
          pagedUrl = null;
          try{
            pagedUrl = json.getString("@odata.nextLink"); // when present, this is the URL of the next page
          }
          catch(Exception e){}
          JSONArray array = json.optJSONArray("value");
          if (array != null) {
            for (int i = 0; i < array.length(); i++) {
              JSONObject item = null;
              try {
                item = array.optJSONObject(i); 
              }
              catch (Throwable e) {}
              if (item != null) {
                try {
                  PluginItem d = new PluginItem();
                  d.name = item.optString("name");
                  String lastModified;
                  if (!item.isNull("fileSystemInfo")){
                    lastModified = item.getJSONObject("fileSystemInfo").optString("lastModifiedDateTime");
                  }
                  else
                    lastModified = null;
                        
                  // When fileSystemInfo has no time, the item's own lastModifiedDateTime is used.
                  if (lastModified == null || lastModified.length() == 0){ // alternative location for last modified info
                    if (!item.isNull("lastModifiedDateTime"))
                      lastModified = item.optString("lastModifiedDateTime");
                  }

                  // A Z time with a '.' at index 19 is cut to its first 19 characters plus Z, so
                  // fractional seconds are dropped before parsing. Unparsable times give -1.
                  if (lastModified.endsWith("Z")) {
                    if (lastModified.length() > 20 && lastModified.charAt(19) == '.')
                      lastModified = lastModified.substring(0, 19) + "Z";
                    fm1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try{
                      d.modifiedTime = fm1.parse(lastModified).getTime();
                    }
                    catch(Throwable e){  
                      d.modifiedTime = -1;
                    }
                  }
                  else {
                    if (lastModified.length() > 23){
                      if (lastModified.charAt(21) == '.')
                        lastModified = lastModified.substring(0, 19) + lastModified.substring(0, 23);
                    }
                    fm2.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try{
                      d.modifiedTime = fm2.parse(lastModified).getTime();
                    }
                    catch(Throwable f){  
                      d.modifiedTime = -1;
                    }
                  }

                  // Folders get attribute bit 16 and no size. Items flagged as shared also get bit
                  // 0x20.
                  d.directory = !item.isNull("folder");
                  if (!d.directory)
                    d.size = item.optLong("size");
                  String url = "";
                  if (d.directory) { 
                    d.attributes = 16;
                    url = null; 
                  }
                  else {
                    try{
                      url = item.optString("@microsoft.graph.downloadUrl");
                    }
                    catch(Throwable e){}
                  }
                  try{
                    if (item.optBoolean("shared", false)){
                      d.attributes |= 0x20;
                    }
                  }
                  catch(Throwable e){}

                  String itemId = item.optString("id");
                  // A remote item takes its folder flag, size and "driveId:itemId" id from
                  // remoteItem instead of the outer entry.
                  if (!item.isNull("remoteItem")) {
                    // item of another drive: use its drive id and item id
                    itemId = "";
                    try {
                      JSONObject remoteItem = item.getJSONObject("remoteItem");
                      if (!remoteItem.isNull("folder")) {
                        d.directory = true;
                        d.attributes |= 16;
                      }
                      String remoteDrive = "";
                      if (!remoteItem.isNull("parentReference")){
                        JSONObject reference = remoteItem.getJSONObject("parentReference");
                        remoteDrive = reference.optString("driveId");
                      }
                      if (remoteDrive.length() > 0)
                        remoteDrive = remoteDrive + ":";
                      itemId = remoteDrive + remoteItem.optString("id");
                      if (!remoteItem.isNull("size"))
                        d.size = remoteItem.optLong("size");
                    }
                    catch (Throwable e) {}
                  }
                  else if (itemId != null && !item.isNull("parentReference")){
                    JSONObject reference = item.getJSONObject("parentReference");
                    String drive_id = reference.optString("driveId");
                    if (drive_id.length() > 0)
                      itemId = drive_id + ":" + itemId;
                    // As in loadChildren, the first root child supplies the root folder id and
                    // drive id, which are applied after paging.
                    if(drive == null) {
                      drive = reference.optString("id");
                      newDriveId = drive_id;
                    }
                  }
                  if (itemId != null) {
                    // Files store "id<TAB>downloadUrl", the form getItemId and getDownloadUrl
                    // expect in the cache.
                    if (url != null && url.length() > 0)
                      itemId = itemId + "\t" + url;
                    d.id = itemId;
                  }
                  result.add(d);
                } catch (Throwable e) {}
              }
            }
          }
        } catch (JSONException e) {
        }
        // Reports the running item count after each page.
        try{functions.progressCallback.updateProgress(3, "GET " + path + "  (" + result.size() + ")");}catch(Throwable e){}
      }
      nextUrl = pagedUrl;
    } while (nextUrl != null && !cancelled);

    if (result == null || cancelled)
      return null;
    if (drive != null && drive.length() > 0)
      rootId = drive;
    if (newDriveId != null)      
      driveId = newDriveId;

    // the item ids (with the download URLs) are only kept in the cache
    Hashtable cache = getChildCache(path);
    cache.clear();
    // Equal names are ordered by id, so each duplicate keeps the same index suffix across
    // listings.
    Collections.sort(result, new SortByNameComparator());

    // give duplicate names a free [n] index before the extension
    String previousName = "";
    String previousDir = "";
    int suffix = 0;
    int count = result.size();
    // For sorted names "a.txt", "a.txt", "a.txt" this gives "a.txt", "a[1].txt", "a[2].txt". A
    // name that already exists later in the list, such as "a[1].txt", sorts after "a.txt", is
    // found by the inner scan and is skipped, so the next index is tried.
    for (int i = 0; i < count; i++) {
      PluginItem d = (PluginItem)result.get(i);
      String s = stripExtension(d.name);
      if (!s.equals(previousDir)) {
        suffix = 1;
      }
      if (d.name.equals(previousName)) {
        String extension = getExtension(d.name);
        String newName;
        boolean taken;
        do {
          String dirName = stripIndexSuffix(s);
          newName = s + "[" + suffix + "]" + extension;
          suffix++;
          taken = false;
          for (int j = i + 1; j < count; j++) {
            if (((PluginItem)result.get(j)).name.equals(newName)) {
              taken = true;
              break;
            }
            if (!dirName.equals(stripIndexSuffix(stripExtension(d.name))))
              break;
          }
        } while (taken);
        d.name = newName;
      }
      else {        
        previousName = d.name;
      }
      previousDir = s;
    }

    if (!path.equals("/"))
      previousDir = path + "/";
    else
      previousDir = "/";

    // The cache maps each shown, possibly renamed, name to its id. Ids and download URLs are kept
    // only there, not in the returned items.
    for (int i = 0; i < result.size(); i++) {
      PluginItem d = (PluginItem)result.get(i);
      cache.put(d.name, d.id);
      d.id = null;
      }
    return result;
  }

  /**
   * Orders items by ordinal, case-sensitive name comparison, and equal names by id when both ids
   * are present.
   */
  public class SortByNameComparator implements Comparator {
    public int compareItems(PluginItem a, PluginItem b) {
      int result = a.name.compareTo(b.name);
      if (result == 0) {
        if (a.id != null && b.id != null) {
          result = a.id.compareTo(b.id);
        }
      }
      return result;
    }

    @Override
    public int compare(Object _a, Object _b) {
      return compareItems((PluginItem)_a, (PluginItem)_b);
    }
  }

  /**
   * Returns the download URL stored after the tab in the item's cache entry. It returns null for
   * folders and for names that cannot be resolved. It also resets cancelled, and both download
   * methods call it before transferring.
   */
  public String getDownloadUrl(String pathname) {
    String result = null;
    cancelled = false;
    String id = resolveItemId(pathname);
    if (id != null) {
      int index = id.lastIndexOf("\t");
      if (index > 0)
        result = id.substring(index + 1);
    }
    return result;
  }

  /**
   * Counts slashes in all characters except the last, so "/a/b/" gives 2.
   */
  int countSlashes(String s) {
    int count = 0;
    for (int i = 0, length = s.length() - 1; i < length; i++) {
      if (s.charAt(i) == '/')
        count++;
    }
    return count;
  }

  /**
   * Keeps one cookie list for every host and sends all stored cookies with each request. A new
   * cookie replaces the stored one of the same name. connectTo creates a fresh jar for each
   * client.
   */
  public class MyCookieJar implements CookieJar {

    private ArrayList cookies;

    public MyCookieJar()
    {
      cookies = new ArrayList();
    }

    @Override
    public List loadForRequest(HttpUrl url) {
      if(cookies != null)
        return cookies;
      else
        return new ArrayList();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List c) {
      for(int i = 0; i < c.size(); i++) {
        Cookie newCookie = (Cookie)c.get(i);
        try {
          String newName = newCookie.name();
          for(int j = 0; j < cookies.size(); j++) {
            if(newName.equals(((Cookie)cookies.get(j)).name())) {
              cookies.remove(j);
                break;
            }
          }
          cookies.add(newCookie);
        }
        catch (Throwable e) {};
      }
    }

  }

  /**
   * Sets IPV4_FLAG or IPV6_FLAG for each address family found on interfaces other than "lo" and
   * "dummy*". Loopback and link-local addresses are ignored, and a 4-byte address counts as IPv4.
   * Errors are ignored, and 0 means no usable address was found.
   */
  int getLocalAddressFlags(){
    int flags = 0;
    try{
      for (NetworkInterface iface: Collections.list(NetworkInterface.getNetworkInterfaces())) {
        try{
          Collections.list(iface.getInetAddresses());
          if (!iface.getName().startsWith("dummy") && !iface.getName().equals("lo")) {
            for (InetAddress addr: Collections.list(iface.getInetAddresses())) {
              if (!addr.isLoopbackAddress()) {
                addr.getHostAddress();
                if (addr.getAddress() != null && !addr.isLinkLocalAddress() && !addr.isLoopbackAddress()) {
                  if (addr.getAddress().length == 4)
                    flags |= IPV4_FLAG;              
                  else
                    flags |= IPV6_FLAG;              
                }
              }
            }
          }
        }catch(Throwable e){}
      }
    }
    catch(Throwable e){}
    return flags;
  }

    /**
     * Stores the connection name and the service singleton, and loads this connection's settings;
     * no network access happens here.
     */
    public WindowsLiveConnection(ContextWrapper context, final PluginFunctions functions, final String connectionName) {
        this.connectionName = connectionName;
        service = PluginService.getInstance();
        this.functions = functions;
        settings = new ConnectSettings(context, this.connectionName);
        service.getString(R.string.oldNameLookup);
    }
}
