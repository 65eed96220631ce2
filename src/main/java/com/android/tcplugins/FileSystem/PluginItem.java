/*
 * A file or folder entry that crosses process boundaries as a Parcel and sorts by name, ignoring
 * case. writeToParcel and readFromParcel handle the same eight fields in the same order.
 * Rebuilding from a Parcel goes through CREATOR and the Parcel constructor.
 */
package com.android.tcplugins.FileSystem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable directory entry; entries sort by name, ignoring case.
 */
public class PluginItem implements Parcelable, Comparable
{
    public String name;         // Item name
    public String path;         // Item path
    public boolean selected;
    public long size;           // Size in bytes, -1 if unknown
    public long modifiedTime;   // Last modification time, -1 if unknown
    public int attributes;
    public int iconId;
    public int flags;
    public String id;           // Item id on the server; not written to the Parcel
    /**
     * Like id, this flag is never written to or read from the Parcel, so a copy rebuilt from a
     * Parcel has it false.
     */
    public boolean directory;

    public PluginItem()
    {
        name = null;
        path = null;
        selected = false;
        size = -1;                      // size unknown
        modifiedTime = -1;
        attributes = 0;
        iconId = 0;
        flags = 0;
    }

    public int compareByName(PluginItem another)
    {
        return name.compareToIgnoreCase(another.name);
    }

    @Override
    public int compareTo(Object another)
    {
        // Throws ClassCastException if the argument is not a PluginItem, so mixed lists cannot be
        // sorted.
        return compareByName((PluginItem) another);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here must match readFromParcel field for field; adding a field means
        // adding it at the same position in both methods.
        dest.writeString(name);
        dest.writeString(path);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeLong(size);
        dest.writeLong(modifiedTime);
        dest.writeInt(attributes);
        dest.writeInt(iconId);
        // The parameter named flags hides the field, so this.flags is needed to write the item's
        // own flags.
        dest.writeInt(this.flags);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void readFromParcel(Parcel source)
    {
        name = source.readString();
        path = source.readString();
        // The boolean travels as one byte: 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        selected = source.readByte()!=0;
        size = source.readLong();
        modifiedTime = source.readLong();
        attributes = source.readInt();
        iconId = source.readInt();
        flags = source.readInt();
    }

    /**
     * The platform looks up this field by name to rebuild PluginItem instances from Parcels.
     */
    public static final Parcelable.Creator CREATOR = new PluginItemCreator();

    /**
     * Used when rebuilding from a Parcel; fields not read by readFromParcel keep their Java
     * defaults rather than the values set by the public constructor.
     */
    PluginItem(Parcel in)
    {
        readFromParcel(in);
    }
}
