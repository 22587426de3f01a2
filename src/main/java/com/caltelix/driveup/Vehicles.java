/*
 * Holds one vehicle's VIN, name, mileage and check-engine value as strings set by the
 * package-private constructor and read back through getters, with no validation or conversion.
 */
package com.caltelix.driveup;

public class Vehicles {
    String vin;
    String name;
    String mileage;
    String checkEngine;

    Vehicles(String vin, String name, String mileage, String checkEngine) {
        this.vin = vin;
        this.name = name;
        this.mileage = mileage;
        this.checkEngine = checkEngine;
    }

    String getName() {
        return name;
    }
    String getMileage() {
        return mileage;
    }
    String getVin() {
        return vin;
    }
    String getCheckEngine() { return checkEngine; }

}
