/*
 * Lists the client kinds, each with a fixed integer code, and maps a code back to its constant.
 */
package com.draradex.locationengine.apklib.models;

public enum ClientType {
ActivityChange(0),
ActivityUpdate(1),
DeviceHolding(2),
Geofence(3);

public int value;

private ClientType(int n) {
    this.value = n;
}

/**
 * Scans the constants in order. For example, fromValue(3) returns Geofence, while 4 matches
 * nothing and reaches the throw.
 */
public static ClientType fromValue(int n) {
    ClientType[] arrclientType = ClientType.values();
    int n2 = ClientType.values().length;
    for (int i = 0; i < n2; ++i) {
        ClientType clientType = arrclientType[i];
        if (n != clientType.value) continue;
        return clientType;
    }
    throw new IllegalArgumentException("type does not exist: " + n);
}
}
