/*
 * Binder interface through which the plugin's file operations are called across processes:
 * listing, existence checks, deletion, copies and transfers, thumbnails, paths and view modes.
 * Stub takes a transaction, checks its interface token and reads the arguments in parameter order.
 * It then calls the matching abstract method and writes a no-exception header plus the result into
 * the reply. asInterface hands out the local object inside the same process and a
 * PluginFunctionsProxy otherwise. Default answers 0, false or null, and _Parcel holds the
 * null-marker encoding for typed objects and lists.
 */
package com.android.tcplugins.FileSystem;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IPluginFunctions extends IInterface {
  /**
   * Interface token: attachInterface registers it, enforceInterface checks it on each call and
   * INTERFACE_TRANSACTION replies with it, so both sides must use the same string.
   */
  String DESCRIPTOR = "com.android.tcplugins.FileSystem.IPluginFunctions";

  int getStatus() throws RemoteException;

  List listFiles(String remoteName) throws RemoteException;

  boolean exists(String name) throws RemoteException;

  boolean isDirectory(String name) throws RemoteException;

  boolean deleteFile(String name) throws RemoteException;

  int copyFileTo(IRemoteCopyCallback callback, String source, int mode, long fileSize, long wasSoFar) throws RemoteException;

  /**
   * localName is written back to the reply after the result, so changes the implementation makes
   * to the array's entries reach the caller.
   */
  int transferFiles(String remoteName, String[] localName, int mode, long fileSize, long wasSoFar) throws RemoteException;

  int openFile(String localName, String remoteName, int mode) throws RemoteException;

  int writeFile(String sourceFile, String destinationFile, boolean isDirectory, boolean isMove, long wasSoFar, long totalSize) throws RemoteException;

  /**
   * The name array is likewise written back after the result.
   */
  int removeFiles(String[] name, String mode) throws RemoteException;

  Bitmap getThumbnail(String name) throws RemoteException;

  String getDisplayName(String name) throws RemoteException;

  void setFileFlag(String name, boolean aborted) throws RemoteException;

  /**
   * Either callback may arrive as null, because Stub.asInterface turns a null binder into null.
   */
  void setCallbacks(IRemoteProgressCallback callback, IRemoteDialogCallback dialogCallback) throws RemoteException;

  String getPath(String remoteName) throws RemoteException;

  void setViewMode(String name, int mode, int flags) throws RemoteException;

  IRemoteCopyCallback createCopyCallback(String remotePath) throws RemoteException;

  /**
   * Nullable Parcelables travel as an int marker of 1 followed by the object's own data, or a lone
   * 0 for null. Lists are prefixed with their size, or -1 for a null list.
   */
  public static class _Parcel {
    /**
     * Reads back the marker written by writeTypedObject: 0 yields null and anything else
     * builds the object.
     */
    static Object readTypedObject(Parcel parcel, Parcelable.Creator creator) {
      return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }

    /**
     * A list of two items where the second is null becomes 2, 1, the first item's data, 0.
     */
    private static void writeTypedList(Parcel parcel, List list, int flags) {
      if (list == null) {
        parcel.writeInt(-1);
        return;
      }
      int size = list.size();
      parcel.writeInt(size);
      for (int i = 0; i < size; i++) {
        writeTypedObject(parcel, (Parcelable) list.get(i), flags);
      }
    }

    private static void writeTypedObject(Parcel parcel, Parcelable parcelable, int flags) {
      if (parcelable != null) {
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, flags);
        return;
      }
      parcel.writeInt(0);
    }
  }

  /**
   * Every query answers 0, false or null and asBinder returns null, so this object has no binder
   * to pass to another process.
   */
  public static class Default implements IPluginFunctions {
    public int getStatus() throws RemoteException {
      return 0;
    }

    public List listFiles(String remoteName) throws RemoteException {
      return null;
    }

    public boolean exists(String name) throws RemoteException {
      return false;
    }

    public boolean isDirectory(String name) throws RemoteException {
      return false;
    }

    public boolean deleteFile(String name) throws RemoteException {
      return false;
    }

    public int copyFileTo(IRemoteCopyCallback callback, String source, int mode, long fileSize, long wasSoFar) throws RemoteException {
      return 0;
    }

    public int transferFiles(String remoteName, String[] localName, int mode, long fileSize, long wasSoFar) throws RemoteException {
      return 0;
    }

    public int openFile(String localName, String remoteName, int mode) throws RemoteException {
      return 0;
    }

    public int writeFile(String sourceFile, String destinationFile, boolean isDirectory, boolean isMove, long wasSoFar, long totalSize) throws RemoteException {
      return 0;
    }

    public int removeFiles(String[] name, String mode) throws RemoteException {
      return 0;
    }

    public Bitmap getThumbnail(String name) throws RemoteException {
      return null;
    }

    public String getDisplayName(String name) throws RemoteException {
      return null;
    }

    public void setFileFlag(String name, boolean aborted) throws RemoteException {
    }

    public void setCallbacks(IRemoteProgressCallback callback, IRemoteDialogCallback dialogCallback) throws RemoteException {
    }

    public String getPath(String remoteName) throws RemoteException {
      return null;
    }

    public void setViewMode(String name, int mode, int flags) throws RemoteException {
    }

    public IRemoteCopyCallback createCopyCallback(String remotePath) throws RemoteException {
      return null;
    }

    public IBinder asBinder() {
      return null;
    }
  }

  public static abstract class Stub extends Binder implements IPluginFunctions {
    /**
     * Codes the calling side sends to select a method; renumbering one breaks any caller that
     * still uses the old value.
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

    @Override
    public IBinder asBinder() {
      return this;
    }

    public Stub() {
      attachInterface(this, IPluginFunctions.DESCRIPTOR);
    }

    /**
     * A null binder yields null. queryLocalInterface returns the object that the Stub constructor
     * attached when it lives in this process, so calls reach it directly without parceling; any
     * other binder is wrapped in a proxy.
     */
    public static IPluginFunctions asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(IPluginFunctions.DESCRIPTOR);
      if (!(localInterface instanceof IPluginFunctions)) {
        return new PluginFunctionsProxy(binder);
      }
      return (IPluginFunctions) localInterface;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only user call codes carry the interface token; system codes such as INTERFACE_TRANSACTION
      // are handled without one.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(IPluginFunctions.DESCRIPTOR);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(IPluginFunctions.DESCRIPTOR);
        return true;
      }
      // Arguments are read in the order the caller wrote them. Java evaluates call arguments left
      // to right, so inline reads such as readInt(), readLong(), readLong() in transferFiles fill
      // mode, fileSize and wasSoFar in that order.
      switch (code) {
        case TRANSACTION_getStatus:
          int status = getStatus();
          reply.writeNoException();
          reply.writeInt(status);
          return true;
        case TRANSACTION_listFiles:
          List listFiles = listFiles(data.readString());
          reply.writeNoException();
          // Each element goes through the marker encoding, and the flag marks it as a return value
          // for the Parcelable.
          _Parcel.writeTypedList(reply, listFiles, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        case TRANSACTION_exists:
          boolean exists = exists(data.readString());
          reply.writeNoException();
          // Booleans travel as ints, 1 for true and 0 for false.
          reply.writeInt(exists ? 1 : 0);
          return true;
        case TRANSACTION_isDirectory:
          boolean isDirectory = isDirectory(data.readString());
          reply.writeNoException();
          reply.writeInt(isDirectory ? 1 : 0);
          return true;
        case TRANSACTION_deleteFile:
          boolean deleteFile = deleteFile(data.readString());
          reply.writeNoException();
          reply.writeInt(deleteFile ? 1 : 0);
          return true;
        case TRANSACTION_transferFiles:
          String remoteName = data.readString();
          // createStringArray builds the array from the parcel; the same array object is written
          // back after the result.
          String[] localName = data.createStringArray();
          int transferFiles = transferFiles(remoteName, localName, data.readInt(), data.readLong(), data.readLong());
          reply.writeNoException();
          reply.writeInt(transferFiles);
          reply.writeStringArray(localName);
          return true;
        case TRANSACTION_openFile:
          int openFile = openFile(data.readString(), data.readString(), data.readInt());
          reply.writeNoException();
          reply.writeInt(openFile);
          return true;
        case TRANSACTION_writeFile:
          String sourceFile = data.readString();
          String destinationFile = data.readString();
          // Any non-zero int reads as true.
          boolean isDirectoryArg = data.readInt() != 0;
          boolean isMove = data.readInt() != 0;
          int writeFile = writeFile(sourceFile, destinationFile, isDirectoryArg, isMove, data.readLong(), data.readLong());
          reply.writeNoException();
          reply.writeInt(writeFile);
          return true;
        case TRANSACTION_removeFiles:
          String[] name = data.createStringArray();
          int removeFiles = removeFiles(name, data.readString());
          reply.writeNoException();
          reply.writeInt(removeFiles);
          reply.writeStringArray(name);
          return true;
        case TRANSACTION_getThumbnail:
          Bitmap thumbnail = getThumbnail(data.readString());
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, thumbnail, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        case TRANSACTION_getDisplayName:
          String displayName = getDisplayName(data.readString());
          reply.writeNoException();
          reply.writeString(displayName);
          return true;
        case TRANSACTION_setFileFlag:
          String flagName = data.readString();
          setFileFlag(flagName, data.readInt() != 0);
          reply.writeNoException();
          return true;
        case TRANSACTION_setCallbacks:
          // The progress callback binder is read before the dialog callback binder, matching the
          // parameter order.
          setCallbacks(IRemoteProgressCallback.Stub.asInterface(data.readStrongBinder()), IRemoteDialogCallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        case TRANSACTION_getPath:
          String path = getPath(data.readString());
          reply.writeNoException();
          reply.writeString(path);
          return true;
        case TRANSACTION_setViewMode:
          setViewMode(data.readString(), data.readInt(), data.readInt());
          reply.writeNoException();
          return true;
        case TRANSACTION_createCopyCallback:
          IRemoteCopyCallback createCopyCallback = createCopyCallback(data.readString());
          reply.writeNoException();
          // The created callback goes back as a binder so the caller can drive it from its own
          // process.
          reply.writeStrongInterface(createCopyCallback);
          return true;
        case TRANSACTION_copyFileTo:
          // The copy callback arrives as a binder and becomes a local object or a proxy before the
          // call.
          int copyFileTo = copyFileTo(IRemoteCopyCallback.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readInt(), data.readLong(), data.readLong());
          reply.writeNoException();
          reply.writeInt(copyFileTo);
          return true;
        default:
          // Unknown codes fall through to Binder's default handling.
          return super.onTransact(code, data, reply, flags);
      }
    }
  }
}
