/*
 * OkHttp request body that uploads a byte range whose data comes from a remote copy callback
 * rather than a file. writeTo first calls onProgress with the start offset so the callback can
 * open and position its source, then pulls chunks with readChunk and finally calls close. Progress
 * toward the total size goes to the plugin's progress callback; RemoteException maps to "Read
 * error!" and any other failure to "Write error!".
 */
package com.android.tcplugins.FileSystem;

import android.os.RemoteException;
import android.os.SystemClock;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

class RemoteCopyRequestBody extends RequestBody {
    MediaType contentType;
    IRemoteCopyCallback callback;
    long length;
    long offset;
    long total;
    PluginFunctions functions;
    final WindowsLiveConnection connection;

    @Override
    public long contentLength() throws IOException {
        return length;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        try {
            // If onProgress returns false, writeTo ends at once with no bytes written and no close
            // call.
            if (!callback.onProgress(offset))
                return;
        } catch (RemoteException e) {
            throw new IOException("Read error!");
        } catch (Throwable e) {
            throw new IOException("Write error!");
        }

        try {
            long lastCallbackTime = SystemClock.uptimeMillis();
            byte[] localBuffer = new byte[65536];
            long len = offset;
            long endPos = len + length;
            int localReadLen;
            while (len < endPos) {
                long remaining = endPos - len;
                if (remaining < localBuffer.length)
                    localReadLen = (int) remaining;
                else
                    localReadLen = localBuffer.length;
                // readChunk may return fewer bytes than asked for; zero or a negative value is
                // treated as end of data.
                localReadLen = callback.readChunk(localBuffer, localReadLen);
                if (localReadLen <= 0)
                    break;

                sink.buffer().write(localBuffer, 0, localReadLen);
                len += localReadLen;

                long snow = SystemClock.uptimeMillis();
                // A report goes out when the range finishes or more than 200 ms have passed since
                // the last one; for example, 10 MB into a 40 MB total sends 25.
                if (len >= endPos || connection.abs(snow - lastCallbackTime) > 200) {
                    lastCallbackTime = snow;
                    long finalCount = total;
                    if (finalCount > 0) {
                        try {
                            IRemoteProgressCallback cb = functions.progressCallback;
                            double step = 100.0;
                            int progress = (int) (len * step / finalCount);
                            int val = Utilities.min(100, progress);
                            cb.setProgress(val);
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            throw new IOException("Read error!");
        } catch (Throwable e) {
            throw new IOException("Write error!");
        }
        // Close failures are ignored because all data has already been written to the sink.
        try {
            callback.close();
        } catch (Throwable e) {
            // Nothing
        }
    }

    public RemoteCopyRequestBody(WindowsLiveConnection conn, MediaType contentType,
                                 IRemoteCopyCallback cb, long ofs, long count, long totalSize,
                                 PluginFunctions f) {
        super();
        this.connection = conn;
        this.contentType = contentType;
        this.callback = cb;
        this.offset = ofs;
        this.length = count;
        this.total = totalSize;
        this.functions = f;
    }
}
