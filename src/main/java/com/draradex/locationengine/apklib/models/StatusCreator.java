/*
 * Parcelable.Creator for Status. It rebuilds Status objects from a Parcel and allocates typed
 * Status arrays for Android unparcelling.
 */
package com.draradex.locationengine.apklib.models;

import android.os.Parcel;
import android.os.Parcelable;

final class StatusCreator implements Parcelable.Creator {
    StatusCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return new Status(parcel, (byte)0);
    }

    @Override
    public Object[] newArray(int i) {
        return new Status[i];
    }
}
