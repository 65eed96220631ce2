/*
 * Runs the plug-in's file jobs through the bound IPluginFunctions interface as a host would, with
 * HostExample supplying the binding, the call wrapper, queued answers, form values, a log of host
 * and plug-in messages and the host's token store, while OneDriveStub serves the drive. The
 * helpers build paths and data: folder signs in to connection "c" and makes a fresh folder, put
 * uploads a temporary local file, get downloads into one, and list reduces a listing to its names.
 * Most tests start from folder so each works in a folder of its own. Results are checked through
 * return codes, later listings, downloaded bytes and the log.
 */
package com.android.tcplugins.FileSystem;

import static host.HostExample.answers;
import static host.HostExample.call;
import static host.HostExample.form;
import static host.HostExample.log;
import static host.HostExample.tokens;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;

import host.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import onedrive.OneDriveStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's jobs, driven as the host drives them, against the OneDrive stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /**
     * Static so the count keeps rising across the whole run, since JUnit makes a new instance for
     * each test.
     */
    static int count;
    IPluginFunctions plugin;
    PluginService service;

    @Before
    public void setUp() throws Exception {
        // The service is taken after binding, and the tests use it to read and write connection
        // settings directly.
        plugin = HostExample.bind();
        service = PluginService.getInstance();
    }

    /**
     * Keeps the order in which the plug-in returned the items, so the asserts also check sorting;
     * each element must be a PluginItem or the cast fails.
     */
    static List<String> names(List items) {
        List<String> names = new ArrayList<>();
        for (Object item : items)
            names.add(((PluginItem) item).name);
        return names;
    }

    List<String> list(String path) throws Exception {
        return names(call(() -> plugin.listFiles(path)));
    }

    /** Signs in to connection "c" and makes a new folder there; returns its path. */
    String folder() throws Exception {
        // For example, the third call in a run gives "/c/dir3-" followed by the clock reading, so
        // neither a repeated count nor an earlier run reuses a name.
        String dir = "/c/dir" + ++count + "-" + System.nanoTime();
        // The first listing of the connection signs in, so the folder below is made on an open
        // connection.
        list("/c/");
        // deleteFile is the job that makes a folder here, as the makeFolder test also expects;
        // true means it was made.
        assertTrue(call(() -> plugin.deleteFile(dir)));
        // Listing the parent again after the change, as the tests do before working on items in a
        // folder.
        list("/c/");
        return dir;
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the content depend only on the size: bytes(10) twice gives
        // equal arrays, while bytes(999) and bytes(1000) differ, so the overwrite test can tell
        // old from new content.
        new Random(size).nextBytes(data);
        return data;
    }

    static File local(byte[] data) throws Exception {
        File file = File.createTempFile("local", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return file;
    }

    int put(byte[] data, String remote) throws Exception {
        String path = local(data).getPath();
        // Mode 0 is a plain upload: the result is 0 for a new name and 1 when the name already
        // exists, as the upload test checks.
        return call(() -> plugin.openFile(path, remote, 0));
    }

    byte[] get(String remote) throws Exception {
        // createTempFile leaves an empty file at the target, so the download must use mode 2,
        // which overwrites; with mode 0 an existing target gives 7, as the download test shows.
        File file = File.createTempFile("download", ".bin");
        String[] names = { file.getPath() };
        assertEquals(0, (int) call(() -> plugin.transferFiles(remote, names, 2, 0, 0)));
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void rootListsNewEntrySavedConnectionsAndAbout() throws Exception {
        // commit writes the saved connection before the root is listed.
        MultiServer.saveConnection(service, "home", "").commit();
        // With one saved connection the root lists the new-connection entry first, the connection
        // next and the about entry last.
        assertEquals(Arrays.asList("<New connection>", "home", "<About & Privacy>"), list("/"));
    }

    @Test
    public void newConnectionIsNamedSavedAndOpensItsScreen() throws Exception {
        // The queued answer names the connection; its slash comes back as an underscore, so
        // "my/drive" is saved as "my_drive".
        answers.add("my/drive");
        form = Arrays.asList("me@example.com", "stay");
        String[] names = { "/<New connection>" };
        // -2 comes back together with a new path in names[0], here "///"; entering a connection in
        // a later test gives "///c" the same way.
        assertEquals(-2, (int) call(() -> plugin.removeFiles(names, "open")));
        assertEquals("///", names[0]);
        assertTrue(MultiServer.connectionExists(service, "my_drive"));
        assertEquals("me@example.com", new ConnectSettings(service, "my_drive").username);
        assertTrue(log.contains("  plug-in [8] refresh list"));

        // An empty answer makes no connection: 0 is returned and the root still holds three
        // entries, the new-connection entry, my_drive and the about entry.
        answers.add("");
        assertEquals(0, (int) call(() -> plugin.removeFiles(new String[] { "/<New connection>" }, "open")));
        assertEquals(3, list("/").size());
    }

    @Test
    public void connectionScreenBroadcastsWhatBecomesOfTheToken() throws Exception {
        MultiServer.saveConnection(service, "m", "").commit();
        // a stored token goes to the host when a master password is chosen
        MultiServer.setConnectionSetting(service, "m", "refreshtoken", Utilities.encodeString("secret"));
        form = Arrays.asList("me@example.com", "stay", "master");
        // "properties" opens the connection screen with the form values; with "master" among them
        // the token moves to the host's store and the setting keeps only "\t".
        assertEquals(0, (int) call(() -> plugin.removeFiles(new String[] { "/m" }, "properties")));
        assertEquals("secret", tokens.get("m"));
        assertEquals("\t", MultiServer.getConnectionSetting(service, "m", "refreshtoken"));
        // dropping the master password fetches it back
        form = Arrays.asList("me@example.com", "stay");
        // Without "master" the token comes back from the host, encoded into the setting again.
        call(() -> plugin.removeFiles(new String[] { "/m" }, "properties"));
        assertNull(tokens.get("m"));
        assertEquals("secret", new ConnectSettings(service, "m").refreshToken);
        // leaving "stay logged in" with the token at the host deletes it there
        MultiServer.setConnectionSetting(service, "m", "refreshtoken", "\t");
        tokens.put("m", "secret");
        form = Arrays.asList("me@example.com");
        call(() -> plugin.removeFiles(new String[] { "/m" }, "properties"));
        assertNull(tokens.get("m"));
        // Without "stay" the setting ends empty and the host's copy is removed.
        assertEquals("", MultiServer.getConnectionSetting(service, "m", "refreshtoken"));
    }

    @Test
    public void enteringAConnectionAndTheAboutEntry() throws Exception {
        String[] names = { "/c" };
        assertEquals(-2, (int) call(() -> plugin.removeFiles(names, "open")));
        assertEquals("///c", names[0]);
        assertEquals(0, (int) call(() -> plugin.removeFiles(new String[] { "/<About & Privacy>" }, "open")));
        assertTrue(log.contains("  host shows MainPreferenceActivity"));
    }

    @Test
    public void signInKeepsTheRefreshTokenAndSignsInAgainAfter401() throws Exception {
        // The first listing has no token yet, so the sign-in screen is shown and the refresh token
        // it yields is stored encoded, starting with a newline.
        list("/c/");
        assertTrue(log.contains("  host shows HelpActivity"));
        String stored = MultiServer.getConnectionSetting(service, "c", "refreshtoken");
        assertTrue(stored.startsWith("\n") && Utilities.decodeString(stored).length() > 0);

        // getPath on the connection disconnects it, as disconnectAndAbort also shows, so the next
        // listing signs in again from the stored refresh token without the screen.
        call(() -> plugin.getPath("/c"));
        log.clear();
        list("/c/");
        assertFalse(log.contains("  host shows HelpActivity"));
        assertTrue(log.contains("  plug-in [3] Getting access token from refresh token...200 OK"));

        String dir = folder();
        // With the access token expired, the listing must get a new one from the refresh token and
        // never log a 401 answer.
        OneDriveStub.expireAccessTokens();
        log.clear();
        // substring(3) strips "/c/", leaving the folder's own name such as "dir4-…".
        assertTrue(list("/c/").contains(dir.substring(3)));
        assertTrue(log.contains("  plug-in [3] Getting access token from refresh token...200 OK"));
        assertFalse(log.contains("  plug-in [3] Response: 401 Unauthorized"));
    }

    @Test
    public void listingPagesSharedItemsAndDuplicateNames() throws Exception {
        String dir = folder();
        for (int i = 0; i < 4; i++)
            assertEquals(0, put(bytes(10), dir + "/f" + i));
        assertEquals(Arrays.asList("f0", "f1", "f2", "f3"), list(dir + "/"));
        // The connection root carries an extra "<shared>" entry, under which shared items are
        // listed.
        assertTrue(list("/c/").contains("<shared>"));
        List shared = call(() -> plugin.listFiles("/c/<shared>/"));
        // Two shared files with the same name "notes.txt" are told apart by "[1]" inserted before
        // the extension of the second.
        assertEquals(Arrays.asList("Team", "notes.txt", "notes[1].txt"), names(shared));
        assertEquals(16, ((PluginItem) shared.get(0)).attributes);
        assertEquals(Arrays.asList("plan.txt"), list("/c/<shared>/Team/"));
        // Items inside a shared folder download through the same get as own files.
        assertArrayEquals("plan of the team".getBytes(), get("/c/<shared>/Team/plan.txt"));
    }

    /**
     * The timeout bounds the retry loop below in case it never ends.
     */
    @Test(timeout = 120000)
    public void downloadNewExistingOverwriteAndResume() throws Exception {
        String dir = folder();
        byte[] data = bytes(20000);
        assertEquals(0, put(data, dir + "/big"));
        list(dir + "/");
        // The ".new" suffix names a file that doesn't exist yet; the temp file itself stays in
        // place.
        File target = new File(File.createTempFile("download", "").getPath() + ".new");
        String[] names = { target.getPath() };
        // Mode 0 into a missing file succeeds.
        assertEquals(0, (int) call(() -> plugin.transferFiles(dir + "/big", names, 0, 20000, 0)));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // The same mode 0 into the now existing file returns 7.
        assertEquals(7, (int) call(() -> plugin.transferFiles(dir + "/big", names, 0, 20000, 0)));
        // A 5-byte file is then replaced whole through mode 2.
        Files.write(target.toPath(), new byte[5]);
        assertEquals(0, (int) call(() -> plugin.transferFiles(dir + "/big", names, 2, 20000, 0)));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // resume: the local part is kept and only the rest is asked for with a Range
        Files.write(target.toPath(), Arrays.copyOf(data, 10000));
        // Mode 4 resumes: with 10000 of 20000 bytes present, the other 10000 are fetched and the
        // result must equal the whole file.
        assertEquals(0, (int) call(() -> plugin.transferFiles(dir + "/big", names, 4, 20000, 0)));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // overwrite into a new document whose size can't be looked up yet
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // Robolectric's content resolver shadow hands the plug-in this in-memory stream for the
        // URI, so the download is checked through document.
        shadowOf(service.getContentResolver()).registerOutputStream(Uri.parse("content://docs/new"), document);
        assertEquals(0, (int) call(() -> plugin.transferFiles(dir + "/big", new String[] { "content://docs/new" }, 2, 20000, 0)));
        assertArrayEquals(data, document.toByteArray());
        // a download that keeps breaking off ends after five tries, however long they take, or at once when aborted
        int[] tries = { 0 };
        // Each try adds 3 s of clock time, so five tries span 15 s; failDownloads is static and is
        // cleared in finally so later downloads aren't broken too.
        OneDriveStub.failDownloads = () -> {
            tries[0]++;
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        };
        try {
            // After five broken tries the transfer gives up with 4.
            assertEquals(4, (int) call(() -> plugin.transferFiles(dir + "/big", names, 2, 20000, 0)));
            assertEquals(5, tries[0]);
            // The abort flag is set during the sixth try overall, the first of this transfer, so
            // it ends after one try with 5.
            OneDriveStub.failDownloads = () -> {
                try {
                    if (++tries[0] == 6)
                        plugin.setFileFlag(dir + "/big", true);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            };
            assertEquals(5, (int) call(() -> plugin.transferFiles(dir + "/big", names, 2, 20000, 0)));
            assertEquals(6, tries[0]);
        } finally {
            OneDriveStub.failDownloads = null;
            // The abort flag is cleared as well so it can't carry over to later calls on this
            // path.
            plugin.setFileFlag(dir + "/big", false);
        }
    }

    @Test
    public void uploadSmallInOnePutLargeThroughASessionWithTime() throws Exception {
        String dir = folder();
        // large is 1048576 + 5000 = 1053576 bytes, just over one MiB, for the session upload the
        // test name describes; small is 1000 bytes.
        byte[] small = bytes(1000), large = bytes(1024 * 1024 + 5000);
        File file = local(large);
        // A fixed modification time that the listing must report unchanged for the session upload.
        assertTrue(file.setLastModified(1577836800000L));
        assertEquals(0, put(small, dir + "/small"));
        assertEquals(0, (int) call(() -> plugin.openFile(file.getPath(), dir + "/large", 0)));
        List items = call(() -> plugin.listFiles(dir + "/"));
        // Listings come sorted by name, so "large" is item 0, before "small".
        assertEquals(1577836800000L, ((PluginItem) items.get(0)).modifiedTime);
        assertArrayEquals(small, get(dir + "/small"));
        assertArrayEquals(large, get(dir + "/large"));
        // A second mode 0 upload onto the existing name returns 1.
        assertEquals(1, put(small, dir + "/small"));
        // overwrite (mode 10) an existing file, and with the overwrite flag a name not listed
        byte[] other = bytes(999);
        String otherPath = local(other).getPath();
        // Mode 10 overwrites the existing file.
        assertEquals(0, (int) call(() -> plugin.openFile(otherPath, dir + "/small", 10)));
        assertArrayEquals(other, get(dir + "/small"));
        // Mode 2 writes to a name the plug-in hasn't listed yet.
        assertEquals(0, (int) call(() -> plugin.openFile(otherPath, dir + "/fresh", 2)));
        list(dir + "/");
        assertArrayEquals(other, get(dir + "/fresh"));
    }

    /**
     * Feeds a byte array to copyFileTo as another plug-in's copy callback would: onProgress moves
     * the read position to the given offset, readChunk copies from there, and close is recorded so
     * the test can see the plug-in released the source.
     */
    static class ArraySource extends IRemoteCopyCallback.Stub {
        final byte[] data;
        int pos;
        boolean closed;

        ArraySource(byte[] data) {
            this.data = data;
        }

        public boolean onProgress(long offset) {
            // The cast to int is enough for the test sizes of at most 70000 bytes.
            pos = (int) offset;
            return true;
        }

        public int readChunk(byte[] buffer, int max) {
            // For example with 70000 bytes, pos 69000 and max 8192, n is 1000; the next call finds
            // n 0 and returns -1 to mark the end.
            int n = Math.min(max, data.length - pos);
            if (n <= 0)
                return -1;
            System.arraycopy(data, pos, buffer, 0, n);
            pos += n;
            return n;
        }

        public void close() {
            closed = true;
        }
    }

    @Test
    public void uploadFromAnotherPluginsStream() throws Exception {
        String dir = folder();
        byte[] data = bytes(70000);
        ArraySource source = new ArraySource(data);
        // The full array length is offered as the size; the source must be closed once the upload
        // ends.
        assertEquals(0, (int) call(() -> plugin.copyFileTo(source, dir + "/streamed", 0, data.length, 0)));
        assertTrue(source.closed);
        list(dir + "/");
        assertArrayEquals(data, get(dir + "/streamed"));
    }

    @Test
    public void streamADownloadToAnotherPlugin() throws Exception {
        String dir = folder();
        byte[] data = bytes(50000);
        put(data, dir + "/src");
        list(dir + "/");
        // The callback reads the remote file for another plug-in.
        IRemoteCopyCallback callback = plugin.createCopyCallback(dir + "/src");
        // onProgress(1000) sets the start offset, so the read below delivers 50000 - 1000 = 49000
        // bytes although 60000 were allowed.
        assertTrue(call(() -> callback.onProgress(1000)));
        byte[] buffer = new byte[60000];
        assertEquals(49000, (int) call(() -> callback.readChunk(buffer, 60000)));
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 50000), Arrays.copyOf(buffer, 49000));
        // -1 once the file is used up.
        assertEquals(-1, (int) call(() -> callback.readChunk(buffer, 100)));
        callback.close();
        // For a path that doesn't exist, onProgress reports false.
        assertFalse(call(() -> plugin.createCopyCallback("/c/missing").onProgress(0)));
    }

    @Test
    public void makeFolder() throws Exception {
        String dir = folder();
        assertTrue(list("/c/").contains(dir.substring(3)));
        // The same job on a path inside the folder makes a subfolder.
        assertTrue(call(() -> plugin.deleteFile(dir + "/sub")));
        assertEquals(Arrays.asList("sub"), list(dir + "/"));
        // A path with nothing below a connection name is refused.
        assertFalse(call(() -> plugin.deleteFile("/x")));
        // a folder made in the connection's root takes files at once
        String top = "/c/top" + System.nanoTime();
        assertTrue(call(() -> plugin.deleteFile(top)));
        assertEquals(0, put(bytes(10), top + "/f"));
    }

    @Test
    public void deleteFileFolderAndConnection() throws Exception {
        String dir = folder();
        put(bytes(10), dir + "/file");
        // Makes the subfolder; its result isn't checked here.
        plugin.deleteFile(dir + "/sub");
        list(dir + "/");
        // exists is the job that deletes here: it removes the file, and isDirectory with a
        // trailing slash removes the folder, leaving an empty listing.
        assertTrue(call(() -> plugin.exists(dir + "/file")));
        assertTrue(call(() -> plugin.isDirectory(dir + "/sub/")));
        assertEquals(0, list(dir + "/").size());
        // Asked again, the file is gone, so the result is false.
        assertFalse(call(() -> plugin.exists(dir + "/file")));

        MultiServer.saveConnection(service, "old", "").commit();
        tokens.put("old", "t");
        // On a connection entry the same job removes the saved connection and the host's token for
        // it.
        assertTrue(call(() -> plugin.exists("/old")));
        assertFalse(MultiServer.connectionExists(service, "old"));
        assertNull(tokens.get("old"));
    }

    @Test
    public void renameMoveCopyAndConnectionEntries() throws Exception {
        String dir = folder();
        byte[] data = bytes(100);
        put(data, dir + "/a");
        plugin.deleteFile(dir + "/sub");
        list(dir + "/");
        // With the third argument true writeFile moves: "a" becomes "b", then "b" moves into
        // "sub"; with false it copies, so both sub/b and sub/c remain.
        assertEquals(0, (int) call(() -> plugin.writeFile(dir + "/a", dir + "/b", true, false, 0, 0)));
        list(dir + "/");
        assertEquals(0, (int) call(() -> plugin.writeFile(dir + "/b", dir + "/sub/b", true, false, 0, 0)));
        list(dir + "/sub/");
        assertEquals(0, (int) call(() -> plugin.writeFile(dir + "/sub/b", dir + "/sub/c", false, false, 0, 0)));
        assertEquals(Arrays.asList("sub"), list(dir + "/"));
        assertEquals(Arrays.asList("b", "c"), list(dir + "/sub/"));
        assertArrayEquals(data, get(dir + "/sub/c"));
        // 6 when the target lies under another connection.
        assertEquals(6, (int) call(() -> plugin.writeFile(dir + "/sub/b", "/other/b", false, false, 0, 0)));
        // from a folder into the connection's root; out of a shared folder into the own drive is refused
        String top = "/c/" + dir.substring(3).replace("dir", "top");
        assertEquals(0, (int) call(() -> plugin.writeFile(dir + "/sub/c", top, true, false, 0, 0)));
        assertTrue(list("/c/").contains(top.substring(3)));
        assertEquals(Arrays.asList("b"), list(dir + "/sub/"));
        list("/c/<shared>/");
        list("/c/<shared>/Team/");
        // 2 refuses the move out of the shared folder, and plan.txt stays listed there.
        assertEquals(2, (int) call(() -> plugin.writeFile("/c/<shared>/Team/plan.txt", dir + "/plan.txt", true, false, 0, 0)));
        assertEquals(Arrays.asList("plan.txt"), list("/c/<shared>/Team/"));

        MultiServer.saveConnection(service, "one", "").commit();
        MultiServer.setConnectionSetting(service, "one", "username", "u@example.com");
        tokens.put("one", "t");
        // Without move the connection is copied under the new name with its user name and host
        // token; with move the old entry goes; moving onto an existing connection returns 1.
        assertEquals(0, plugin.writeFile("/one", "/two", false, false, 0, 0));
        assertEquals("u@example.com", new ConnectSettings(service, "two").username);
        assertEquals("t", tokens.get("two"));
        assertEquals(0, plugin.writeFile("/one", "/three", true, false, 0, 0));
        assertFalse(MultiServer.connectionExists(service, "one"));
        assertEquals(1, plugin.writeFile("/two", "/three", true, false, 0, 0));
    }

    @Test
    public void downloadLink() throws Exception {
        String dir = folder();
        put(bytes(10), dir + "/f");
        list(dir + "/");
        String[] names = { dir + "/f" };
        // "startserver" replaces names[0] with a download link for the file; a connection that
        // doesn't exist gives 1.
        assertEquals(0, (int) call(() -> plugin.removeFiles(names, "startserver")));
        assertTrue(names[0].startsWith("https://graph.microsoft.com/stub/download/"));
        assertEquals(1, plugin.removeFiles(new String[] { "/none/f" }, "startserver"));
    }

    @Test
    public void disconnectAndAbort() throws Exception {
        String dir = folder();
        put(bytes(10), dir + "/f");
        // setFileFlag true marks the path as aborted, so the transfer returns 5 at once.
        plugin.setFileFlag(dir + "/f", true);
        assertEquals(5, (int) call(() -> plugin.transferFiles(dir + "/f", new String[] { "/tmp/x" }, 2, 10, 0)));
        plugin.setFileFlag(dir + "/f", false);
        // getPath on a path inside the connection returns "/" and disconnects it, dropping it from
        // the functions' connections.
        assertEquals("/", plugin.getPath("/c/any"));
        assertTrue(log.contains("  plug-in [2] DISCONNECT c"));
        assertNull(functions().getConnection("c"));
        // After the disconnect the same transfer returns 3.
        assertEquals(3, (int) call(() -> plugin.transferFiles(dir + "/f", new String[] { "/tmp/x" }, 2, 10, 0)));
    }

    PluginFunctions functions() {
        return service.functions;
    }

    @Test
    public void iconsStatusLanguageAndTheme() throws Exception {
        // The connection entry has a thumbnail, a file inside it has none.
        assertNotNull(plugin.getThumbnail("/c"));
        assertNull(plugin.getThumbnail("/c/file"));
        int status = plugin.getStatus();
        // Only the two flags are masked out, so other status bits may vary.
        assertEquals(PluginFunctions.FLAG_1 | PluginFunctions.FLAG_131072, status & (PluginFunctions.FLAG_1 | PluginFunctions.FLAG_131072));
        // The first argument carries a language code or a theme name, as chosen by the action.
        plugin.setViewMode("de", 0, PluginFunctions.LANGUAGE_ACTION);
        assertEquals("de", service.locale.getLanguage());
        plugin.setViewMode("LIGHT", 0, PluginFunctions.THEME_MODE);
        // "LIGHT" maps to theme index 1.
        assertEquals(1, service.themeIndex);
    }

    @Test
    public void backupAndRestoreOnlyForTheTrustedHost() throws Exception {
        // The plug-in's own package gets this signature and the host package is installed with the
        // same one and mapped to the calling uid, so the backup jobs accept the caller.
        Signature own = new Signature(new byte[] { 1, 2, 3 });
        shadowOf(service.getPackageManager()).getInternalMutablePackageInfo(service.getPackageName()).signatures = new Signature[] { own };
        PackageInfo host = new PackageInfo();
        host.packageName = "example.filemanager.app";
        host.signatures = new Signature[] { own };
        shadowOf(service.getPackageManager()).installPackage(host);
        shadowOf(service.getPackageManager()).setNameForUid(Binder.getCallingUid(), "example.filemanager.app");
        MultiServer.saveConnection(service, "kept", "").commit();

        String[] names = { "" };
        // With index -1 the result is 100000 plus the number of backup files.
        int files = plugin.transferFiles("backup:name", names, -1, 0, 0) - 100000;
        assertTrue(files > 0);
        String found = null;
        for (int i = 0; i < files; i++) {
            // Each index fills names[0] with that file's path; the one ending in WindowsLive.xml
            // must hold the saved connection.
            plugin.transferFiles("backup:name", names, i, 0, 0);
            if (names[0].endsWith("/WindowsLive.xml"))
                found = names[0];
        }
        String[] content = { "" };
        // "backup:" with a path puts the file's text into content[0].
        assertTrue(plugin.transferFiles("backup:" + found, content, 0, 0, 0) > 0);
        assertTrue(content[0].contains("kept"));
        String[] restored = { content[0].replace("kept", "back") };
        // Restore takes a bare file name and the text; a name with ".." returns 0.
        assertTrue(plugin.transferFiles("restore:restored.xml", restored, 0, 0, 0) > 0);
        assertEquals(0, plugin.transferFiles("restore:../x.xml", restored, 0, 0, 0));

        // Once the host's signature differs, even the backup list returns 0.
        host.signatures = new Signature[] { new Signature(new byte[] { 9 }) };
        shadowOf(service.getPackageManager()).installPackage(host);
        assertEquals(0, plugin.transferFiles("backup:name", names, -1, 0, 0));
    }
}
