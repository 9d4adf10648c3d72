/*
 * Stand-in for Expo's splash screen manager. The splash screen is drawn by the device's window
 * manager, which the JVM has not: registering keeps nothing and draws nothing.
 */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  /**
   * Empty, unlike Expo, which installs the splash screen.
   */
  fun registerOnActivity(activity: Activity) {}
}
