package com.android.tcplugins.FileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback through which the service reads data, reports progress and closes a copy stream.
 */
public interface IRemoteCopyCallback extends IInterface {
  String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteCopyCallback";

  void close() throws RemoteException;

  boolean onProgress(long j) throws RemoteException;

  int readChunk(byte[] bArr, int i) throws RemoteException;

  public static class Default implements IRemoteCopyCallback {
    @Override // com.android.tcplugins.FileSystem.IRemoteCopyCallback
    public int readChunk(byte[] bArr, int i) throws RemoteException {
      return 0;
    }

    @Override // com.android.tcplugins.FileSystem.IRemoteCopyCallback
    public boolean onProgress(long j) throws RemoteException {
      return false;
    }

    @Override // com.android.tcplugins.FileSystem.IRemoteCopyCallback
    public void close() throws RemoteException {
    }

    public IBinder asBinder() {
      return null;
    }
  }

  public static abstract class Stub extends Binder implements IRemoteCopyCallback {
    static final int TRANSACTION_close = 3;
    static final int TRANSACTION_onProgress = 1;
    static final int TRANSACTION_readChunk = 2;

    @Override // android.os.IInterface
    public IBinder asBinder() {
      return this;
    }

    public Stub() {
      attachInterface(this, IRemoteCopyCallback.DESCRIPTOR);
    }

    /**
     * Local object when in the same process, otherwise a proxy; null gives null.
     */
    public static IRemoteCopyCallback asInterface(IBinder iBinder) {
      if (iBinder == null) {
        return null;
      }
      IInterface queryLocalInterface = iBinder.queryLocalInterface(IRemoteCopyCallback.DESCRIPTOR);
      if (queryLocalInterface == null || !(queryLocalInterface instanceof IRemoteCopyCallback)) {
        return new RemoteCopyCallbackProxy(iBinder);
      }
      return (IRemoteCopyCallback) queryLocalInterface;
    }

    @Override // android.os.Binder
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
      if (i >= 1 && i <= 16777215) {
        parcel.enforceInterface(IRemoteCopyCallback.DESCRIPTOR);
      }
      if (i == 1598968902) {
        parcel2.writeString(IRemoteCopyCallback.DESCRIPTOR);
        return true;
      } else if (i == 1) {
        boolean onProgress = onProgress(parcel.readLong());
        parcel2.writeNoException();
        parcel2.writeInt(onProgress ? 1 : 0);
        return true;
      } else if (i == 2) {
        // The caller sends only a buffer length; a fresh buffer of that size is filled by
        // readChunk and written back, and a negative length means a null buffer.
        int readInt = parcel.readInt();
        byte[] bArr = readInt < 0 ? null : new byte[readInt];
        int readChunk = readChunk(bArr, parcel.readInt());
        parcel2.writeNoException();
        parcel2.writeInt(readChunk);
        parcel2.writeByteArray(bArr);
        return true;
      } else if (i != 3) {
        return super.onTransact(i, parcel, parcel2, i2);
      } else {
        close();
        parcel2.writeNoException();
        return true;
      }
    }
  }
}
