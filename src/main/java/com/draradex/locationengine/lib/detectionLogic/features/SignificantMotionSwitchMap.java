/*
 * Declares an empty package-private final class with no fields or methods.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

final class SignificantMotionSwitchMap {
}
