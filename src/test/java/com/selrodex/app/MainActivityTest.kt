/*
 * Checks what the launched MainActivity sets up and that back handling depends on the API level:
 * from 31 a back press finishes it, at 30 it only moves the task to the back.
 */
package com.selrodex.app

import android.os.Build
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test
  fun launchShowsMainComponentWithTheModules() {
    val controller = launchApp()
    val activity = controller.get() as MainActivity
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    assertEquals("main", root.tag)
    // True only when MainActivity enables both the wrapper's new-architecture flag and the wrapped
    // delegate's Fabric flag.
    assertTrue(activity.reactActivityDelegate.isFabricEnabled)
    assertEquals(setOf("PcmStream", "SimPhone", "PnsAuth"), controller.host.moduleNames)
  }

  @Test
  fun backFinishesFromApi31() {
    val activity = launchApp().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backMovesTheTaskToBackUpToApi30() {
    // Faked before launch so everything the activity does sees API 30.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val activity = launchApp().get()
    activity.onBackPressed()
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }
}
