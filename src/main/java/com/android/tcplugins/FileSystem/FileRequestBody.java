/*
 * OkHttp request body that streams one byte range of a local file, from offset for length bytes,
 * into the outgoing sink. While it copies in 64 KB chunks, it reports percent done to the plugin's
 * progress callback. Progress is measured as absolute file position over the total size, so a
 * range that starts mid-file picks up the bar where earlier ranges left it. Read and write
 * failures close the file and surface as IOException.
 */
package com.android.tcplugins.FileSystem;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

class FileRequestBody extends RequestBody {
    MediaType contentType;
    File file;
    long length;
    long offset;
    /**
     * Size that counts as 100 percent; zero or negative turns progress reports off.
     */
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
        InputStream stream;
        try {
            stream = new BufferedInputStream(
                    new FileInputStream(file));
            // After the skip, len and endPos below are absolute file positions rather than counts
            // from zero.
            stream.skip(offset);
        } catch (Throwable e) {
            throw new IOException("Read error!");
        }
        long lastCallbackTime = SystemClock.uptimeMillis();
        byte[] localBuffer = new byte[65536];
        long len = offset;
        long endPos = len + length;
        int localReadLen;
        while (len < endPos) {
            long remaining = endPos - len;
            // The last read is clipped to the bytes left in the range; for example, length 100000
            // from offset 0 reads 65536 and then 34464.
            if (remaining < localBuffer.length)
                localReadLen = (int) remaining;
            else
                localReadLen = localBuffer.length;
            try {
                localReadLen = stream.read(localBuffer, 0, localReadLen);
            } catch (Throwable e) {
                try { stream.close(); } catch (Throwable f) { }
                throw new IOException("Read error!");
            }
            // End of file stops the loop even if endPos has not been reached.
            if (localReadLen <= 0) break;
            try {
                sink.buffer().write(localBuffer, 0, localReadLen);
                len += localReadLen;
                long snow = SystemClock.uptimeMillis();
                // Progress is sent at most about every 200 ms, plus once when the range is
                // complete, to limit calls to the callback.
                if (len < endPos
                        && connection.abs(snow - lastCallbackTime) <= 200)
                    continue;
                lastCallbackTime = snow;
                int percent;
                long finalCount = total;
                if (finalCount <= 0) {
                    continue;
                }

                try {
                    IRemoteProgressCallback cb = functions.progressCallback;
                    double step = 100.0;
                    // Example: position 5,000,000 of a total of 10,000,000 gives 50; the min caps
                    // any larger value at 100.
                    percent = (int) (len * step / finalCount);
                    int val = Utilities.min(100, percent);
                    cb.setProgress(val);
                } catch (Exception e) {
                    // Ignore
                }
            } catch (Throwable e) {
                try { stream.close(); } catch (Throwable f) { }
                throw new IOException("Write error!");
            }
        }
        try {
            stream.close();
        } catch (Throwable e) {
            // Nothing
        }
    }

    public FileRequestBody(WindowsLiveConnection conn, MediaType contentType, File f, long ofs,
                           long contentLen, long totalSize, PluginFunctions functions) {
        this.connection = conn;
        this.contentType = contentType;
        this.file = f;
        this.offset = ofs;
        this.length = contentLen;
        this.total = totalSize;
        this.functions = functions;
    }
}
