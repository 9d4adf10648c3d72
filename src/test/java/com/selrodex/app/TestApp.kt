/*
 * Lets every test launch the manifest's launcher activity, reach the Expo host it started, and
 * play the user's yes to a permission dialog. The host is set only once setup() has run onCreate,
 * so read it from a launched controller.
 */
package com.selrodex.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.facebook.react.ReactActivity
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Launches the app as Android does, from the manifest's launcher intent. */
fun launchApp(): ActivityController<out Activity> {
  val app = RuntimeEnvironment.getApplication()
  val intent = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
  val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
  // setup() carries the activity through create to resume and makes it visible.
  return Robolectric.buildActivity(activityClass, intent).setup()
}

/** The Expo host that the launched activity set going, through which the app's JS calls. */
val ActivityController<out Activity>.host: AppContext
  get() = ((get() as ReactActivity).reactActivityDelegate as ReactActivityDelegateWrapper).appContext

/** The user grants what the activity asked for last; the system sends the answer back to it. */
fun userGrantsPermissionRequest(activity: Activity) {
  val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
  // Granted before the result goes back, so a permission check made on receiving it already
  // passes.
  shadowOf(activity.application).grantPermissions(*permissions)
  // The permission request was recorded as an activity started for result; answering against that
  // intent keeps its request code.
  val dialog = shadowOf(activity).nextStartedActivityForResult.intent
  shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED }))
}
