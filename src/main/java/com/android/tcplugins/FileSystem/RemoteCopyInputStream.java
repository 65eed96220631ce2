/*
 * InputStream on top of an IRemoteCopyCallback. The constructor calls onProgress(srcPos) to open
 * the download and throws IOException if that fails. Reads are passed to readChunk, and close is
 * passed to the callback.
 */
package com.android.tcplugins.FileSystem;

import java.io.IOException;
import java.io.InputStream;

class RemoteCopyInputStream extends InputStream {
	final PluginFunctions functions;
    IRemoteCopyCallback callback;

	@Override
    public int read() throws IOException {
        return 0;
    }

	@Override
	public int read(byte[] buffer) throws IOException {
		try {
			if (buffer.length <= 524288) return callback.readChunk(buffer, buffer.length);
			return read(buffer, 0, buffer.length);
		} catch (Throwable th) {
			throw new IOException();
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int thisread;
		int i;
		try {
			// A read of up to 524288 bytes at offset 0 is a single readChunk call; larger reads,
			// or reads at another offset, are split into pieces of at most 32768 bytes copied
			// through a temporary buffer.
			if (offset==0 && length <= 524288) return callback.readChunk(buffer, length);
			byte[] temp = new byte[32768];
			int endoffset = offset + length;
			// The loop stops at the first piece of zero or fewer bytes. A negative piece before
			// any data makes the result -1 (offset 10: i becomes 9, and 9-10 = -1); otherwise the
			// bytes read so far are returned.
			for (i = offset; i < endoffset; i += thisread) {
				int subLen = Math.min(endoffset - i, 32768);
				thisread = callback.readChunk(temp, subLen);
				if (thisread <= 0) {
					if (thisread < 0) {
						if (i == offset) { // eof reached
							i = offset - 1;
						}
					}
					break;
				}
				System.arraycopy(temp, 0, buffer, i, thisread);
			}
		} catch (Throwable th) {
			throw new IOException();
		}
		 return i - offset;
	 }

	public RemoteCopyInputStream(final PluginFunctions functions, final IRemoteCopyCallback callback, long srcPos) throws IOException {
		super();
		this.functions = functions;
		this.callback = callback;
		try {
			if (!callback.onProgress(srcPos)) throw new IOException();
		} catch (Throwable th) {
			throw new IOException();
		}
	}

    @Override
    public void close() throws IOException {
		try {
			callback.close();
		} catch (Throwable th) {}
	}
}
