/*
 * Rebuilds LEDevice objects from a Parcel through LEDevice's package-private Parcel constructor,
 * and allocates LEDevice arrays of the requested size.
 */
package com.dh.bluelock.object;

import android.os.Parcel;
import android.os.Parcelable;

final class LEDeviceCreator implements Parcelable.Creator
{

	@Override
    public final Object createFromParcel(Parcel parcel)
    {
        return new LEDevice(parcel);
    }

    @Override
    public final Object[] newArray(int i)
    {
        return (new LEDevice[i]);
    }
}
