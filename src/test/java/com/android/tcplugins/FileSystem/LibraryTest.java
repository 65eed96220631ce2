/*
 * Robolectric tests that pin down behaviour the plug-in's jobs rely on. They cover path splitting
 * and stored connections in MultiServer, certificate fingerprint trust, host name matching,
 * address-family filtering of DNS results, RemoteCopyInputStream's chunked reads, and PluginItem's
 * parcel form. The last test drives the binder proxies through real transactions against a created
 * PluginService. Each test builds what it needs itself; the fingerprint test first calls
 * HostExample.bind().
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Parcel;

import host.HostExample;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void multiServerSegmentsAndConnectionCopyDelete() {
        // Leading double slashes are skipped, so the first segment is the first non-empty one.
        assertEquals("a", MultiServer.getFirstSegment("//a/b"));
        // The root has an empty first segment.
        assertEquals("", MultiServer.getFirstSegment("/"));
        // The remaining path keeps its leading slash after the first segment is dropped.
        assertEquals("/b/c", MultiServer.getRemainingPath("/a/b/c"));
        assertEquals("", MultiServer.getRemainingPath("/a"));
        // A trailing slash leaves "/" where a bare connection name leaves "".
        assertEquals("/", MultiServer.getRemainingPath("/a/"));

        PluginService service = Robolectric.buildService(PluginService.class).create().get();
        // commit() writes the connection before the settings below are read.
        MultiServer.saveConnection(service, "a", "data").commit();
        MultiServer.setConnectionSetting(service, "a", "username", "u");
        // Copying carries both the stored string and the per-connection settings to the new name.
        assertTrue(MultiServer.copyConnection(service, "a", "b"));
        assertEquals("u", MultiServer.getConnectionSetting(service, "b", "username"));
        assertEquals("data", MultiServer.getConnectionString(service, "b"));
        assertTrue(MultiServer.deleteConnection(service, "a"));
        assertFalse(MultiServer.connectionExists(service, "a"));
        // A setting of a deleted connection reads as an empty string, not null.
        assertEquals("", MultiServer.getConnectionSetting(service, "a", "username"));
        // The list opens with the "<New connection>" entry, then the names still stored.
        assertEquals(Arrays.asList("<New connection>", "b"), PluginJobsTest.names(MultiServer.listConnections(service)));
    }

    /**
     * SHA-1 over the DER encoding as uppercase hex pairs joined by single spaces, such as "0A FF"
     * for the bytes 0x0A and 0xFF; the test stores this string as trustedFingerprint and expects
     * it to be accepted.
     */
    static String fingerprint(X509Certificate cert) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()))
            text.append(text.length() > 0 ? " " : "").append(String.format("%02X", b));
        return text.toString();
    }

    @Test
    public void trustManagerKnownFingerprintUnknownChainAndRemembered() throws Exception {
        // bind() starts OneDriveStub and resets HostExample's shared state before the trust
        // checks.
        HostExample.bind();
        MyTrustManager manager = new MyTrustManager();
        manager.serverUrl = "graph.microsoft.com";
        // A freshly generated certificate chains to no known root, so it fails while no
        // fingerprint is set.
        X509Certificate[] strange = { new HeldCertificate.Builder().build().certificate() };
        try {
            manager.checkServerTrusted(strange, "ECDHE_ECDSA");
            fail();
        } catch (CertificateException expected) {
        }
        // Setting the fingerprint of that exact certificate makes the same chain pass.
        manager.trustedFingerprint = fingerprint(strange[0]);
        manager.checkServerTrusted(strange, "ECDHE_ECDSA");

        X509Certificate[] served;
        // The certificates that the HTTPS handshake with the graph host actually presents in this
        // environment.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url("https://graph.microsoft.com/v1.0/me").build()).execute()) {
            served = response.handshake().peerCertificates().toArray(new X509Certificate[0]);
        }
        manager.checkServerTrusted(served, "ECDHE_ECDSA");
        // A chain that passes leaves its first certificate's fingerprint stored as
        // trustedFingerprint.
        assertEquals(fingerprint(served[0]), manager.trustedFingerprint);
    }

    @Test
    public void hostnameExactWildcardAndIp() {
        // One certificate carries an exact name, a wildcard name and an IP address, so each kind
        // of match is checked against it.
        X509Certificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("example.com")
                .addSubjectAlternativeName("*.wild.com").addSubjectAlternativeName("10.0.0.1").build().certificate();
        // Host names are compared without regard to case.
        assertTrue(DomainNameChecker.verifyHostname(cert, "Example.COM"));
        assertTrue(DomainNameChecker.verifyHostname(cert, "a.wild.com"));
        // A wildcard covers exactly one label, so two labels in its place fail.
        assertFalse(DomainNameChecker.verifyHostname(cert, "b.a.wild.com"));
        assertFalse(DomainNameChecker.verifyHostname(cert, "other.com"));
        // A name that only starts with a listed name does not match.
        assertFalse(DomainNameChecker.verifyHostname(cert, "example.com.other.net"));
        // IP addresses match only exactly.
        assertTrue(DomainNameChecker.verifyHostname(cert, "10.0.0.1"));
        assertFalse(DomainNameChecker.verifyHostname(cert, "10.0.0.2"));
    }

    static List<InetAddress> lookup(int flags) throws Exception {
        PluginService service = Robolectric.buildService(PluginService.class).create().get();
        // Overriding getLocalAddressFlags fixes which address families count as present on this
        // machine.
        WindowsLiveConnection connection = new WindowsLiveConnection(service, null, "c") {
            int getLocalAddressFlags() {
                return flags;
            }
        };
        return new AddressFamilyDns(connection).lookup("graph.microsoft.com");
    }

    @Test
    public void dnsKeepsTheAddressFamilyOfThisMachine() throws Exception {
        InetAddress v4 = InetAddress.getByName("127.0.0.1"), v6 = InetAddress.getByName("::1");
        // Flag 1 keeps the IPv4 address, flag 2 the IPv6 one, and 3 keeps both, IPv4 first.
        assertEquals(Arrays.asList(v4), lookup(1));
        assertEquals(Arrays.asList(v6), lookup(2));
        assertEquals(Arrays.asList(v4, v6), lookup(3));
    }

    /**
     * A copy source that serves left bytes of value 7 and records each requested maximum.
     */
    static class Chunks extends IRemoteCopyCallback.Stub {
        final List<Integer> asked = new ArrayList<>();
        int left;

        Chunks(int left) {
            this.left = left;
        }

        public boolean onProgress(long offset) {
            return true;
        }

        /**
         * Returns -1 once nothing is left, the end marker the stream expects.
         */
        public int readChunk(byte[] buffer, int max) {
            asked.add(max);
            int n = Math.min(max, left);
            Arrays.fill(buffer, 0, Math.max(n, 0), (byte) 7);
            left -= n;
            return n > 0 ? n : -1;
        }

        public void close() {
        }
    }

    @Test
    public void remoteCopyInputStreamChunksAndEnds() throws Exception {
        Chunks chunks = new Chunks(100000);
        // The stream is built with a null first argument and offset 0; only the callback is
        // exercised.
        RemoteCopyInputStream in = new RemoteCopyInputStream(null, chunks, 0);
        byte[] buffer = new byte[100010];
        // One read of 100000 bytes is served in requests of at most 32768: three full ones make
        // 98304, and the fourth asks for the remaining 1696.
        assertEquals(100000, in.read(buffer, 10, 100000));
        assertEquals(Arrays.asList(32768, 32768, 32768, 1696), chunks.asked);
        // The read starts at offset 10, so the last byte lands at index 100009.
        assertEquals(7, buffer[100009]);
        // After the source is exhausted, a further read reports -1.
        assertEquals(-1, in.read(buffer, 5, 10));
        // An empty source reports the end on the first read.
        assertEquals(-1, new RemoteCopyInputStream(null, new Chunks(0), 0).read(new byte[10]));
    }

    @Test
    public void pluginItemThroughAParcel() {
        PluginItem item = new PluginItem();
        item.name = "a.txt";
        item.path = "/x";
        item.selected = true;
        item.size = 5;
        item.modifiedTime = 6;
        item.attributes = 16;
        item.iconId = 2;
        item.flags = 3;
        item.id = "id";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The position is rewound so the creator reads from the start of what was written.
        parcel.setDataPosition(0);
        PluginItem back = (PluginItem) PluginItem.CREATOR.createFromParcel(parcel);
        // Every field survives the round trip except id, which comes back null.
        assertEquals(Arrays.asList("a.txt", "/x", true, 5L, 6L, 16, 2, 3, null),
                Arrays.asList(back.name, back.path, back.selected, back.size, back.modifiedTime, back.attributes, back.iconId, back.flags, back.id));
    }

    @Test
    public void proxiesThroughRealBinderTransactions() throws Exception {
        PluginService service = Robolectric.buildService(PluginService.class).create().get();
        // The proxy wraps the service's binder, so each call below goes through a binder
        // transaction.
        IPluginFunctions proxy = new PluginFunctionsProxy(service.onBind(new Intent("x.IPluginFunctions")));
        List<String> progress = new ArrayList<>();
        IRemoteProgressCallback progressStub = new IRemoteProgressCallback.Stub() {
            public void setProgress(int percent) {
                progress.add("" + percent);
            }

            public void showMessage(String message, String title) {
                progress.add(message + "|" + title);
            }

            public void updateProgress(int level, String text) {
                progress.add(level + " " + text);
            }
        };
        IRemoteDialogCallback dialogStub = new IRemoteDialogCallback.Stub() {
            public String showDialog(int type, String header, String question) {
                return type + header + question;
            }

            public int handleIntent(Intent intent, int wantResult) {
                return intent == null ? wantResult : intent.getAction().length();
            }
        };
        // The callbacks are handed in as proxies too, so the service's calls back also travel as
        // transactions.
        proxy.setCallbacks(new RemoteProgressCallbackProxy(progressStub.asBinder()), new RemoteDialogCallbackProxy(dialogStub.asBinder()));
        assertEquals(Arrays.asList("<New connection>", "<About & Privacy>"), PluginJobsTest.names(proxy.listFiles("/")));
        // Listing the root reports exactly one progress line, at level 3.
        assertEquals(Arrays.asList("3 LIST /"), progress);
        String[] names = { "/c" };
        // Opening "/c" returns -2 and rewrites the name in place, which shows the array coming
        // back through the reply.
        assertEquals(-2, proxy.removeFiles(names, "open"));
        assertEquals("///c", names[0]);
        assertTrue(proxy.getThumbnail("/c").getWidth() > 0);
        // A path inside the connection gets no thumbnail, while the connection itself does.
        assertNull(proxy.getThumbnail("/c/f"));
        assertEquals(service.functions.getStatus(), proxy.getStatus());
        assertEquals("/", proxy.getPath("/c"));
        // The copy callback that comes back over the binder answers false to onProgress.
        assertFalse(proxy.createCopyCallback("/c/f").onProgress(0));

        IRemoteProgressCallback progressProxy = new RemoteProgressCallbackProxy(progressStub.asBinder());
        progressProxy.setProgress(50);
        progressProxy.showMessage("m", "t");
        assertEquals(Arrays.asList("50", "m|t"), progress.subList(progress.size() - 2, progress.size()));
        IRemoteDialogCallback dialogProxy = new RemoteDialogCallbackProxy(dialogStub.asBinder());
        // The dialog stub joins type, header and question, so 7, "h" and "q" give "7hq".
        assertEquals("7hq", dialogProxy.showDialog(7, "h", "q"));
        // An intent's action length comes back, 4 for "abcd"; a null intent returns wantResult,
        // here 9.
        assertEquals(4, dialogProxy.handleIntent(new Intent("abcd"), 0));
        assertEquals(9, dialogProxy.handleIntent(null, 9));

        PluginJobsTest.ArraySource source = new PluginJobsTest.ArraySource(new byte[] { 1, 2, 3 });
        IRemoteCopyCallback copyProxy = new RemoteCopyCallbackProxy(source.asBinder());
        assertTrue(copyProxy.onProgress(1));
        byte[] buffer = new byte[4];
        // After onProgress(1), the source serves from its second byte, so a request for 4 yields
        // the two bytes 2 and 3.
        assertEquals(2, copyProxy.readChunk(buffer, 4));
        assertArrayEquals(new byte[] { 2, 3, 0, 0 }, buffer);
        copyProxy.close();
        // close() on the proxy reaches the source on the other side.
        assertTrue(source.closed);
    }
}
