/*
 * Identifies a client by its ClientType and package name, so it can serve as a map or set key.
 */
package com.draradex.locationengine.apklib.models;

import java.io.Serializable;

public final class ClientKey implements Serializable {
public final ClientType type;
public final String packageName;

public ClientKey(ClientType type, String packageName) {
    this.type = type;
    this.packageName = packageName;
}

@Override
public final boolean equals(Object obj) {
    boolean equal = false;
    if ((obj instanceof ClientKey)) {
        ClientKey clientKey = (ClientKey)obj;
        // Equality compares the toString forms, so two keys match only when type and package name
        // render the same; a null field renders as "null".
        if (toString().equals(clientKey.toString())) {
            equal = true;
        }
        return equal;
    } else {
        return equal;
    }
}

@Override
public final int hashCode() {
    // Hashes the same string that equals compares, which keeps hashCode consistent with equals.
    return toString().hashCode();
}

@Override
public final String toString() {
    return "ClientKey{type=" + this.type + ", packageName='" + this.packageName + "'}";
}
}
