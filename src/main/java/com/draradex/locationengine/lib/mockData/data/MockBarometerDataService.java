/*
 * Overrides the barometer service's update and finish hooks with empty bodies.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.BarometerDataService;

import java.util.Map;

public final class MockBarometerDataService extends BarometerDataService {
    @Override
    protected void onUpdate(Map params) {
    }

    @Override
    protected void onFinish(Map params) {
    }
}
