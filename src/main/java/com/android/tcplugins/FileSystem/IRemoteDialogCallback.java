/*
 * Binder interface that asks the other side to show a dialog or handle an Intent: showDialog
 * returns a String and handleIntent an int. Stub reads arguments in parameter order, calls the
 * method and writes a no-exception header plus the result. asInterface returns the local object
 * inside the same process and a RemoteDialogCallbackProxy otherwise, while Default returns null or
 * 0.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRemoteDialogCallback extends IInterface {
  String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteDialogCallback";

  /**
   * wantresult travels as a plain int after the Intent.
   */
  int handleIntent(Intent intent, int wantresult) throws RemoteException;

  String showDialog(int type, String header, String question) throws RemoteException;

  public static class Default implements IRemoteDialogCallback {
    @Override
    public String showDialog(int type, String header, String question) throws RemoteException {
      return null;
    }

    @Override
    public int handleIntent(Intent intent, int wantresult) throws RemoteException {
      return 0;
    }

    public IBinder asBinder() {
      return null;
    }
  }

  public static abstract class Stub extends Binder implements IRemoteDialogCallback {
    /**
     * Codes the sender uses to select a method; both sides must agree on them.
     */
    static final int TRANSACTION_handleIntent = 2;
    static final int TRANSACTION_showDialog = 1;

    @Override
    public IBinder asBinder() {
      return this;
    }

    public Stub() {
      attachInterface(this, IRemoteDialogCallback.DESCRIPTOR);
    }

    public static IRemoteDialogCallback asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(IRemoteDialogCallback.DESCRIPTOR);
      if (!(localInterface instanceof IRemoteDialogCallback)) {
        return new RemoteDialogCallbackProxy(binder);
      }
      return (IRemoteDialogCallback) localInterface;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(IRemoteDialogCallback.DESCRIPTOR);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(IRemoteDialogCallback.DESCRIPTOR);
        return true;
      } else if (code == TRANSACTION_showDialog) {
        // type, header and question are read in that order.
        String showDialog = showDialog(data.readInt(), data.readString(), data.readString());
        reply.writeNoException();
        reply.writeString(showDialog);
        return true;
      } else if (code != TRANSACTION_handleIntent) {
        return super.onTransact(code, data, reply, flags);
      } else {
        // A marker int comes before the Intent: 0 gives null without touching Intent.CREATOR,
        // anything else builds the Intent, and wantresult follows.
        int handleIntent = handleIntent((Intent) _Parcel.readTypedObject(data, Intent.CREATOR), data.readInt());
        reply.writeNoException();
        reply.writeInt(handleIntent);
        return true;
      }
    }
  }

  /**
   * A nullable Parcelable travels as a marker of 1 followed by its data, or a lone 0 for null; the
   * reader and writer must be used as a pair.
   */
  public static class _Parcel {
    private static Object readTypedObject(Parcel parcel, Parcelable.Creator creator) {
      return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }

    static void writeTypedObject(Parcel parcel, Parcelable parcelable, int flags) {
      if (parcelable != null) {
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, flags);
        return;
      }
      parcel.writeInt(0);
    }
  }
}
