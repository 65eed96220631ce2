/*
 * Binder interface for a copy source that is read piece by piece: readChunk fills a buffer of the
 * caller's size, onProgress reports a position and answers a boolean, and close ends the session.
 * Stub decodes each call by its code, Default answers 0 or false, and asInterface wraps remote
 * binders in a RemoteCopyCallbackProxy.
 */
package com.android.tcplugins.FileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteCopyCallback extends IInterface {
  String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteCopyCallback";

  void close() throws RemoteException;

  boolean onProgress(long startPos) throws RemoteException;

  int readChunk(byte[] buffer, int numbytes) throws RemoteException;

  public static class Default implements IRemoteCopyCallback {
    @Override
    public int readChunk(byte[] buffer, int numbytes) throws RemoteException {
      return 0;
    }

    @Override
    public boolean onProgress(long startPos) throws RemoteException {
      return false;
    }

    @Override
    public void close() throws RemoteException {
    }

    public IBinder asBinder() {
      return null;
    }
  }

  public static abstract class Stub extends Binder implements IRemoteCopyCallback {
    /**
     * Codes must stay in step with what the calling side sends.
     */
    static final int TRANSACTION_close = 3;
    static final int TRANSACTION_onProgress = 1;
    static final int TRANSACTION_readChunk = 2;

    @Override
    public IBinder asBinder() {
      return this;
    }

    public Stub() {
      attachInterface(this, IRemoteCopyCallback.DESCRIPTOR);
    }

    public static IRemoteCopyCallback asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(IRemoteCopyCallback.DESCRIPTOR);
      if (!(localInterface instanceof IRemoteCopyCallback)) {
        return new RemoteCopyCallbackProxy(binder);
      }
      return (IRemoteCopyCallback) localInterface;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(IRemoteCopyCallback.DESCRIPTOR);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(IRemoteCopyCallback.DESCRIPTOR);
        return true;
      } else if (code == TRANSACTION_onProgress) {
        boolean onProgress = onProgress(data.readLong());
        reply.writeNoException();
        reply.writeInt(onProgress ? 1 : 0);
        return true;
      } else if (code == TRANSACTION_readChunk) {
        int length = data.readInt();
        byte[] buffer = length < 0 ? null : new byte[length];
        int readChunk = readChunk(buffer, data.readInt());
        reply.writeNoException();
        reply.writeInt(readChunk);
        reply.writeByteArray(buffer);
        return true;
      } else if (code != TRANSACTION_close) {
        return super.onTransact(code, data, reply, flags);
      } else {
        close();
        reply.writeNoException();
        return true;
      }
    }
  }
}
