package com.android.tcplugins.FileSystem;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface for the plugin file system service; the transaction codes in Stub must match
 * the caller's proxy exactly.
 */
public interface IPluginFunctions extends IInterface {
  String DESCRIPTOR = "com.android.tcplugins.FileSystem.IPluginFunctions";

  int getStatus() throws RemoteException;

  List listFiles(String str) throws RemoteException;

  boolean exists(String str) throws RemoteException;

  boolean isDirectory(String str) throws RemoteException;

  boolean deleteFile(String str) throws RemoteException;

  int copyFileTo(IRemoteCopyCallback iRemoteCopyCallback, String str, int i, long j, long j2) throws RemoteException;

  int transferFiles(String str, String[] strArr, int i, long j, long j2) throws RemoteException;

  int openFile(String str, String str2, int i) throws RemoteException;

  int writeFile(String str, String str2, boolean z, boolean z2, long j, long j2) throws RemoteException;

  int removeFiles(String[] strArr, String str) throws RemoteException;

  Bitmap getThumbnail(String str) throws RemoteException;

  String getDisplayName(String str) throws RemoteException;

  void setFileFlag(String str, boolean z) throws RemoteException;

  void setCallbacks(IRemoteProgressCallback iRemoteProgressCallback, IRemoteDialogCallback iRemoteDialogCallback) throws RemoteException;

  String getPath(String str) throws RemoteException;

  void setViewMode(String str, int i, int i2) throws RemoteException;

  IRemoteCopyCallback createCopyCallback(String str) throws RemoteException;

  /**
   * Parcel helpers: every Parcelable is written behind an int marker, 1 for present and 0 for
   * null, and a list is written behind its size, or -1 for null.
   */
  public static class _Parcel {
    /**
     * Reads back the marker written by writeParcelabl_Parcelable: 0 yields null and anything else
     * builds the object.
     */
    static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
      return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }

    private static void writeParcelabl_ParcelableList(Parcel parcel, List list, int i) {
      if (list == null) {
        parcel.writeInt(-1);
        return;
      }
      int size = list.size();
      parcel.writeInt(size);
      for (int i2 = 0; i2 < size; i2++) {
        writeParcelabl_Parcelable(parcel, (Parcelable) list.get(i2), i);
      }
    }

