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
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    private Parcel obtain()
    {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    private Parcel obtain(String str)
    {
        Parcel data = obtain();
        data.writeString(str);
        return data;
    }

    private int readInt(int code, Parcel data) throws RemoteException
    {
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
    public List listFiles(String str) throws RemoteException
    {
        Parcel reply = call(Stub.TRANSACTION_listFiles, obtain(str));
        try {
            // The size comes first, -1 for a null list; each item follows behind its marker.
            int size = reply.readInt();
            if (size < 0)
                return null;
            List list = new ArrayList(size);
            for (int i = 0; i < size; i++)
                list.add(_Parcel.readParcelable(reply, PluginItem.CREATOR));
            return list;
        } finally {
            reply.recycle();
        }
    }

    private boolean readBoolean(int code, String str) throws RemoteException
    {
        return readInt(code, obtain(str)) != 0;
    }

    @Override
    public boolean exists(String str) throws RemoteException
    {
        return readBoolean(Stub.TRANSACTION_exists, str);
    }

    @Override
    public boolean isDirectory(String str) throws RemoteException
    {
        return readBoolean(Stub.TRANSACTION_isDirectory, str);
    }

    @Override
    public boolean deleteFile(String str) throws RemoteException
    {
        return readBoolean(Stub.TRANSACTION_deleteFile, str);
    }

    @Override
    public int copyFileTo(IRemoteCopyCallback callback, String str, int i, long j, long j2) throws RemoteException
    {
        Parcel data = obtain();
        data.writeStrongInterface(callback);
        data.writeString(str);
        data.writeInt(i);
        data.writeLong(j);
        data.writeLong(j2);
        return readInt(Stub.TRANSACTION_copyFileTo, data);
    }

    @Override
    public int transferFiles(String str, String[] strArr, int i, long j, long j2) throws RemoteException
    {
        Parcel data = obtain(str);
        data.writeStringArray(strArr);
        data.writeInt(i);
        data.writeLong(j);
        data.writeLong(j2);
        return readIntAndArray(Stub.TRANSACTION_transferFiles, data, strArr);
    }

    /**
     * The array comes back behind the result, as an in/out argument.
     */
    private int readIntAndArray(int code, Parcel data, String[] strArr) throws RemoteException
    {
        Parcel reply = call(code, data);
        try {
            int result = reply.readInt();
            reply.readStringArray(strArr);
            return result;
        } finally {
            reply.recycle();
        }
    }

    @Override
    public int openFile(String str, String str2, int i) throws RemoteException
    {
        Parcel data = obtain(str);
        data.writeString(str2);
        data.writeInt(i);
        return readInt(Stub.TRANSACTION_openFile, data);
    }

    @Override
    public int writeFile(String str, String str2, boolean z, boolean z2, long j, long j2) throws RemoteException
    {
        Parcel data = obtain(str);
        data.writeString(str2);
        data.writeInt(z ? 1 : 0);
        data.writeInt(z2 ? 1 : 0);
        data.writeLong(j);
        data.writeLong(j2);
        return readInt(Stub.TRANSACTION_writeFile, data);
    }

    @Override
    public int removeFiles(String[] strArr, String str) throws RemoteException
    {
        Parcel data = obtain();
        data.writeStringArray(strArr);
        data.writeString(str);
        return readIntAndArray(Stub.TRANSACTION_removeFiles, data, strArr);
    }

    @Override
    public Bitmap getThumbnail(String str) throws RemoteException
    {
        Parcel reply = call(Stub.TRANSACTION_getThumbnail, obtain(str));
        try {
            return (Bitmap) _Parcel.readParcelable(reply, Bitmap.CREATOR);
        } finally {
            reply.recycle();
        }
    }

    private String readString(int code, String str) throws RemoteException
    {
        Parcel reply = call(code, obtain(str));
        try {
            return reply.readString();
        } finally {
            reply.recycle();
        }
    }

    @Override
    public String getDisplayName(String str) throws RemoteException
    {
        return readString(Stub.TRANSACTION_getDisplayName, str);
    }

    @Override
    public void setFileFlag(String str, boolean z) throws RemoteException
    {
        Parcel data = obtain(str);
        data.writeInt(z ? 1 : 0);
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
    public String getPath(String str) throws RemoteException
    {
        return readString(Stub.TRANSACTION_getPath, str);
    }

    @Override
    public void setViewMode(String str, int i, int i2) throws RemoteException
    {
        Parcel data = obtain(str);
        data.writeInt(i);
        data.writeInt(i2);
        call(Stub.TRANSACTION_setViewMode, data).recycle();
    }

    @Override
    public IRemoteCopyCallback createCopyCallback(String str) throws RemoteException
    {
        Parcel reply = call(Stub.TRANSACTION_createCopyCallback, obtain(str));
        try {
            return IRemoteCopyCallback.Stub.asInterface(reply.readStrongBinder());
        } finally {
            reply.recycle();
        }
    }
}
