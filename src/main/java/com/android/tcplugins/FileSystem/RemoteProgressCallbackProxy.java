package com.android.tcplugins.FileSystem;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IRemoteProgressCallback that marshals each call into a Parcel and sends it
 * through the wrapped binder.
 */
class RemoteProgressCallbackProxy implements IRemoteProgressCallback
{
	@Override
	public void updateProgress (int level, String text) throws RemoteException {
		// Every call is one-way with no reply parcel, so the caller never blocks and never learns
		// whether the remote side failed.
		Parcel data = Parcel.obtain();
        try {
            // The token must come first and match the descriptor the receiving stub checks, or the
            // transaction is rejected.
            data.writeInterfaceToken(getInterfaceDescriptor());
            data.writeInt(level);
            data.writeString(text);
            // The receiver must read the int then the string in this same order.
            mRemote.transact(IRemoteProgressCallback.Stub.TRANSACTION_updateProgress, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
	}

    @Override
	public void setProgress (int percentDone) throws RemoteException {
		Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(getInterfaceDescriptor());
            data.writeInt(percentDone);
            // This transaction carries only the percentage.
            mRemote.transact(IRemoteProgressCallback.Stub.TRANSACTION_setProgress, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
	}

    @Override
	public void showMessage (String message, String title) throws RemoteException {
		Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(getInterfaceDescriptor());
            data.writeString(message);
            data.writeString(title);
            // The message is written before the title and must be read back in that order.
            mRemote.transact(IRemoteProgressCallback.Stub.TRANSACTION_showMessage, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
	}

    /**
     * Returns a string that identifies the interface.
     * This will be a fully qualified Java class name for a Binder token.
     */
    public java.lang.String getInterfaceDescriptor () {
        return "com.android.tcplugins.FileSystem.IRemoteProgressCallback";
    }

	
	RemoteProgressCallbackProxy(android.os.IBinder remote) {
        mRemote = remote;
    }
    
    public android.os.IBinder asBinder() {
        return mRemote;
    }    

		
	private android.os.IBinder mRemote;
}
