/*
 * Serves a remote copy over the IRemoteCopyCallback binder interface. The constructor picks the
 * connection from the first path segment and keeps the rest as the remote path. onProgress has to
 * be called first to open a download at a given offset; readChunk then reads from that stream, and
 * close releases the stream and the response body.
 */
package com.android.tcplugins.FileSystem;

import android.os.RemoteException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

class RemoteCopyCallback extends IRemoteCopyCallback.Stub {
	final PluginFunctions functions;
	WindowsLiveConnection connection;
	String path = null;
	InputStream stream = null;
	ResponseBody response = null;

	public RemoteCopyCallback(final PluginFunctions functions, String fileName) throws FileNotFoundException, IOException {
		super();
		this.functions = functions;
		connection = functions.getConnection(MultiServer.getFirstSegment(fileName));
		path = MultiServer.getRemainingPath(fileName);
	}

	@Override
	public int readChunk(byte[] buffer, int numbytes) throws RemoteException {
		try {
			// Any failure reaches the binder caller only as a bare RemoteException.
			return connection.readFully(stream, buffer, numbytes);
		} catch (Throwable th) {
			throw new RemoteException();
		}
	}

	@Override
	public boolean onProgress(long startPos) throws RemoteException {
		try {
			InputStream[] inStream = new InputStream[1];
			ResponseBody[] closeable = new ResponseBody[1];
			// A non-zero result means failure and keeps the earlier stream fields; an exception
			// closes the current streams and also reports false.
			if (connection.openDownload(path, startPos, inStream, closeable) != 0) return false;
			stream = inStream[0];
			response = closeable[0];
		} catch (Throwable th) {
			close();
			return false;
		}
		return true;
	}

	@Override
	public void close() throws RemoteException {
		try {
			connection.closeStreams(stream, response);
		} catch (Exception e) {
		}
	}
}
