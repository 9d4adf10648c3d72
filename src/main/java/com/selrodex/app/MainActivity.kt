package com.selrodex.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * 在调用 ReactActivity 的 onCreate 之前注册 SplashScreen。
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null instead of savedInstanceState means no saved view state is restored when the
    // activity is recreated; the React tree always starts fresh.
    SplashScreenManager.registerOnActivity(this)
    super.onCreate(null)
  }
  override fun getMainComponentName(): String = "main"

  /**
   * The modules settle their permission requests from OnActivityResult, by request code.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    onActivityResult(requestCode, RESULT_OK, null)
  }

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags fabricEnabled
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled) {})

  override fun invokeDefaultOnBackPressed() {
    // Up to API 30 back sends the whole task to the background, so the activity and its JS state
    // survive.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      /**
       * we don't want to finish the MainActivity when the user presses back. Launcher do that
       * already
       */
      if (!moveTaskToBack(false)) {
        // moveTaskToBack returns false when the task could not be moved; only then does the
        // default handling run.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    // From API 31 on the default back handling applies unchanged.
    super.invokeDefaultOnBackPressed()
  }
}
