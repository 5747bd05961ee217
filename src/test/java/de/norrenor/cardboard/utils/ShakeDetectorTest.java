/*
 * Feeds a ShakeDetector five accelerometer events at chosen times and records each count it
 * reports through its listener, to check which events count as shakes and when the count restarts.
 */
package de.norrenor.cardboard.utils;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    @Test
    public void countsShakesOfASeriesAndStartsAgainAfterAPause() {
        List<Integer> counts = new ArrayList<>();
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShakeDetector detector = new ShakeDetector();
        detector.setOnShakeListener(counts::add);
        // Times in milliseconds, multiplied by 1_000_000 on sending because SensorEvent time
        // stamps are in nanoseconds. For example, 1000 becomes 1_000_000_000.
        long[] millis = {1000, 1100, 1600, 2300, 6000};
        // Vector lengths are 40, 40, about 13.9, about 36.1 and 40.
        float[][] values = {{40f, 0f, 0f}, {40f, 0f, 0f}, {9.8f, 9.8f, 0f}, {0f, 30f, 20f}, {0f, 0f, -40f}};
        for (int i = 0; i < millis.length; i++) {
            detector.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, values[i])
                    .setTimestamp(millis[i] * 1_000_000L).build());
        }
        // 1100 is within the slop of 1000, 1600 is too weak, 6000 follows a pause
        assertEquals(List.of(1, 2, 1), counts);
    }
}
