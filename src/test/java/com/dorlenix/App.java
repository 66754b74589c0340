/*
 * Finds the running app's native modules, reads back the events sent to JS, polls until a
 * condition holds and feeds Robolectric's recorder with synthetic watch audio. Events come back
 * from the log: the emitter writes each one under the tag ReactNativeJS as its name, a space and
 * its data, and events() picks those lines out again.
 */
package com.dorlenix;

import static org.junit.Assert.fail;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Reaches the running app's modules, feeds its recorder and reads what reaches the JS side. */
class App {
    static ReactApplication app() {
        return (ReactApplication) RuntimeEnvironment.getApplication();
    }

    static <T extends NativeModule> T module(Class<T> moduleClass) {
        // Needs the React context to exist, as after Launch.openApp; before that
        // getCurrentReactContext gives null and this call throws.
        return app().getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getNativeModule(moduleClass);
    }

    /** The data of each event of that name that has reached JS so far. */
    static List<String> events(String name) {
        // The name plus a space is matched as a prefix and cut off, so "NewSample {...}" gives
        // "{...}" for "NewSample" but nothing for "New".
        return ShadowLog.getLogsForTag("ReactNativeJS").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(name + " ")).map(msg -> msg.substring(name.length() + 1))
                .collect(Collectors.toList());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks, then sleeps 20 ms, failing on the 1000th retry, so it gives up after about 20 s
        // plus the time spent in the checks.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The recorder's audio: a watch at bph, three pulses over 400 samples a beat, or silence. */
    static class Ticks implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Samples per beat at 44100 Hz: 28800 bph gives 44100 * 3600 / 28800 = 5512.5, so beats
         * fall between samples.
         */
        final double period;
        /**
         * Written on the recorder's reading thread and read or set by the test thread, hence
         * volatile.
         */
        volatile int reads;
        volatile boolean silent;
        /**
         * The 1-based read that returns 0 bytes instead of audio; -1 never matches, since the
         * first read already counts as 1.
         */
        int failingRead = -1;
        /**
         * Runs on across reads, so the pattern carries over from one buffer into the next.
         */
        private long frame;

        Ticks(int bph) {
            period = 44100.0 * 3600 / bph;
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
            if (++reads == failingRead) {
                return 0;
            }
            buffer.order(ByteOrder.nativeOrder());
            // One float is 4 bytes, so sizeInBytes / 4 samples are written and any leftover bytes
            // are left out of the count returned.
            for (int i = 0; i < sizeInBytes / 4; i++, frame++) {
                // j is the place in the beat and k the place in the current 200-sample slot: j <
                // 450 keeps the slots starting at 0, 200 and 400, and k < 50 keeps the first 50
                // samples of each, a sine decaying from amplitude 0.5; at frame 5600, j = k =
                // 87.5, which gives silence.
                double j = frame % period, k = j % 200;
                buffer.putFloat(!silent && j < 450 && k < 50 ? (float) (0.5 * Math.exp(-k / 10) * Math.sin(0.4275 * k)) : 0);
            }
            return sizeInBytes / 4 * 4;
        }
    }
}
