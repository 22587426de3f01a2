/*
 * Parcelable.Creator for Client. It rebuilds Client objects from a Parcel and allocates typed
 * Client arrays for Android unparcelling.
 */
package com.draradex.locationengine.apklib.models;

import android.os.Parcel;
import android.os.Parcelable;

final class ClientCreator implements Parcelable.Creator {
    ClientCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return new Client(parcel, (byte)0);
    }

    @Override
    public Object[] newArray(int i) {
        return new Client[i];
    }
}
