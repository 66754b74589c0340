/*
 * Checks how AudioInput chooses and reports its input device. Three inputs are set in
 * Robolectric's AudioManager: a USB dock, the built-in mic and a wired headset. The tests read the
 * device, the device list and the results of device requests through Promise, which records
 * whether it settled and with what value, code and message. Routing changes come in through a
 * proxy AudioRouting, and the recorder and capture thread are read by reflection to check stop,
 * restart and teardown.
 */
package com.dorlenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioRecord;
import android.media.AudioRouting;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import device.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final App.Ticks watch = new App.Ticks(28800);
    /**
     * Listed first, yet expected under "other" rather than as current or available, so it is not
     * an allowed input.
     */
    private final AudioDeviceInfo dock = input(AudioDeviceInfo.TYPE_USB_DEVICE, 3, "Dock", true);
    private final AudioDeviceInfo mic = input(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Pixel", true);
    private final AudioDeviceInfo headset = input(AudioDeviceInfo.TYPE_WIRED_HEADSET, 2, "Pixel", true);
    private AudioInput input;

    /** An input as the platform reports it; Robolectric's builder leaves out all but the type. */
    private static AudioDeviceInfo input(int type, int id, String name, boolean source) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        // The port keeps the internal input-device code, so the public type is converted first.
        ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type));
        // The id is held by the port's handle, not by the port itself.
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        // Passing AudioPort.class reaches fields that AudioPort itself declares, above the device
        // port's own class.
        ReflectionHelpers.setField(AudioPort.class, port, "mName", name);
        // ROLE_NONE gives the refused device in requestDeviceSetsOrRejects.
        ReflectionHelpers.setField(AudioPort.class, port, "mRole", source ? AudioPort.ROLE_SOURCE : AudioPort.ROLE_NONE);
        ReflectionHelpers.setField(AudioPort.class, port, "mSamplingRates", new int[] {44100, 48000});
        // These fill sampleRates, channelMasks and channelCounts in the reported info; mask 16 is
        // CHANNEL_IN_MONO, which the test expects reported as one channel.
        ReflectionHelpers.setField(AudioPort.class, port, "mChannelMasks", new int[] {16});
        ReflectionHelpers.setField(AudioPort.class, port, "mChannelIndexMasks", new int[0]);
        return device;
    }

    private static void setInputs(AudioDeviceInfo... devices) {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Replaces the inputs that Robolectric's AudioManager reports.
        shadowOf(audio).setInputDevices(List.of(devices));
    }

    @Before
    public void open() throws Exception {
        Launch.openApp();
        input = App.module(AudioInput.class);
        setInputs(dock, mic, headset);
        ShadowAudioRecord.setSource(watch);
    }

    @After
    public void close() {
        App.app().getReactNativeHost().clear();
    }

    private WritableMap device() {
        Promise promise = new Promise();
        input.getDevice(promise);
        // The value is read straight after the call, so getDevice must settle at once; an
        // unsettled promise would also give null, just like a null device.
        return (WritableMap) promise.value;
    }

    private static Object get(Object map, String... path) {
        // Walks nested maps key by key: ("display", "id", "deviceId") reads display.id.deviceId,
        // and a missing key in the middle gives null, so the next step throws.
        for (String key : path) {
            map = ((WritableMap) map).get(key);
        }
        return map;
    }

    private Promise request(WritableMap device) {
        Promise promise = new Promise();
        input.requestDevice(device, promise);
        return promise;
    }

    private static WritableMap id(int deviceId) {
        // A request naming the device by deviceId alone.
        WritableMap map = new WritableMap();
        map.putInt("deviceId", deviceId);
        return map;
    }

    @Test
    public void deviceIsNullBeforeStartThenFirstAllowedInput() {
        assertNull(device());
        input.start();
        WritableMap device = device();
        // The product name followed by the type in parentheses.
        assertEquals("Pixel (Builtin)", get(device, "display", "name"));
        // The port id set by input().
        assertEquals(1, get(device, "display", "id", "deviceId"));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_MIC, get(device, "info", "type"));
        assertEquals("Pixel", get(device, "info", "productName"));
        assertEquals(List.of(44100, 48000), get(device, "info", "sampleRates"));
        assertEquals(List.of(1), get(device, "info", "channelCounts"));
        assertEquals(List.of(16), get(device, "info", "channelMasks"));
    }

    @Test
    public void deviceListSplitsCurrentAvailableAndOther() {
        input.start();
        Promise promise = new Promise();
        input.deviceList(promise);
        // Current is the mic (id 1); available holds the other allowed input, the headset, and
        // other holds the dock.
        assertEquals(1, get(promise.value, "current", "info", "id"));
        WritableArray available = (WritableArray) get(promise.value, "available");
        assertEquals(1, available.size());
        assertEquals("Pixel (Headset)", get(available.get(0), "display", "name"));
        WritableArray other = (WritableArray) get(promise.value, "other");
        assertEquals(1, other.size());
        assertEquals("Dock", get(other.get(0), "display", "name"));
    }

    @Test
    public void requestDeviceSetsOrRejects() {
        AudioDeviceInfo refused = input(AudioDeviceInfo.TYPE_LINE_ANALOG, 4, "Line", false);
        setInputs(dock, mic, headset, refused);
        // Before capture starts, even a valid id is rejected with NODEVICE.
        assertEquals("NODEVICE", request(id(2)).code);
        input.start();

        Promise set = request(id(2));
        assertTrue(set.settled);
        // Settled with no code means resolved.
        assertNull(set.code);
        assertEquals(2, get(device(), "display", "id", "deviceId"));

        assertEquals("No such audio device", request(id(9)).message);
        // With no deviceId, getInt throws; EUNSPECIFIED is the code Promise gives to
        // reject(Throwable).
        assertEquals("EUNSPECIFIED", request(new WritableMap()).code);
        // The device exists but has ROLE_NONE, so it counts as having no device.
        assertEquals("NODEVICE", request(id(4)).code);
    }

    /** Routing as the platform reports it; Robolectric's recorder never reports one. */
    private AudioRouting routedTo(AudioDeviceInfo device) {
        // Any method called on the proxy returns the given device, getRoutedDevice included; null
        // stands for no routed device.
        return (AudioRouting) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AudioRouting.class},
                (proxy, method, args) -> device);
    }

    @Test
    public void routingChangeSendsNewDevice() {
        input.start();
        input.onRoutingChanged(routedTo(headset));
        input.onRoutingChanged(routedTo(null));
        List<String> events = App.events("NewDevice");
        // The headset routing sends one NewDevice with its id 2; routing to null sends none.
        assertEquals(1, events.size());
        assertTrue(events.get(0).contains("deviceId=2"));
    }

    @Test
    public void stopEndsCaptureAndStartResumesWithSameRecorder() throws Exception {
        input.start();
        AudioRecord record = ReflectionHelpers.getField(input, "record");
        Thread capture = ReflectionHelpers.getField(input, "transferThread");
        input.stop();
        // Waits up to 5 s for the capture thread to end after stop.
        capture.join(5000);
        assertFalse(capture.isAlive());

        int reads = watch.reads;
        input.start();
        App.await(() -> watch.reads > reads);
        // Restarting reuses the same recorder object rather than building a new one.
        assertSame(record, ReflectionHelpers.getField(input, "record"));

        input.stop();
        input.start();
        int resumed = watch.reads;
        // A stop at once followed by start must still leave capture running: more than four
        // further reads have to arrive.
        App.await(() -> watch.reads > resumed + 4);
    }

    @Test
    public void teardownStopsCaptureAndReleasesRecorder() throws Exception {
        input.start();
        AudioRecord record = ReflectionHelpers.getField(input, "record");
        Thread capture = ReflectionHelpers.getField(input, "transferThread");
        // Clearing the host runs each module's teardown; the thread and the recorder are checked
        // with no wait, so teardown must end capture and release the recorder before it returns.
        App.app().getReactNativeHost().clear();
        assertFalse(capture.isAlive());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
    }

    /** A recorder that the device fails to set up. */
    @Implements(AudioRecord.class)
    public static class ShadowUninitializedRecord {
        @Implementation
        protected int getState() {
            // Every recorder reports that it failed to initialize.
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Test
    @Config(shadows = ShadowUninitializedRecord.class)
    public void recorderThatFailedToInitializeSendsInputErrorOnEveryStart() {
        input.start();
        input.start();
        List<String> errors = App.events("InputError");
        // Two starts give two InputError events, so the failure is reported on each start rather
        // than once.
        assertEquals(2, errors.size());
        assertTrue(errors.get(1).contains("msg=Audio Record can't initialize!"));
    }
}
