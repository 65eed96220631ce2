/*
 * A client-side Binder proxy that turns copy-progress callbacks into transactions on a remote
 * object. Each call obtains two Parcels and writes the interface token and arguments. It then
 * sends a synchronous transaction and reads any remote exception before the result, and always
 * recycles both Parcels. The order of reads and writes must mirror the server side exactly.
 */
package com.android.tcplugins.FileSystem;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class RemoteCopyCallbackProxy implements IRemoteCopyCallback
{
    private IBinder remote;
    RemoteCopyCallbackProxy(IBinder remote)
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
        return "com.android.tcplugins.FileSystem.IRemoteCopyCallback";
    }

    @Override
    public boolean onProgress(long size) throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteCopyCallback");
            _data.writeLong(size);
            remote.transact(IRemoteCopyCallback.Stub.TRANSACTION_onProgress, _data, _reply, 0);
            // Throws here if the remote side reported an exception, before any result is read.
            _reply.readException();
            int _result = _reply.readInt();
            // Any non-zero reply int means true.
            return _result != 0;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public int readChunk(byte[] data, int size) throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
            _data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteCopyCallback");
            // Only the buffer length and requested size are sent, not the bytes; the remote side
            // fills the reply with data.
            _data.writeInt(data.length);
            _data.writeInt(size);
            remote.transact(IRemoteCopyCallback.Stub.TRANSACTION_readChunk, _data, _reply, 0);
            _reply.readException();
            int _result = _reply.readInt();
            // Copies the returned bytes into data; Parcel throws if the reply array length differs
            // from data.length. The int read before it is returned as the method result.
            _reply.readByteArray(data);
            return _result;
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public void close() throws RemoteException
    {
        // Sends only the interface token; no arguments and no result value.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
            _data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteCopyCallback");
            remote.transact(IRemoteCopyCallback.Stub.TRANSACTION_close, _data, _reply, 0);
            _reply.readException();
        } finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }
}
