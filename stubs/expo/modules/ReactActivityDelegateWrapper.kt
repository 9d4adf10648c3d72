/*
 * Stand-in for Expo's ReactActivityDelegateWrapper. It wraps the app's React delegate and, as Expo's
 * host does, starts the app's Expo modules (ExpoModulesPackageList) with the activity, and hands them
 * the activity's results and its destroy.
 */
package expo.modules

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
  private val activity: Activity,
  private val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {

  lateinit var appContext: AppContext
    private set

  override fun getMainComponentName(): String? = delegate.mainComponentName

  override fun isFabricEnabled(): Boolean = isNewArchitectureEnabled && delegate.isFabricEnabled

  override fun onCreate(savedInstanceState: Bundle?) {
    appContext = AppContext(activity, ExpoModulesPackageList.getModulesList())
    delegate.onCreate(savedInstanceState)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    delegate.onActivityResult(requestCode, resultCode, data)
    appContext.onActivityResult(activity, requestCode, resultCode, data)
  }

  override fun onDestroy() {
    delegate.onDestroy()
    appContext.onDestroy()
  }
}
