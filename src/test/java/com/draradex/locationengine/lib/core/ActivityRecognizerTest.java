package com.draradex.locationengine.lib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draradex.locationengine.apklib.json.DefaultJsonObjectFactory;
import com.draradex.locationengine.lib.json.JsonModelParser;
import com.draradex.locationengine.lib.models.data.ActivityData;
import com.draradex.locationengine.lib.models.data.ActivityType;
import com.draradex.locationengine.lib.models.data.SensorData;
import com.draradex.locationengine.lib.models.data.SensorDataArray;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ActivityRecognizerTest {

    /** Five seconds of 50 Hz samples; the vertical axis swings by amplitude at 2 Hz. */
    static SensorDataArray accel(long start, double amplitude) {
        SensorDataArray samples = new SensorDataArray();
        for (int i = 0; i < 250; i++)
            samples.add(new SensorData(start + i * 20, 0.01 * (i % 2), 0, 9.81 + amplitude * Math.sin(i * 0.25)));
        return samples;
    }

    static Map<ActivityType, Double> recognize(ActivityRecognizer recognizer, SensorDataArray samples) {
        Map<ActivityType, Double> map = new HashMap<>();
        for (Object o : recognizer.recognize(samples, null))
            map.put(((ActivityData) o).activity, ((ActivityData) o).confidence);
        return map;
    }

    @Test
    public void samplesGoThroughTheBundledModelToAProbabilityMap() throws Exception {
        JsonModelParser.instance = new DefaultJsonObjectFactory();
        ActivityRecognizer recognizer = ActivityRecognizer.getInstance();
        recognizer.handler.sendMessage(0, null);
        for (int i = 0; i < 100 && recognizer.state.get() != 1; i++)
            Thread.sleep(50);
        assertEquals(5000, recognizer.getSampleWindowMs());

        Map<ActivityType, Double> still = recognize(recognizer, accel(1000, 0));
        assertTrue(still.toString(), still.get(ActivityType.STILL) > 0.9);
        double sum = 0;
        for (ActivityType type : new ActivityType[] {ActivityType.STILL, ActivityType.DRIVING, ActivityType.WALKING, ActivityType.RUNNING})
            sum += still.containsKey(type) ? still.get(type) : 0;
        assertEquals(1.0, sum, 0.001);

        // a minute later the old result has decayed away
        Map<ActivityType, Double> walking = recognize(recognizer, accel(61000, 2.5));
        assertTrue(walking.toString(), walking.get(ActivityType.WALKING) > 0.9);
        assertTrue(walking.get(ActivityType.ON_FOOT) >= walking.get(ActivityType.WALKING));
    }
}
