package com.draradex.locationengine.lib.data;

/**
 *
 * notified when an activity update times out
 *
 */
public interface ActivityUpdateListener {

    /**
     * Called by ActivityDispatcher after result listeners have been removed.
     */
    void onTimeout();

}
