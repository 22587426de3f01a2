package com.draradex.locationengine.apklib.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The service's answer to a call: code 200 (accepted) or 500 (failed, with a message), and for a
 * geofence query the Boolean result.
 */
public final class Status implements Parcelable {
public static final Parcelable.Creator<Status> CREATOR = new StatusCreator();

public int code;
public String message;
public Object result;

public Status() {
}

Status(Parcel parcel, byte unused) {
    this.code = parcel.readInt();
    this.message = parcel.readString();
    this.result = parcel.readValue(Status.class.getClassLoader());
}

@Override
public final int describeContents() {
    return 0;
}

@Override
public final void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(this.code);
    parcel.writeString(this.message);
    parcel.writeValue(this.result);
}
}
