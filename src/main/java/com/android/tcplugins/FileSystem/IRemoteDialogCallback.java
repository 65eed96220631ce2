package com.android.tcplugins.FileSystem;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Callback that lets the service ask the client to show a dialog or handle an Intent.
 */
public interface IRemoteDialogCallback extends IInterface {
  String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteDialogCallback";

  int handleIntent(Intent intent, int i) throws RemoteException;

  String showDialog(int i, String str, String str2) throws RemoteException;

  public static class Default implements IRemoteDialogCallback {
    @Override // com.android.tcplugins.FileSystem.IRemoteDialogCallback
    public String showDialog(int i, String str, String str2) throws RemoteException {
      return null;
    }

    @Override // com.android.tcplugins.FileSystem.IRemoteDialogCallback
    public int handleIntent(Intent intent, int i) throws RemoteException {
      return 0;
    }

    public IBinder asBinder() {
      return null;
    }
  }

  public static abstract class Stub extends Binder implements IRemoteDialogCallback {
    static final int TRANSACTION_handleIntent = 2;
    static final int TRANSACTION_showDialog = 1;

    @Override // android.os.IInterface
    public IBinder asBinder() {
      return this;
    }

    public Stub() {
      attachInterface(this, IRemoteDialogCallback.DESCRIPTOR);
    }

    public static IRemoteDialogCallback asInterface(IBinder iBinder) {
      if (iBinder == null) {
        return null;
      }
      IInterface queryLocalInterface = iBinder.queryLocalInterface(IRemoteDialogCallback.DESCRIPTOR);
      if (queryLocalInterface == null || !(queryLocalInterface instanceof IRemoteDialogCallback)) {
        return new RemoteDialogCallbackProxy(iBinder);
      }
      return (IRemoteDialogCallback) queryLocalInterface;
    }

    @Override // android.os.Binder
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
      if (i >= 1 && i <= 16777215) {
        parcel.enforceInterface(IRemoteDialogCallback.DESCRIPTOR);
      }
      if (i == 1598968902) {
        parcel2.writeString(IRemoteDialogCallback.DESCRIPTOR);
        return true;
      } else if (i == 1) {
        String showDialog = showDialog(parcel.readInt(), parcel.readString(), parcel.readString());
        parcel2.writeNoException();
        parcel2.writeString(showDialog);
        return true;
      } else if (i != 2) {
        return super.onTransact(i, parcel, parcel2, i2);
      } else {
        // The Intent comes behind a presence marker; 0 passes null to handleIntent.
        int handleIntent = handleIntent((Intent) _Parcel.readParcelable(parcel, Intent.CREATOR), parcel.readInt());
        parcel2.writeNoException();
        parcel2.writeInt(handleIntent);
        return true;
      }
    }
  }

  /**
   * Same 1/0 presence marker format as the helpers in IPluginFunctions.
   */
  public static class _Parcel {
    private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
      return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }

    static void writeParcelable(Parcel parcel, Parcelable parcelable, int i) {
      if (parcelable != null) {
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, i);
        return;
      }
      parcel.writeInt(0);
    }
  }
}
