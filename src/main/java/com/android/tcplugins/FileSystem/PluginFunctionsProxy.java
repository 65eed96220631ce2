/*
 * Turns each IPluginFunctions method into one synchronous binder transaction. Arguments are
 * written behind the interface token into a pooled Parcel, call() transacts and rethrows any
 * exception the reply carries, and small readers take the result off the reply. call() recycles
 * every data parcel; a reply is recycled by the method that reads it, and by call() itself when
 * the transaction fails. transferFiles and removeFiles read the string array back into the
 * caller's array, so it acts as an in/out argument.
 */
package com.android.tcplugins.FileSystem;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side binder proxy of IPluginFunctions. Transaction codes and the argument order must
 * match IPluginFunctions.Stub.onTransact exactly.
 */
class PluginFunctionsProxy implements IPluginFunctions
{
    /**
     * The binder of the service side; every method transacts on it.
     */
    private IBinder remote;
    PluginFunctionsProxy(IBinder remote)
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
        return DESCRIPTOR;
    }

    /**
     * Sends the prepared data and returns the reply, after rethrowing a remote exception.
     */
    private Parcel call(int code, Parcel data) throws RemoteException
    {
        // The reply comes from the Parcel pool and belongs to the caller once returned.
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make the call block until the other side has written its reply.
            remote.transact(code, data, reply, 0);
            // The exception header precedes any result, so it must be read before the reply is
            // returned for reading.
            reply.readException();
        } catch (RemoteException | RuntimeException e) {
            // On failure the caller never sees the reply, so it is returned to the pool here.
            reply.recycle();
            throw e;
        } finally {
            // The data parcel is recycled in every case; callers must not touch it after passing
            // it in.
            data.recycle();
        }
        return reply;
    }

    private Parcel obtain()
    {
        Parcel data = Parcel.obtain();
        // The descriptor goes first so the receiving side can check that the transaction is meant
        // for this interface.
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    private Parcel obtain(String name)
    {
        Parcel data = obtain();
        // The first string argument follows the interface token directly.
        data.writeString(name);
        return data;
    }

    private int readInt(int code, Parcel data) throws RemoteException
    {
        // Single-int replies are read and recycled here, so the call sites stay one line.
        Parcel reply = call(code, data);
        try {
            return reply.readInt();
        } finally {
            reply.recycle();
        }
    }

    @Override
    public int getStatus() throws RemoteException
    {
        return readInt(Stub.TRANSACTION_getStatus, obtain());
    }

    @Override
    public List listFiles(String remoteName) throws RemoteException
    {
        Parcel reply = call(Stub.TRANSACTION_listFiles, obtain(remoteName));
        try {
            // The size comes first, -1 for a null list; each item follows behind its marker.
            int size = reply.readInt();
            if (size < 0)
                return null;
            // The list is sized to the count read above.
            List list = new ArrayList(size);
            for (int i = 0; i < size; i++)
                list.add(_Parcel.readTypedObject(reply, PluginItem.CREATOR));
            return list;
        } finally {
            reply.recycle();
        }
    }

    private boolean readBoolean(int code, String name) throws RemoteException
    {
        // Any nonzero int means true.
        return readInt(code, obtain(name)) != 0;
    }

    @Override
    public boolean exists(String name) throws RemoteException
    {
        return readBoolean(Stub.TRANSACTION_exists, name);
    }

    @Override
    public boolean isDirectory(String name) throws RemoteException
    {
        return readBoolean(Stub.TRANSACTION_isDirectory, name);
    }

    @Override
    public boolean deleteFile(String name) throws RemoteException
    {
        return readBoolean(Stub.TRANSACTION_deleteFile, name);
    }

    @Override
    public int copyFileTo(IRemoteCopyCallback callback, String source, int mode, long fileSize, long wasSoFar) throws RemoteException
    {
        Parcel data = obtain();
        // Writing the callback as a binder lets the service call back into this process during the
        // copy.
        data.writeStrongInterface(callback);
        data.writeString(source);
        data.writeInt(mode);
        data.writeLong(fileSize);
        // Both longs follow in the same order as the method's parameters.
        data.writeLong(wasSoFar);
        return readInt(Stub.TRANSACTION_copyFileTo, data);
    }

    @Override
    public int transferFiles(String remoteName, String[] localName, int mode, long fileSize, long wasSoFar) throws RemoteException
    {
        Parcel data = obtain(remoteName);
        // The local names are sent as an array that the reply sends back, possibly changed.
        data.writeStringArray(localName);
        data.writeInt(mode);
        data.writeLong(fileSize);
        data.writeLong(wasSoFar);
        return readIntAndArray(Stub.TRANSACTION_transferFiles, data, localName);
    }

    /**
     * The array comes back behind the result, as an in/out argument.
     */
    private int readIntAndArray(int code, Parcel data, String[] array) throws RemoteException
    {
        Parcel reply = call(code, data);
        try {
            int result = reply.readInt();
            // The array in the reply is read into the caller's array, so both must have the same
            // length.
            reply.readStringArray(array);
            return result;
        } finally {
            reply.recycle();
        }
    }

    @Override
    public int openFile(String localName, String remoteName, int mode) throws RemoteException
    {
        Parcel data = obtain(localName);
        data.writeString(remoteName);
        data.writeInt(mode);
        return readInt(Stub.TRANSACTION_openFile, data);
    }

    @Override
    public int writeFile(String sourceFile, String destinationFile, boolean isDirectory, boolean isMove, long wasSoFar, long totalSize) throws RemoteException
    {
        Parcel data = obtain(sourceFile);
        data.writeString(destinationFile);
        // Booleans travel as the ints 1 and 0.
        data.writeInt(isDirectory ? 1 : 0);
        data.writeInt(isMove ? 1 : 0);
        data.writeLong(wasSoFar);
        data.writeLong(totalSize);
        return readInt(Stub.TRANSACTION_writeFile, data);
    }

    @Override
    public int removeFiles(String[] name, String mode) throws RemoteException
    {
        Parcel data = obtain();
        data.writeStringArray(name);
        data.writeString(mode);
        return readIntAndArray(Stub.TRANSACTION_removeFiles, data, name);
    }

    @Override
    public Bitmap getThumbnail(String name) throws RemoteException
    {
        Parcel reply = call(Stub.TRANSACTION_getThumbnail, obtain(name));
        try {
            // The reply may hold no bitmap, in which case the result is null.
            return (Bitmap) _Parcel.readTypedObject(reply, Bitmap.CREATOR);
        } finally {
            reply.recycle();
        }
    }

    private String readString(int code, String name) throws RemoteException
    {
        Parcel reply = call(code, obtain(name));
        try {
            return reply.readString();
        } finally {
            reply.recycle();
        }
    }

    @Override
    public String getDisplayName(String name) throws RemoteException
    {
        return readString(Stub.TRANSACTION_getDisplayName, name);
    }

    @Override
    public void setFileFlag(String name, boolean aborted) throws RemoteException
    {
        Parcel data = obtain(name);
        data.writeInt(aborted ? 1 : 0);
        // Methods without a result still read the exception header in call(), then recycle the
        // reply at once.
        call(Stub.TRANSACTION_setFileFlag, data).recycle();
    }

    @Override
    public void setCallbacks(IRemoteProgressCallback progressCallback, IRemoteDialogCallback dialogCallback) throws RemoteException
    {
        Parcel data = obtain();
        data.writeStrongInterface(progressCallback);
        data.writeStrongInterface(dialogCallback);
        call(Stub.TRANSACTION_setCallbacks, data).recycle();
    }

    @Override
    public String getPath(String remoteName) throws RemoteException
    {
        return readString(Stub.TRANSACTION_getPath, remoteName);
    }

    @Override
    public void setViewMode(String name, int mode, int flags) throws RemoteException
    {
        Parcel data = obtain(name);
        data.writeInt(mode);
        data.writeInt(flags);
        call(Stub.TRANSACTION_setViewMode, data).recycle();
    }

    @Override
    public IRemoteCopyCallback createCopyCallback(String remotePath) throws RemoteException
    {
        Parcel reply = call(Stub.TRANSACTION_createCopyCallback, obtain(remotePath));
        try {
            // The returned binder is wrapped so its calls go back across as transactions.
            return IRemoteCopyCallback.Stub.asInterface(reply.readStrongBinder());
        } finally {
            reply.recycle();
        }
    }
}
