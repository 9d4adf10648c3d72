package expo.modules.simphone

import android.Manifest
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.selrodex.app.userGrantsPermissionRequest
import com.selrodex.app.host
import com.selrodex.app.launchApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SimPhoneModuleTest {

  private val app = RuntimeEnvironment.getApplication()

  /** The SIM: one subscription with [number], and [line1] as the line-1 number. */
  private fun simHas(number: String, line1: String) {
    val subscriptions = app.getSystemService(SubscriptionManager::class.java)
    // A number hangs on an active subscription, so id 1 must be listed before setPhoneNumber uses
    // it.
    shadowOf(subscriptions).setActiveSubscriptionInfoList(listOf(SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo()))
    shadowOf(subscriptions).setPhoneNumber(1, number)
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number(line1)
  }

  private fun askedPermission(): Pair<Int, Array<String>> {
    val controller = launchApp()
    val host = controller.host
    assertEquals(false, (host.callAsyncFunction("SimPhone", "getPermissionsAsync").value as Map<*, *>)["granted"])
    val request = host.callAsyncFunction("SimPhone", "requestPermissionsAsync")
    assertFalse(request.isSettled)
    val asked = shadowOf(controller.get()).lastRequestedPermission
    userGrantsPermissionRequest(controller.get())
    assertEquals(true, (request.value as Map<*, *>)["granted"])
    return asked.requestCode to asked.requestedPermissions
  }

  private fun simPhone(): Any? = launchApp().host.callAsyncFunction("SimPhone", "getSimPhone").value

  @Test
  fun permissionIsAskedAndSettledByTheUsersAnswer() {
    val (code, permissions) = askedPermission()
    assertEquals(8601, code)
    assertArrayEquals(arrayOf(Manifest.permission.READ_PHONE_NUMBERS), permissions)
  }

  @Test
  fun readsTheFirstSubscriptionsNumberNormalized() {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS)
    simHas("+86 138 0013 8000", "13900139000")
    assertEquals("13800138000", simPhone())
  }

  @Test
  fun fallsBackToTheLine1Number() {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS)
    simHas("", "08613800138000")
    assertEquals("13800138000", simPhone())
  }

  @Test
  fun answersNullWithoutPermissionOrMobileNumber() {
    simHas("13800138000", "13800138000")
    assertNull(simPhone())

    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS)
    simHas("021 6888 8888", "8613800")
    assertNull(simPhone())
  }

  @Test
  fun belowApi33AsksPhoneStateAndReadsLine1Only() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
    simHas("13800138000", "+86 139 0013 9000")
    // askedPermission grants on the application, so the later simPhone launch already holds the
    // permission.
    assertArrayEquals(arrayOf(Manifest.permission.READ_PHONE_STATE), askedPermission().second)
    assertEquals("13900139000", simPhone())
  }
}
