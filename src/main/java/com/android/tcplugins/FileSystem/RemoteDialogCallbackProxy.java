/*
 * A client-side Binder proxy that asks a remote object to show dialogs or handle intents. Each
 * call writes the interface token and arguments, sends a synchronous transaction, checks for a
 * remote exception, reads the reply, and then recycles both Parcels.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class RemoteDialogCallbackProxy implements IRemoteDialogCallback
{
    private IBinder remote;
    RemoteDialogCallbackProxy(IBinder remote)
    {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder()
    {
        return remote;
    }

    public String getInterfaceDescriptor()
    {
        return "com.android.tcplugins.FileSystem.IRemoteDialogCallback";
    }

    @Override
    public String showDialog(int type, String header, String question) throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
            _data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteDialogCallback");
            _data.writeInt(type);
            _data.writeString(header);
            _data.writeString(question);
            remote.transact(IRemoteDialogCallback.Stub.TRANSACTION_showDialog, _data, _reply, 0);
            _reply.readException();
            // The dialog's answer comes back as a string read from the reply.
            return _reply.readString();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public int handleIntent(Intent intent, int wantresult) throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
            _data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteDialogCallback");
            // The intent is written by the _Parcel helper, followed by wantresult; the server must
            // read them in this order.
            IRemoteDialogCallback._Parcel.writeTypedObject(_data, intent, 0);
            _data.writeInt(wantresult);
            remote.transact(IRemoteDialogCallback.Stub.TRANSACTION_handleIntent, _data, _reply, 0);
            _reply.readException();
            // Returns the int result sent back by the remote side.
            return _reply.readInt();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }
}
