package com.android.tcplugins.FileSystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.RemoteException;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.ghisler.tcplugins.WindowsLive.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class PluginFunctions extends IPluginFunctions.Stub {
    PluginService service = null;
    public boolean aborted = false;
    IRemoteProgressCallback progressCallback = null;
    IRemoteDialogCallback dialogCallback = null;
    private String newItemLabel = "";
    private String currentServer = "";
    private boolean receiverRegistered = false;
    Hashtable connections = null;
    WindowsLiveConnection connectingConnection = null;
    String serverAddress = null;
    boolean allowViaPhone = false;
    File sharedPrefFiles[] = null;
    BroadcastReceiver receiver = new PasswordActionReceiver(this);

    // Transfer mode bits:
    private static final int MODE_MOVE = 1;
    private static final int MODE_OVERWRITE = 2;
    private static final int MODE_RESUME = 4;
    private static final int MODE_EXISTS_SAME_CASE = 8;
    private static final int MODE_EXISTS_DIFFERENT_CASE = 16;

    // Progress, result and dialog codes:
    public static final int LOG_CONNECT = 1;
    public static final int LOG_DISCONNECT = 2;
    public static final int LOG_DETAILS = 3;
    public static final int ACTION_FOUR = 4;
    public static final int RESULT_OK = 0;
    public static final int ACTION_FIVE = 5;
    public static final int RESULT_EXISTS = 1;
    public static final int ACTION_SIX = 6;
    public static final int RESULT_NOT_FOUND = 2;
    public static final int ACTION_SEVEN = 7;
    public static final int RESULT_ERROR = 3;
    public static final int ACTION_EIGHT = 8;
    public static final int RESULT_NOT_ALLOWED = 4;
    private static final int DIALOG_INPUT = 0;
    public static final int RESULT_ABORTED = 5;
    private static final int SLOT_ONE = 1;
    public static final int RESULT_NOT_SUPPORTED = 6;
    private static final int SLOT_TWO = 2;
    public static final int RESULT_EXISTS_RESUMABLE = 7;
    private static final int SLOT_THREE = 3;
    public static final int CODE_EIGHT = 8;
    private static final int SLOT_FOUR = 4;
    public static final int DIALOG_NO_INTERNET = 9;
    private static final int SLOT_FIVE = 5;
    public static final int CODE_TEN = 10;
    private static final int SLOT_SIX = 6;
    public static final int PASSWORD_STORE = 101;
    private static final int SLOT_SEVEN = 7;
    public static final int PASSWORD_LOAD = 102;
    private static final int EXEC_OK = 0;
    public static final int PASSWORD_LOAD_FOR_SETTINGS = 103;
    private static final int EXEC_ERROR = 1;
    public static final int PASSWORD_COPY = 104;
    private static final int EXEC_STAY_IN_PATH = -1;
    public static final int PASSWORD_MOVE = 105;
    private static final int EXEC_NEW_PATH = -2;
    public static final int PASSWORD_DELETE = 106;
    public static final int LANGUAGE_ACTION = 4096;

    // Capability bits reported by getStatus():
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
    public static final int FLAG_128 = 128;
    public static final int FLAG_256 = 256;
    public static final int FLAG_512 = 512;
    public static final int FLAG_1024 = 1024;
    public static final int FLAG_2048 = 2048;
    public static final int FLAG_4096 = 4096;
    public static final int FLAG_8192 = 8192;
    public static final int FLAG_16384 = 16384;
    public static final int FLAG_32768 = 32768;
    public static final int FLAG_131072 = 131072;
    public static final int FLAG_262144 = 262144;
    public static final int FLAG_524288 = 524288;
    public static final int FLAG_1048576 = 1048576;
    public static final int FLAG_2097152 = 2097152;
    public static final int FLAG_4194304 = 4194304;
    public static final int FLAG_8388608 = 8388608;
    public static final int FLAG_16777216 = 16777216;

    public static final int FLAG_2048_ALT = FLAG_2048;
    public static final int THEME_MODE = (FLAG_4096 | FLAG_1);    // theme selection passed to setViewMode()

    public PluginFunctions(PluginService service) {
        try {
            StrictMode.setVmPolicy(
                    new StrictMode.VmPolicy.Builder(StrictMode.getVmPolicy()).detectLeakedClosableObjects()
                            .build()
            );
            Class.forName("dalvik.system.CloseGuard")
                    .getMethod("setEnabled", boolean.class)
                    .invoke(null, true);
        } catch (Throwable e) {
        }
        this.service = service;
        newItemLabel = service.getString(R.string.newItem);
    }

    final WindowsLiveConnection getConnection(String server) {
        if (connections == null)
            return null;
        return (WindowsLiveConnection) connections.get(server);
    }

    // Returns -1 if the name is no backup/restore request, otherwise a length or 0 on failure.
    private int handleBackupRestore(String remoteName, String[] localName, int mode) {

        // handle backup/restore of the settings files
        try {
            if (!remoteName.startsWith("backup:") && !remoteName.startsWith("restore:"))
                return -1;
            String callerPackageName = PluginService.getInstance().getPackageManager().getNameForUid(Binder.getCallingUid());
            if (!callerPackageName.equals("example.filemanager.app")) {
                return 0;
            }
            boolean hit = Utilities.isTrustedPackage(service, callerPackageName);
            if (!hit)
                return 0;
            String sharedPrefsFolderName = null;
            try {
                String dataDir = Utilities.normalizePath(service.getApplicationContext().getFilesDir().getAbsolutePath());
                int lastSlash = dataDir.lastIndexOf('/');
                if (lastSlash > 0) {
                    sharedPrefsFolderName = dataDir.substring(0, lastSlash + 1) + "shared_prefs";
                }
            } catch (Exception e) {
            }
            if (sharedPrefsFolderName == null)
                return 0;

            if (sharedPrefFiles == null) {
                File prefsFolder = new File(sharedPrefsFolderName);
                if (!prefsFolder.exists()) {
                    prefsFolder.mkdirs();
                }
                sharedPrefFiles = prefsFolder.listFiles();
            }

            if (remoteName.startsWith("restore:") && !remoteName.contains("/..")
                    && !remoteName.startsWith("restore:..")) {
                String fileName = remoteName.substring(8);
                File f = new File(sharedPrefsFolderName + "/" + fileName);
                if (localName[0].getClass() == null) {
                    return 0;
                }
                if (f.exists()) {
                    return 0;
                }
                FileOutputStream writer = new FileOutputStream(f);
                byte out[] = Utilities.stringToBytes(localName[0], "UTF-8");
                try {
                    writer.write(out);
                } finally {
                    writer.close();
                }
                return out.length;
            }
            String fileName = remoteName.substring(7);
            if (fileName.equals("name")) {
                if (sharedPrefFiles != null) {
                    if (mode == -1) {
                        return 100000 + sharedPrefFiles.length;
                    }
                    if (mode >= 0 && mode < sharedPrefFiles.length) {
                        localName[0] = sharedPrefFiles[mode].getAbsolutePath();
                        return localName[0].length();
                    }
                }
                return 0;
            }
            File f = new File(fileName);
            if (f.isFile() && f.length() < 0x100000) {
                FileInputStream reader = new FileInputStream(f);
                int length = (int) f.length();
                byte[] payload = new byte[length];
                int read;
                try {
                    read = Utilities.readFully(reader, payload, 0, length);
                } finally {
                    reader.close();
                }
                if (read > 0) {
                    localName[0] = Utilities.bytesToString(payload, "UTF-8");
                    return localName[0].length();
                }
            }
            return 0;
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    private void showLoadingIfStale() {
        long currentTime = System.currentTimeMillis();
        long timeDiff = Math.abs(currentTime - ForegroundService.lastStartTime);
        if (timeDiff > 3 * 60 * 60 * 1000) {
            Intent intent = new Intent(service, LoadingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra", currentServer);
            startActivitySafely(intent);
            ForegroundService.lastStartTime = currentTime;
        }
    }

    // lists the connections at "/" or the contents of a remote folder
    @Override
    public List listFiles(String remoteName) throws RemoteException {
        try {
            progressCallback.updateProgress(LOG_DETAILS, "LIST " + remoteName);
            List list = null;

            if (remoteName.equals("/")) {
                list = MultiServer.listConnections(service);
                if (list != null && list.size() > 0) {
                    ((PluginItem) list.get(0)).name = newItemLabel;
                }
                PluginItem item = new PluginItem();
                item.name = "<" + service.getString(R.string.about) + " & Privacy>";
                item.path = " ";
                item.attributes = 1;
                list.add(item);
                return list;
            }
            if (!Utilities.checkAccess(service, this) && Utilities.getSdkVersion() < 33) {
                return null;
            }

            String server = MultiServer.getFirstSegment(remoteName);
            currentServer = server;

            WindowsLiveConnection connection = getConnection(server);
            loadPreferences();

            if (connection == null) {

                // create a connection
                if (Build.VERSION.SDK_INT >= 21) {
                    Intent intent = new Intent(service, LoadingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("extra", server);
                    startActivitySafely(intent);
                }

                connection = new WindowsLiveConnection(service, this, server);
                connectingConnection = connection;
                if (!connection.isNetworkAvailable())
                    if (dialogCallback.showDialog(DIALOG_NO_INTERNET, "LAN", service.getString(R.string.noInternet) + '\n' + service.getString(R.string.turnOnNow)) != null)
                        connection.enableWifi();
                connectingConnection = null;
                if (!connection.connected) {
                    service.removeForegroundItem(server);
                    return null;
                }
                putConnection(server, connection);
                String message = "CONNECT " + server;
                progressCallback.updateProgress(LOG_CONNECT, message);

            } else {
                showLoadingIfStale();
                if (!connection.isConnected()) {
                    connection.isNetworkAvailable();
                }
            }
            remoteName = MultiServer.getRemainingPath(remoteName);
            list = connection.listItems(remoteName);
            if (list == null) {
                service.removeForegroundItem(server);
            } else if (remoteName.equals("/")) {
                // add the <shared> entry to the root listing
                PluginItem item = new PluginItem();
                item.name = "<shared>";
                item.path = " ";
                item.attributes = 1;
                item.selected = true;
                list.add(item);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    // user has pressed STOP
    @Override
    public void setFileFlag(String name, boolean aborted) throws RemoteException {
        try {
            this.aborted = aborted;
            WindowsLiveConnection connection = getConnection(MultiServer.getFirstSegment(name));
            if (connection != null) {
                connection.setCancelled(aborted);
            }
            WindowsLiveConnection connecting = this.connectingConnection;
            if (connecting != null) {
                connecting.setCancelled(aborted);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public Bitmap getThumbnail(String name) throws RemoteException {
        try {
            // only top-level connection entries get an icon
            int serviceSlash = name.lastIndexOf('/');
            if (serviceSlash == 0 || name.indexOf('/', 1) == name.length() - 1) {
                String server = MultiServer.getFirstSegment(name);
                if (server != null && server.length() > 0) {
                    BitmapDrawable drawable = (BitmapDrawable) service.getResources().getDrawable(R.drawable.connection);
                    Bitmap bitmap = drawable.getBitmap();
                    if (bitmap != null) {
                        return Utilities.scaleBitmap(bitmap, service.getResources().getDisplayMetrics().density);
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    // downloads a remote file to a local file
    @Override
    public int transferFiles(String remoteName, String localName[], int mode, long fileSize, long wasSoFar) throws RemoteException {
        try {
            int backupResult = handleBackupRestore(remoteName, localName, mode);
            if (backupResult >= 0)
                return backupResult;
            boolean overwrite = (mode & MODE_OVERWRITE) != 0;
            boolean resume = (mode & MODE_RESUME) != 0;
            boolean removeOnComplete = (mode & MODE_MOVE) != 0;
            if (remoteName.length() < 3)
                return RESULT_NOT_FOUND;
            // the entry for a new connection is no file
            if (remoteName.substring(1).compareTo(newItemLabel) == 0)
                return RESULT_NOT_FOUND;
            String title = remoteName;
            progressCallback.showMessage(title, localName[0]);
            if (aborted)
                return RESULT_ABORTED;
            progressCallback.updateProgress(LOG_DETAILS, "GET " + remoteName + (overwrite ? " (overwrite)" : ""));
            WindowsLiveConnection connection = getConnection(MultiServer.getFirstSegment(remoteName));
            if (connection == null)
                return RESULT_ERROR;
            remoteName = MultiServer.getRemainingPath(remoteName);

            // network is down, connection lost, server error, try again:
            int tries_left = 5;
            long start_time = SystemClock.uptimeMillis();
            int retval = 0;
            do {
                showLoadingIfStale();
                start_time = SystemClock.uptimeMillis();
                retval = connection.uploadOrDownload(remoteName, localName, overwrite, fileSize, wasSoFar, resume, false);
                if (retval == WindowsLiveConnection.RESULT_RETRY) {
                    if (SystemClock.uptimeMillis() > start_time + 10000) { // reset the retries after an attempt that ran for more than 10 s
                        tries_left = 5;
                    }
                    if (tries_left > 0) {
                        if (!connection.isNetworkAvailable()) {
                            if (dialogCallback.showDialog(DIALOG_NO_INTERNET, "Windows live", service.getString(R.string.noInternet) + '\n' + service.getString(R.string.turnOnNow)) != null)
                                connection.enableWifi();
                            Thread.sleep(2000);
                            tries_left = 5;
                        }
                        tries_left--;
                        resume = true;
                    }
                    retval = RESULT_NOT_ALLOWED;
                } else {
                    tries_left = 0;
                }
            } while (tries_left > 0 && !aborted);

            if (retval == WindowsLiveConnection.RESULT_RETRY)
                retval = RESULT_ERROR;
            if (retval != 0 && aborted)
                return RESULT_ABORTED;

            if (retval == 0 && removeOnComplete)
                connection.deleteItem(remoteName);

            return retval;
        } catch (Exception e) {
            return RESULT_ERROR;
        }
    }

    // copies, moves or renames within one connection, or copies a connection entry
    @Override
    public int writeFile(String sourceFile, String destinationFile, boolean isDirectory, boolean isMove, long wasSoFar, long totalSize) throws RemoteException {
        try {
            String serverRemote = MultiServer.getFirstSegment(sourceFile);
            WindowsLiveConnection connection = getConnection(serverRemote);
            String serverTarget = MultiServer.getFirstSegment(destinationFile);
            WindowsLiveConnection targetConnection = getConnection(serverTarget);
            String itemRemoteSource = MultiServer.getRemainingPath(sourceFile);
            String itemRemoteDest = MultiServer.getRemainingPath(destinationFile);

            if (itemRemoteSource.length() == 0 && itemRemoteDest.length() == 0 && !serverRemote.equals(serverTarget)) {
                // renamed on top level?
                if (MultiServer.connectionExists(service, serverTarget)) {
                    return RESULT_EXISTS;
                }
                if (MultiServer.copyConnection(service, serverRemote, serverTarget)) {
                    if (isDirectory) {
                        dialogCallback.showDialog(PASSWORD_MOVE, serverRemote, serverTarget);
                        MultiServer.deleteConnection(service, serverRemote);
                    } else {
                        dialogCallback.showDialog(PASSWORD_COPY, serverRemote, serverTarget);
                    }
                    return RESULT_OK;
                }
                return RESULT_NOT_FOUND;
            }

            if (!serverRemote.equals(serverTarget)) {
                return RESULT_NOT_SUPPORTED;
            }
            if (connection == null || targetConnection == null)
                return RESULT_NOT_FOUND;
            if (isDirectory && (connection != targetConnection) && isDirectory)
                return RESULT_NOT_SUPPORTED;

            {
                int result = connection.copyItem(itemRemoteSource,
                        itemRemoteDest,
                        isDirectory,
                        isMove,
                        targetConnection);
                if (result == -1)
                    return RESULT_EXISTS;
                else
                    return (result == 0) ? RESULT_OK : RESULT_NOT_FOUND;
            }
        } catch (Exception e) {
            return RESULT_NOT_FOUND;
        }
    }

    // switches the language (LANGUAGE_ACTION) or the theme (THEME_MODE)
    @Override
    public void setViewMode(String name, int mode, int flags) throws RemoteException {
        if (flags == LANGUAGE_ACTION) {
            try {
                String oldLanguage = "";
                if (service != null && service.locale != null) {
                    oldLanguage = service.locale.getLanguage();
                }
                // only when changed
                if (!name.equalsIgnoreCase(oldLanguage)
                        && (name.length() > 0 || service.locale != null)) {
                    if (name.length() > 0)
                        service.locale = new Locale(name);
                    else
                        service.locale = service.systemLocale;
                    Locale.setDefault(service.locale);

                    Configuration config = new Configuration(service.getBaseContext().getResources().getConfiguration());
                    config.locale = service.locale;
                    service.getBaseContext().getResources().updateConfiguration(config, service.getBaseContext().getResources().getDisplayMetrics());
                    newItemLabel = service.getString(R.string.newItem);
                }
            } catch (Exception e) {
            }
        } else if (flags == THEME_MODE) {
            int newThemeIndex = name.equals("LIGHT") ? 1 : 0;
            PluginService.getInstance().themeIndex = newThemeIndex;
        }
    }

    // uploads a local file, removes it on completion when moving
    @Override
    public int openFile(String localName, String remoteName, int mode) throws RemoteException {

        boolean overwrite = (mode & MODE_OVERWRITE) != 0;
        boolean resume = (mode & MODE_RESUME) != 0;
        boolean removeOnComplete = (mode & MODE_MOVE) != 0;

        try {
            if (remoteName.length() < 3)
                return RESULT_NOT_ALLOWED;
            String title = remoteName;
            progressCallback.updateProgress(LOG_DETAILS, "PUT " + title);
            WindowsLiveConnection connection = getConnection(MultiServer.getFirstSegment(remoteName));
            if (connection == null)
                return RESULT_ERROR;
            String remotePath = MultiServer.getRemainingPath(remoteName);
            if ((mode & (MODE_EXISTS_SAME_CASE | MODE_EXISTS_DIFFERENT_CASE)) != 0)
                if (!overwrite && !resume)
                    return RESULT_EXISTS;
            progressCallback.showMessage(localName, remoteName);
            if (aborted)
                return RESULT_ABORTED;
            int retval = 0;
            // network is down, connection lost, server error, try again:
            int tries_left = 5;
            long start_time = SystemClock.uptimeMillis();
            do {
                showLoadingIfStale();
                retval = connection.uploadFile(localName, null, remotePath, overwrite, resume, 0, 0);
                if (retval == WindowsLiveConnection.RESULT_RETRY) {
                    if (SystemClock.uptimeMillis() > start_time + 10000) { // reset the retries once 10 s have passed since the start
                        tries_left = 5;
                    }
                    if (tries_left > 0) {
                        if (!connection.isNetworkAvailable()) {
                            if (dialogCallback.showDialog(DIALOG_NO_INTERNET, "Windows live", service.getString(R.string.noInternet) + '\n' + service.getString(R.string.turnOnNow)) != null)
                                connection.enableWifi();
                            Thread.sleep(2000);
                            tries_left = 5;
                        }
                        tries_left--;
                        resume = true;
                    }
                    retval = RESULT_NOT_ALLOWED;
                } else {
                    tries_left = 0;
                }
            } while (tries_left > 0);

            if (retval == WindowsLiveConnection.RESULT_RETRY) {
                retval = RESULT_NOT_ALLOWED;
            }
            if (retval == 0 && removeOnComplete) {
                File f = new File(localName);
                f.delete();
            }
            return retval;
        } catch (Exception e) {
            return RESULT_NOT_FOUND;
        }
    }

    @Override
    public String getDisplayName(String name) throws RemoteException {
        return null;
    }

    // disconnects from the given connection
    @Override
    public String getPath(String remoteName) throws RemoteException {
        try {
            String server = MultiServer.getFirstSegment(remoteName);
            // disconnect from the server
            WindowsLiveConnection connection = getConnection(server);
            if (connection != null) {
                connection.cancelCall();
                putConnection(server, null);
            }
            service.removeForegroundItem(server);
            progressCallback.updateProgress(LOG_DISCONNECT, "DISCONNECT " + server);
        } catch (Exception e) {
        }
        return "/";
    }

    @Override
    public void setCallbacks(IRemoteProgressCallback callback, IRemoteDialogCallback dialogCallback) throws RemoteException {
        progressCallback = callback;
        this.dialogCallback = dialogCallback;
    }

    @Override
    public boolean isDirectory(String name) throws RemoteException {
        return exists(Utilities.normalizePath(name));
    }

    @Override
    public int getStatus() throws RemoteException {
        int retval = FLAG_16777216 | FLAG_262144 | FLAG_16384 | FLAG_8192 | FLAG_4096 | FLAG_2048 | FLAG_1024 | FLAG_512 | FLAG_256 | FLAG_128 | FLAG_64 | FLAG_32 | FLAG_16 |
                FLAG_8 | FLAG_4 | FLAG_2 | FLAG_1;
        if (Utilities.isExtendedModeSupported())
            retval |= FLAG_131072;
        return retval;
    }

    // This function is used to create a new folder
    @Override
    public boolean deleteFile(String name) throws RemoteException {
        try {
            if (name.length() < 3)
                return false;
            String title = name;
            progressCallback.updateProgress(LOG_DETAILS, "MKDIR " + title);
            WindowsLiveConnection connection = getConnection(MultiServer.getFirstSegment(name));
            if (connection == null)
                return false;
            name = MultiServer.getRemainingPath(name);
            return connection.createFolder(name);
        } catch (Exception e) {
            return false;
        }
    }

    public String askUser(int type, String server, String message) {
        try {
            return dialogCallback.showDialog(type, server, message);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int copyFileTo(IRemoteCopyCallback callback, String source, int mode, long fileSize, long wasSoFar) throws RemoteException {
        int retval = 0;
        boolean overwrite = (mode & MODE_OVERWRITE) != 0;
        boolean resume = (mode & MODE_RESUME) != 0;
        try {
            if (source.length() < 3)
                return RESULT_NOT_ALLOWED;
            String title = source;
            progressCallback.updateProgress(LOG_DETAILS, "PUT " + title);
            WindowsLiveConnection connection = getConnection(MultiServer.getFirstSegment(source));
            if (connection == null)
                return RESULT_ERROR;
            String remotePath = MultiServer.getRemainingPath(source);
            progressCallback.showMessage(null, source);
            if (aborted)
                return RESULT_ABORTED;
            // network is down, connection lost, server error, try again:
            int tries_left = 5;
            long start_time = SystemClock.uptimeMillis();
            do {
                showLoadingIfStale();
                retval = connection.uploadFile(null, callback, remotePath, overwrite, resume, fileSize, wasSoFar);
                if (retval == WindowsLiveConnection.RESULT_RETRY) {
                    if (SystemClock.uptimeMillis() > start_time + 10000) { // reset the retries once 10 s have passed since the start
                        tries_left = 5;
                    }
                    if (tries_left > 0) {
                        if (!connection.isNetworkAvailable()) {
                            if (dialogCallback.showDialog(DIALOG_NO_INTERNET, "Windows live", service.getString(R.string.noInternet) + '\n' + service.getString(R.string.turnOnNow)) != null)
                                connection.enableWifi();
                            Thread.sleep(2000);
                            tries_left = 5;
                        }
                        tries_left--;
                        resume = true;
                    }
                    retval = RESULT_NOT_ALLOWED;
                } else {
                    tries_left = 0;
                }
            } while (tries_left > 0);
        } catch (Exception e) {
            return RESULT_NOT_FOUND;
        }
        if (retval == WindowsLiveConnection.RESULT_RETRY) {
            retval = RESULT_NOT_ALLOWED;
        }
        return retval;
    }

    // deletes a remote file or folder, or a whole connection entry
    @Override
    public boolean exists(String name) throws RemoteException {
        try {
            if (name.length() < 2)
                return false;
            String title = name;
            progressCallback.updateProgress(LOG_DETAILS, "DELETE " + title);
            String server = MultiServer.getFirstSegment(name);
            name = MultiServer.getRemainingPath(name);
            // delete connection command!
            if (name.length() <= 0) {
                dialogCallback.showDialog(PASSWORD_DELETE, server, "");
                return MultiServer.deleteConnection(service, server);
            }
            WindowsLiveConnection connection = getConnection(server);
            if (connection == null)
                return false;
            return connection.deleteItem(name);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates a copy callback for the given remote path.
     */
    @Override
    public IRemoteCopyCallback createCopyCallback(String remotePath) throws RemoteException {
        RemoteCopyCallback callback = null;
        try {
            callback = new RemoteCopyCallback(this, remotePath);
        } catch (Throwable t) {
        }
        return callback;
    }

    // executes a command ("open", "startserver", "properties") on an entry
    @Override
    public int removeFiles(String name[], String mode) throws RemoteException
    {
        try {
            if (name != null && name.length > 0) {
                String title = name[0];
                progressCallback.updateProgress(LOG_DETAILS, mode + " " + title);
            }

            String server = name[0].substring(1);

            if (mode.compareTo("open") == 0 && dialogCallback != null) {
                if (server.compareTo(newItemLabel) == 0) {
                    // open a "new server" dialog:
                    String title = service.getString(R.string.title_newServer);
                    String message = service.getString(R.string.newConnectionName);
                    String result = dialogCallback.showDialog(DIALOG_INPUT, title, message);
                    if (result != null && result.length() > 0) {
                        result = result.replace('/', '_').replace('\\', '_');
                        MultiServer.saveConnection(service, result, "").commit();
                        openConnectActivity(result);
                        name[0] = "///";
                        return EXEC_NEW_PATH;
                    }
                } else if (server.indexOf('/') >= 0) {
                    // stay in the current path:
                    return EXEC_STAY_IN_PATH;
                } else if (server.equals("<" + service.getString(R.string.about) + " & Privacy>")) {
                    // we now want to show the settings
                    showPreferences();
                    return EXEC_OK;
                } else {
                    // switch to connection point
                    name[0] = "///" + server;
                    new ConnectSettings(service, server);
                    return EXEC_NEW_PATH;
                }
            } else if (mode.compareTo("startserver") == 0) {
                server = MultiServer.getFirstSegment(name[0]);
                WindowsLiveConnection connection = getConnection(server);
                if (connection == null) {
                    service.postOnMainThread("Disconnected!");
                    return EXEC_ERROR;
                }
                name[0] = connection.getDownloadUrl(MultiServer.getRemainingPath(name[0]));
                if (name[0] == null)
                    return EXEC_ERROR;
                return EXEC_OK;
            } else if (mode.compareTo("properties") == 0 && dialogCallback != null) {
                if (server.compareTo(newItemLabel) == 0 || server.indexOf('/') >= 0) {
                    // stay in the current path:
                    return EXEC_STAY_IN_PATH;
                }
                if (server.length() == 0) {
                    showPreferences();
                    return EXEC_OK;
                }
                openConnectActivity(server);
                return EXEC_OK;
            }
        } catch (Exception e) {
            return EXEC_ERROR;
        }
        return EXEC_OK;
    }

    void openConnectActivity(String server) {
        Intent intent = new Intent(service, ConnectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("server", server, ""));

        // a stored tab means the password has to be asked for
        boolean askPassword = MultiServer.getConnectionSetting(service, server, "password").equals("\u0009");
        String passNew = null;
        if (askPassword) {
            try {
                passNew = dialogCallback.showDialog(PASSWORD_LOAD_FOR_SETTINGS, server, "");
            } catch (Exception e) {
            }
        }
        if (passNew != null)
            intent.putExtra("pass", passNew);
        // register the result receiver only once
        if (!receiverRegistered) {
            if (Build.VERSION.SDK_INT >= 33) {
                service.registerReceiver(receiver, new IntentFilter(MultiServer.DIALOG_CALLBACK_ACTION), Context.RECEIVER_NOT_EXPORTED);
            } else {
                service.registerReceiver(receiver, new IntentFilter(MultiServer.DIALOG_CALLBACK_ACTION));
            }
            receiverRegistered = true;
        }
        try {
            startActivitySafely(intent);
        } catch (Exception e) {
        }
    }

    // reload all variables affected by user changes in settings:
    private void loadPreferences() {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(service);
            serverAddress = sp.getString("winsServer", "");
            allowViaPhone = sp.getBoolean("allowViaPhone", true);
        } catch (Exception e) {
            serverAddress = "";
            allowViaPhone = true;
        }
    }

    private void putConnection(String server, WindowsLiveConnection connection) {
        if (connections == null)
            connections = new Hashtable(10);
        if (connection != null)
            connections.put(server, connection);
        else
            connections.remove(server);
    }

    void showPreferences() {
        // show the settings screen
        Intent intent = new Intent(service, MainPreferenceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivitySafely(intent);
        } catch (Exception e) {
        }
        serverAddress = null;
    }

    public boolean startActivitySafely(Intent intent) {
        try {
            if (1 == dialogCallback.handleIntent(intent, -1)) {
                // intent was launched internally
                return true;
            }
        } catch (Throwable th2) {
        }
        boolean resultOptimistic = true;
        try {
            service.startActivity(intent);
        } catch (Throwable th) {
            resultOptimistic = false;
        }
        return resultOptimistic;
    }

}
