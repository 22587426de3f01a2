package com.draradex.locationengine.lib.detectionLogic.termination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.SignificantMotionWakeUpListener;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.mockData.data.MockWakeLockDataService;
import com.draradex.locationengine.lib.models.data.SensorData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class StationaryEndDetectorTest {

    final List<DetectionEvent> received = new ArrayList<>();

    final DetectionProcessor sender = new DetectionProcessor() {
        @Override
        protected void handleEventStart(DetectionProcessor node, DetectionEvent event, Object message) {
            received.add(event);
        }

        @Override
        protected void handleEventStop(DetectionProcessor node, DetectionEvent event, Object message) {
        }
    };

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(50);
        assertTrue(condition.call());
    }

    static void wakeAndShake(SignificantMotionDataService motion, final StationaryEndDetector detector, double shake) throws Exception {
        for (Object listener : new ArrayList<Object>(motion.wakeUpListeners))
            ((SignificantMotionWakeUpListener) listener).onWakeUp();
        await(() -> detector.motionDetection.nextNode != null);
        for (int i = 0; i < 15; i++)
            motion.onAccelData(new SensorData(i * 20, shake * (i % 2), 0, 9.81));
    }

    @Test
    public void stillSamplesKeepStationaryAndMotionEndsIt() throws Exception {
        WakeLockDataService.instance = new MockWakeLockDataService();
        SignificantMotionDataService motion = SignificantMotionDataService.instance = new SignificantMotionDataService() {
            @Override
            protected boolean isSupported() {
                return true;
            }

            @Override
            protected void onSignificantMotion() {
            }

            @Override
            protected void onWakeUp() {
            }
        };
        final StationaryEndDetector detector = new StationaryEndDetector();
        detector.postMessage(sender, DetectionEvent.STATIONARY_START, null);
        await(() -> detector.motionWakeupDetection.nextNode != null);

        wakeAndShake(motion, detector, 0.1);
        await(() -> detector.motionDetection.nextNode == null && detector.motionWakeupDetection.nextNode != null);
        assertTrue(received.isEmpty());

        wakeAndShake(motion, detector, 2);
        await(() -> !received.isEmpty());
        assertEquals(DetectionEvent.STATIONARY_END, received.get(0));
        detector.release();
        motion.release();
    }

    @After
    public void tearDown() {
        SignificantMotionDataService.instance = null;
        WakeLockDataService.instance = null;
    }
}
