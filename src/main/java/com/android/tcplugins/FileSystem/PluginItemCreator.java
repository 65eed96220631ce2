/*
 * Parcelable creator that rebuilds PluginItem objects through PluginItem's Parcel constructor and
 * allocates arrays of the requested size.
 */
package com.android.tcplugins.FileSystem;

import android.os.Parcel;
import android.os.Parcelable;

class PluginItemCreator implements Parcelable.Creator {

	@Override
	public PluginItem createFromParcel(Parcel parcel) {
		return new PluginItem(parcel);
	}

	@Override
	public PluginItem[] newArray(int size) {
		return new PluginItem[size];
	}

}
