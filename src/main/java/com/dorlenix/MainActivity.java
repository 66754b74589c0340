package com.dorlenix;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "nadir";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      // Shown before super.onCreate so the splash screen appears before React sets up its view.
      SplashScreen.show(this);
      super.onCreate(savedInstanceState);
  }
}