    private static void writeParcelabl_Parcelable(Parcel parcel, Parcelable parcelable, int i) {
      if (parcelable != null) {
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, i);
        return;
      }
      parcel.writeInt(0);
    }
  }

  /**
   * No-op implementation returning zero, false or null for every call; asBinder returns null, so
   * it cannot be sent over Binder.
   */
  public static class Default implements IPluginFunctions {
    public int getStatus() throws RemoteException {
      return 0;
    }

    public List listFiles(String str) throws RemoteException {
      return null;
    }

    public boolean exists(String str) throws RemoteException {
      return false;
    }

    public boolean isDirectory(String str) throws RemoteException {
      return false;
    }

    public boolean deleteFile(String str) throws RemoteException {
      return false;
    }

    public int copyFileTo(IRemoteCopyCallback iRemoteCopyCallback, String str, int i, long j, long j2) throws RemoteException {
      return 0;
    }

    public int transferFiles(String str, String[] strArr, int i, long j, long j2) throws RemoteException {
      return 0;
    }

    public int openFile(String str, String str2, int i) throws RemoteException {
      return 0;
    }

    public int writeFile(String str, String str2, boolean z, boolean z2, long j, long j2) throws RemoteException {
      return 0;
    }

    public int removeFiles(String[] strArr, String str) throws RemoteException {
      return 0;
    }

    public Bitmap getThumbnail(String str) throws RemoteException {
      return null;
    }

    public String getDisplayName(String str) throws RemoteException {
      return null;
    }

    public void setFileFlag(String str, boolean z) throws RemoteException {
    }

    public void setCallbacks(IRemoteProgressCallback iRemoteProgressCallback, IRemoteDialogCallback iRemoteDialogCallback) throws RemoteException {
    }

    public String getPath(String str) throws RemoteException {
      return null;
    }

    public void setViewMode(String str, int i, int i2) throws RemoteException {
    }

    public IRemoteCopyCallback createCopyCallback(String str) throws RemoteException {
      return null;
    }

    public IBinder asBinder() {
      return null;
    }
  }

  /**
   * Server side: decodes incoming transactions and calls the matching method in this object.
   */
  public static abstract class Stub extends Binder implements IPluginFunctions {
    /**
     * Codes are fixed by position in the interface and are part of the wire format; renumbering
     * breaks existing callers.
     */
    static final int TRANSACTION_copyFileTo = 17;
    static final int TRANSACTION_createCopyCallback = 16;
    static final int TRANSACTION_deleteFile = 5;
    static final int TRANSACTION_exists = 3;
    static final int TRANSACTION_getDisplayName = 11;
    static final int TRANSACTION_getPath = 14;
    static final int TRANSACTION_getStatus = 1;
    static final int TRANSACTION_getThumbnail = 10;
    static final int TRANSACTION_isDirectory = 4;
    static final int TRANSACTION_listFiles = 2;
    static final int TRANSACTION_openFile = 7;
    static final int TRANSACTION_removeFiles = 9;
    static final int TRANSACTION_setCallbacks = 13;
    static final int TRANSACTION_setFileFlag = 12;
    static final int TRANSACTION_setViewMode = 15;
    static final int TRANSACTION_transferFiles = 6;
    static final int TRANSACTION_writeFile = 8;

    @Override // android.os.IInterface
    public IBinder asBinder() {
      return this;
    }

    public Stub() {
      attachInterface(this, IPluginFunctions.DESCRIPTOR);
    }

    /**
     * Returns the local object when caller and service share a process, otherwise a proxy that
     * marshals calls; null gives null.
     */
    public static IPluginFunctions asInterface(IBinder iBinder) {
      if (iBinder == null) {
        return null;
      }
      IInterface queryLocalInterface = iBinder.queryLocalInterface(IPluginFunctions.DESCRIPTOR);
      if (queryLocalInterface == null || !(queryLocalInterface instanceof IPluginFunctions)) {
        return new PluginFunctionsProxy(iBinder);
      }
      return (IPluginFunctions) queryLocalInterface;
    }

    @Override // android.os.Binder
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
      // Only user transaction codes (1 up to 0xFFFFFF) must carry the interface token; system
      // codes like the interface query below are exempt.
      if (i >= 1 && i <= 16777215) {
        parcel.enforceInterface(IPluginFunctions.DESCRIPTOR);
      }
      // This is the Binder INTERFACE_TRANSACTION code; the reply is the descriptor so the caller
      // can check the interface.
      if (i == 1598968902) {
        parcel2.writeString(IPluginFunctions.DESCRIPTOR);
        return true;
      }
      boolean z = false;
      switch (i) {
        case 1:
          int status = getStatus();
          parcel2.writeNoException();
          parcel2.writeInt(status);
          return true;
        case 2:
          List listFiles = listFiles(parcel.readString());
          parcel2.writeNoException();
          _Parcel.writeParcelabl_ParcelableList(parcel2, listFiles, 1);
          return true;
        case 3:
          boolean exists = exists(parcel.readString());
          parcel2.writeNoException();
          parcel2.writeInt(exists ? 1 : 0);
          return true;
        case TRANSACTION_isDirectory /* 4 */:
          boolean isDirectory = isDirectory(parcel.readString());
          parcel2.writeNoException();
          parcel2.writeInt(isDirectory ? 1 : 0);
          return true;
        case TRANSACTION_deleteFile /* 5 */:
          boolean deleteFile = deleteFile(parcel.readString());
          parcel2.writeNoException();
          parcel2.writeInt(deleteFile ? 1 : 0);
          return true;
        case TRANSACTION_transferFiles /* 6 */:
          // Arguments are read in the exact order the proxy wrote them; parcel reads have no
          // names, so any reordering shifts every later value.
          String readString3 = parcel.readString();
          String[] createStringArray = parcel.createStringArray();
          int transferFiles = transferFiles(readString3, createStringArray, parcel.readInt(), parcel.readLong(), parcel.readLong());
          parcel2.writeNoException();
          parcel2.writeInt(transferFiles);
          // The string array goes back after the result, so changes the method makes to it reach
          // the caller as an in/out argument.
          parcel2.writeStringArray(createStringArray);
          return true;
        case TRANSACTION_openFile /* 7 */:
          int openFile2 = openFile(parcel.readString(), parcel.readString(), parcel.readInt());
          parcel2.writeNoException();
          parcel2.writeInt(openFile2);
          return true;
        case TRANSACTION_writeFile /* 8 */:
          String readString4 = parcel.readString();
          String readString5 = parcel.readString();
          // Booleans travel as ints, with any non-zero value read as true.
          boolean z2 = parcel.readInt() != 0;
          if (parcel.readInt() != 0) {
            z = true;
          }
          int writeFile = writeFile(readString4, readString5, z2, z, parcel.readLong(), parcel.readLong());
          parcel2.writeNoException();
          parcel2.writeInt(writeFile);
          return true;
        case TRANSACTION_removeFiles /* 9 */:
          // Same in/out rule as transferFiles: the array may be changed and is written back after
          // the count.
          String[] createStringArray2 = parcel.createStringArray();
          int removeFiles = removeFiles(createStringArray2, parcel.readString());
          parcel2.writeNoException();
          parcel2.writeInt(removeFiles);
          parcel2.writeStringArray(createStringArray2);
          return true;
        case TRANSACTION_getThumbnail /* 10 */:
          Bitmap thumbnail = getThumbnail(parcel.readString());
          parcel2.writeNoException();
          _Parcel.writeParcelabl_Parcelable(parcel2, thumbnail, 1);
          return true;
        case TRANSACTION_getDisplayName /* 11 */:
          String displayName = getDisplayName(parcel.readString());
          parcel2.writeNoException();
          parcel2.writeString(displayName);
          return true;
        case TRANSACTION_setFileFlag /* 12 */:
          String readString6 = parcel.readString();
          if (parcel.readInt() != 0) {
            z = true;
          }
          setFileFlag(readString6, z);
          parcel2.writeNoException();
          return true;
        case TRANSACTION_setCallbacks /* 13 */:
          setCallbacks(IRemoteProgressCallback.Stub.asInterface(parcel.readStrongBinder()), IRemoteDialogCallback.Stub.asInterface(parcel.readStrongBinder()));
          parcel2.writeNoException();
          return true;
        case TRANSACTION_getPath /* 14 */:
          String path = getPath(parcel.readString());
          parcel2.writeNoException();
          parcel2.writeString(path);
          return true;
        case TRANSACTION_setViewMode /* 15 */:
          setViewMode(parcel.readString(), parcel.readInt(), parcel.readInt());
          parcel2.writeNoException();
          return true;
        case TRANSACTION_createCopyCallback /* 16 */:
          IRemoteCopyCallback createCopyCallback = createCopyCallback(parcel.readString());
          parcel2.writeNoException();
          // A null callback is written as a null binder, which the caller's asInterface turns into
          // null.
          parcel2.writeStrongInterface(createCopyCallback);
          return true;
        case TRANSACTION_copyFileTo /* 17 */:
          // The copy callback is a remote object and is called back across Binder during the copy.
          int copyFileTo = copyFileTo(IRemoteCopyCallback.Stub.asInterface(parcel.readStrongBinder()), parcel.readString(), parcel.readInt(), parcel.readLong(), parcel.readLong());
          parcel2.writeNoException();
          parcel2.writeInt(copyFileTo);
          return true;
        default:
          return super.onTransact(i, parcel, parcel2, i2);
      }
    }
  }
}
