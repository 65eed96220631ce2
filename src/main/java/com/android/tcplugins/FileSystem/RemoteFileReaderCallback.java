/*
 * Binder copy callback that serves a media file's bytes. onProgress opens the file through the
 * media helper and skips to the requested offset, readChunk reads from that stream, and close
 * releases it. onProgress must therefore run first, which is the order RemoteCopyRequestBody's
 * writeTo uses.
 */
package com.android.tcplugins.FileSystem;

import android.os.RemoteException;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class RemoteFileReaderCallback extends IRemoteCopyCallback.Stub {
    final WindowsLiveConnection connection;
    BufferedInputStream stream;
    String path;
    public RemoteFileReaderCallback(WindowsLiveConnection conn, String path) throws FileNotFoundException, IOException {
        super();
        this.connection = conn;
        this.path = path;
    }
    public void close() throws RemoteException {
        try {
            if (stream != null)
                stream.close();
        } catch (Throwable e) {
            // Any close error is reported as a plain RemoteException.
            throw new RemoteException();
        }

        stream = null;
    }
    @Override
    public int readChunk(byte[] buffer, int maxlen) throws RemoteException {
        try {
            return stream.read(buffer, 0, maxlen);
        } catch (Throwable e) {
            throw new RemoteException();
        }
    }
    @Override
    public boolean onProgress(long offs) throws RemoteException {
        try {
            this.stream = new BufferedInputStream(
                    MediaFileFunctions.openInputStream(connection.service, path));
            stream.skip(offs);
            return stream != null;
        } catch (Throwable e) {
            // On failure the stream is released and false is returned, so the copying side stops
            // without reading.
            close();
            return false;
        }
    }
}
