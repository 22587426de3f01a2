package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.SignificantMotionDataService;

/**
 * Significant-motion service that reports itself unsupported and ignores the motion and wake-up
 * callbacks.
 */
public final class MockSignificantMotionDataService extends SignificantMotionDataService {
    @Override
    protected boolean isSupported() {
        return false;
    }

    @Override
    protected void onSignificantMotion() {
    }

    @Override
    protected void onWakeUp() {
    }
}
