// Stand-in for a person opening the app on the device (test scope): Robolectric launches the app
// through its manifest. With -Dwav=FILE the microphone plays that file, and the JS side's part is
// played: AudioInput.start() and Measurement.start(); the events that reach JS are printed.
package device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.dorlenix.AudioInput;
import com.dorlenix.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Starts the activity that the manifest names as the launcher's. */
    public static ActivityController<? extends Activity> openApp() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    @Test
    public void open() throws Exception {
        ShadowLog.stream = System.out;
        System.out.println("Opened " + openApp().get());
        Context app = RuntimeEnvironment.getApplication();

        String wav = System.getProperty("wav");
        if (wav == null) {
            return;
        }
        Microphone microphone = new Microphone(Path.of(wav));
        ShadowAudioRecord.setSource(microphone);
        ReactApplicationContext react = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        react.getNativeModule(AudioInput.class).start();
        react.getNativeModule(Measurement.class).start();
        Thread.sleep(microphone.millis() + 1000);
        react.getNativeModule(Measurement.class).stop();
        react.getNativeModule(AudioInput.class).stop();
    }
}
