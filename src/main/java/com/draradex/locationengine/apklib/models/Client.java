package com.draradex.locationengine.apklib.models;

import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A caller of the location engine service: its package, the receiver class its broadcasts go to,
 * and the type the service assigns. A Client from the SDK has no type yet, so null parcels as -1.
 */
public final class Client implements Parcelable {
public static final Parcelable.Creator<Client> CREATOR = new ClientCreator();

public ClientType type;
public String packageName;
public String receiverClass;

public Client() {
}

Client(Parcel parcel, byte unused) {
    int type = parcel.readInt();
    this.type = type < 0 ? null : ClientType.fromValue(type);
    this.packageName = parcel.readString();
    this.receiverClass = parcel.readString();
}

public final ClientKey getKey() {
    return new ClientKey(this.type, this.packageName);
}

/**
 * The message that removes this client again: case 8 of ActivityServiceController.
 */
public final Message toMessage() {
    Message message = Message.obtain();
    message.what = 8;
    message.obj = this;
    return message;
}

@Override
public final int describeContents() {
    return 0;
}

@Override
public final void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(this.type == null ? -1 : this.type.value);
    parcel.writeString(this.packageName);
    parcel.writeString(this.receiverClass);
}
}
