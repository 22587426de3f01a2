/*
 * Passive location service with empty update and finish hooks, so it starts no replay task of its
 * own.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.PassiveLocationDataService;

import java.util.Map;

public final class MockPassiveLocationDataService extends PassiveLocationDataService {
    @Override
    protected void onUpdate(Map params) {
    }

    @Override
    protected void onFinish(Map params) {
    }
}
