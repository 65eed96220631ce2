/*
 * Binder interface that receives progress reports: a percentage, a message with a title, and a
 * level with text. Stub decodes each incoming code, reads the arguments in parameter order and
 * calls the matching method. Default ignores every call, and asInterface returns the local object
 * inside the same process and a RemoteProgressCallbackProxy otherwise.
 */
package com.android.tcplugins.FileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteProgressCallback extends IInterface {
  String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteProgressCallback";

  void setProgress(int percentDone) throws RemoteException;

  void showMessage(String message, String title) throws RemoteException;

  void updateProgress(int level, String text) throws RemoteException;

  public static class Default implements IRemoteProgressCallback {
    @Override
    public void updateProgress(int level, String text) throws RemoteException {
    }

    @Override
    public void setProgress(int percentDone) throws RemoteException {
    }

    @Override
    public void showMessage(String message, String title) throws RemoteException {
    }

    public IBinder asBinder() {
      return null;
    }
  }

  public static abstract class Stub extends Binder implements IRemoteProgressCallback {
    /**
     * Codes the sender uses to select a method; they must match on both sides.
     */
    static final int TRANSACTION_setProgress = 1;
    static final int TRANSACTION_showMessage = 2;
    static final int TRANSACTION_updateProgress = 3;

    @Override
    public IBinder asBinder() {
      return this;
    }

    public Stub() {
      attachInterface(this, IRemoteProgressCallback.DESCRIPTOR);
    }

    public static IRemoteProgressCallback asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(IRemoteProgressCallback.DESCRIPTOR);
      if (!(localInterface instanceof IRemoteProgressCallback)) {
        return new RemoteProgressCallbackProxy(binder);
      }
      return (IRemoteProgressCallback) localInterface;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(IRemoteProgressCallback.DESCRIPTOR);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(IRemoteProgressCallback.DESCRIPTOR);
        return true;
      } else if (code == TRANSACTION_setProgress) {
        setProgress(data.readInt());
        return true;
      } else if (code == TRANSACTION_showMessage) {
        // The message is read before the title, matching the parameter order.
        showMessage(data.readString(), data.readString());
        return true;
      } else if (code != TRANSACTION_updateProgress) {
        return super.onTransact(code, data, reply, flags);
      } else {
        updateProgress(data.readInt(), data.readString());
        return true;
      }
    }
  }
}
