package com.android.tcplugins.FileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback for progress and messages sent from the service to the client.
 */
public interface IRemoteProgressCallback extends IInterface {
  String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteProgressCallback";

  void setProgress(int i) throws RemoteException;

  void showMessage(String str, String str2) throws RemoteException;

  void updateProgress(int i, String str) throws RemoteException;

  public static class Default implements IRemoteProgressCallback {
    @Override // com.android.tcplugins.FileSystem.IRemoteProgressCallback
    public void updateProgress(int i, String str) throws RemoteException {
    }

    @Override // com.android.tcplugins.FileSystem.IRemoteProgressCallback
    public void setProgress(int i) throws RemoteException {
    }

    @Override // com.android.tcplugins.FileSystem.IRemoteProgressCallback
    public void showMessage(String str, String str2) throws RemoteException {
    }

    public IBinder asBinder() {
      return null;
    }
  }

  public static abstract class Stub extends Binder implements IRemoteProgressCallback {
    static final int TRANSACTION_setProgress = 1;
    static final int TRANSACTION_showMessage = 2;
    static final int TRANSACTION_updateProgress = 3;

    @Override // android.os.IInterface
    public IBinder asBinder() {
      return this;
    }

    public Stub() {
      attachInterface(this, IRemoteProgressCallback.DESCRIPTOR);
    }

    public static IRemoteProgressCallback asInterface(IBinder iBinder) {
      if (iBinder == null) {
        return null;
      }
      IInterface queryLocalInterface = iBinder.queryLocalInterface(IRemoteProgressCallback.DESCRIPTOR);
      if (queryLocalInterface == null || !(queryLocalInterface instanceof IRemoteProgressCallback)) {
        return new RemoteProgressCallbackProxy(iBinder);
      }
      return (IRemoteProgressCallback) queryLocalInterface;
    }

    @Override // android.os.Binder
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
      if (i >= 1 && i <= 16777215) {
        parcel.enforceInterface(IRemoteProgressCallback.DESCRIPTOR);
      }
      if (i == 1598968902) {
        parcel2.writeString(IRemoteProgressCallback.DESCRIPTOR);
        return true;
      } else if (i == 1) {
        // No reply is written for any of these calls, so the caller gets no result or exception
        // back.
        setProgress(parcel.readInt());
        return true;
      } else if (i == 2) {
        showMessage(parcel.readString(), parcel.readString());
        return true;
      } else if (i != 3) {
        return super.onTransact(i, parcel, parcel2, i2);
      } else {
        updateProgress(parcel.readInt(), parcel.readString());
        return true;
      }
    }
  }
}
