/*
 * Launches the app as the launcher would and checks that MainActivity opens, that a splash dialog
 * is showing whose first content view reads "nadir", and that the three native modules can be
 * reached from the React context.
 */
package com.dorlenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import device.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchShowsSplashAndRegistersModules() throws Exception {
        assertTrue(Launch.openApp().get() instanceof MainActivity);

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // The splash's content frame; its first child is expected to be the text view.
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertEquals("nadir", ((TextView) content.getChildAt(0)).getText().toString());

        assertNotNull(App.module(AudioInput.class));
        assertNotNull(App.module(Calibration.class));
        assertNotNull(App.module(Measurement.class));
    }
}
