/*
 * Declares an empty package-private final class with no fields or methods.
 */
package com.draradex.locationengine.lib.detectionLogic.sensorCore;

final class ActivityMessageSwitchMap {
}
