package com.draradex.locationengine.lib.data;

import java.util.TreeSet;

/**
 * Receives each non-null set of activities produced by recognition.
 */
public interface ActivityResultListener {

    /**
     * activity recognition result
     *
     * @param activities recognized activities
     */
    void onActivityResult(TreeSet activities);

}
