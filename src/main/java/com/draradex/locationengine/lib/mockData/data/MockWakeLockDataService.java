/*
 * Wake-lock service whose update and finish hooks are empty.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.WakeLockDataService;

import java.util.Map;

public final class MockWakeLockDataService extends WakeLockDataService {
    @Override
    protected void onUpdate(Map params) {
    }

    @Override
    protected void onFinish(Map params) {
    }
}
