/*
 * Runs the capture modules together against synthetic watch audio. Each test launches the app,
 * takes AudioInput, Measurement and Calibration from the React context and points the recorder at
 * a 28800 bph Ticks source; it then calls the modules as the JS side would and checks the events
 * logged for JS. Afterwards measurement and calibration are stopped and the host is cleared, which
 * destroys the React instance, so the next launch builds fresh modules.
 */
package com.dorlenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import device.Launch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private final App.Ticks watch = new App.Ticks(28800);
    private AudioInput input;
    private Measurement measurement;
    private Calibration calibration;

    @Before
    public void open() throws Exception {
        Launch.openApp();
        input = App.module(AudioInput.class);
        measurement = App.module(Measurement.class);
        calibration = App.module(Calibration.class);
        ShadowAudioRecord.setSource(watch);
    }

    @After
    public void close() {
        measurement.stop();
        calibration.stop();
        App.app().getReactNativeHost().clear();
    }

    /**
     * The newest event of that name; throws if none has been sent yet, since index -1 is out of
     * range.
     */
    private static JSONObject last(String event) throws Exception {
        List<String> events = App.events(event);
        return new JSONObject(events.get(events.size() - 1));
    }

    @Test
    public void measurementReportsWatchAndAmplitudeFromLiftAngle() throws Exception {
        input.start();
        measurement.setLA(52);
        measurement.start();
        App.await(() -> App.events("NewSample").size() >= 3);
        JSONObject sample = last("NewSample");
        // The rate the Ticks source was built with.
        assertEquals(28800, sample.getLong("GuessBph"));
        assertEquals(0, sample.getDouble("Spd"), 2);
        // pulses over 400 samples: 52 / (2 sin(pi 9.07 ms / 250 ms))
        assertEquals(228.8, sample.getDouble("Amplitude"), 10);

        // After the lift angle is cleared, two more samples are awaited so that the last one read
        // is computed after the change.
        measurement.clearLA();
        int seen = App.events("NewSample").size();
        App.await(() -> App.events("NewSample").size() >= seen + 2);
        assertEquals(0, last("NewSample").getDouble("Amplitude"), 0);
    }

    @Test
    public void savedMeasurementIsWrittenToFilesDir() throws Exception {
        input.start();
        measurement.start3(true, "watch.raw");
        App.await(() -> App.events("NewSample").size() >= 1);
        measurement.stop();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "watch.raw");
        // At least one second at 44100 Hz with 4 bytes per float sample, and only whole samples.
        assertTrue(file.length() >= 44100 * 4);
        assertEquals(0, file.length() % 4);
    }

    @Test
    public void calibrationReportsSamplesThenResult() throws Exception {
        // At 3600 bph a beat comes every 44100 samples, one second at 44100 Hz, which matches the
        // Period of 1000 expected below.
        ShadowAudioRecord.setSource(new App.Ticks(3600));
        input.start();
        calibration.start(3600);
        // the kept audio of earlier tests has left the core's buffer after 10 s
        App.await(() -> App.events("NewCalibrationSample").size() >= 12);
        assertEquals(1000, last("NewCalibrationSample").getDouble("Period"), 0.1);
        calibration.stop();
        // last() runs with no wait, so stop must send FinishedCalibration before it returns.
        assertEquals(0, last("FinishedCalibration").getDouble("Calib"), 2);
    }

    @Test
    public void measurementAndCalibrationBeforeCaptureSendNothing() throws Exception {
        // Both are started before capture begins; after more than 20 recorder reads neither may
        // have sent an event.
        measurement.start();
        calibration.start(3600);
        input.start();
        App.await(() -> watch.reads > 20);
        assertTrue(App.events("NewSample").isEmpty());
        assertTrue(App.events("NewCalibrationSample").isEmpty());
    }

    @Test
    public void clearBufferDropsCapturedAudio() throws Exception {
        input.start();
        App.await(() -> watch.reads > 12);
        input.stop();
        ((Thread) ReflectionHelpers.getField(input, "transferThread")).join();
        input.clearBuffer();
        // From here the source gives silence, so with the buffer emptied the measurement has no
        // beats and is expected to report an error.
        watch.silent = true;
        measurement.start();
        input.start();
        App.await(() -> App.events("NewSample").size() >= 1);
        assertNotEquals("", last("NewSample").getString("Err"));
    }

    @Test
    public void failedReadIsReportedThenRecovery() throws Exception {
        // The third read returns 0 bytes; an error event is expected, then a recovery event once
        // later reads succeed.
        watch.failingRead = 3;
        input.start();
        App.await(() -> App.events("InputError").size() >= 2);
        List<String> errors = App.events("InputError");
        assertTrue(errors.get(0).contains("msg=Error reading from recorder"));
        assertTrue(errors.get(1).contains("msg=Recorder recovered"));
    }
}
