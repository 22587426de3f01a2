/*
 * Battery service whose update and finish hooks do nothing and whose battery-state read always
 * returns false.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.BatteryDataService;

import java.util.Map;

public final class MockEmptyDataService extends BatteryDataService {
    @Override
    protected void onUpdate(Map params) {
    }

    @Override
    protected boolean readBatteryState() {
        return false;
    }

    @Override
    protected void onFinish(Map params) {
    }
}
