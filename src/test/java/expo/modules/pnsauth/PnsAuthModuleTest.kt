/*
 * Drives PnsAuth through the host against PhoneNumberAuthHelper, whose answers are posted to the
 * main looper. Robolectric keeps that looper paused, so each test moves its clock with idle or
 * idleFor and so controls when timeouts fire and which answer comes first.
 */
package expo.modules.pnsauth

import android.os.Looper
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.selrodex.app.host
import com.selrodex.app.launchApp
import expo.modules.kotlin.JSPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PnsAuthModuleTest {

  private val host = launchApp().host
  private val mainLooper = shadowOf(Looper.getMainLooper())

  private fun init() = host.callAsyncFunction("PnsAuth", "init", "scheme").value

  private fun loginToken(timeoutMs: Double): JSPromise = host.callAsyncFunction("PnsAuth", "getLoginToken", timeoutMs)

  private val JSPromise.answer get() = value as Map<*, *>

  @Test
  fun initCreatesTheHelperWhenTheSdkLoads() {
    assertEquals(true, host.callFunction("PnsAuth", "isAvailable"))
    assertEquals(mapOf("ok" to true), init())
    assertEquals(mapOf("ok" to true), init())
  }

  @Test
  fun tokenBeforeInitAnswersNotInit() {
    assertEquals("not_init", loginToken(3000.0).answer["resultCode"])
  }

  @Test
  fun tokenGivenBySdkSettlesOk() {
    init()
    // Set before the request; getLoginToken takes it when called.
    PhoneNumberAuthHelper.answerNextWithToken("token-123")
    val login = loginToken(3000.0)
    // idle runs the page-shown answer (600001) before the token (600000); the promise still ends
    // with the token, so 600001 does not settle it.
    mainLooper.idle()
    assertEquals(mapOf("ok" to true, "resultCode" to "600000", "token" to "token-123", "msg" to "ok"), login.value)
  }

  @Test
  fun refusalSettlesAfterTheClampedTimeout() {
    init()
    val short = loginToken(500.0)
    // 500 ms is raised to 1500: pending at 1499 ms, refused at 1500.
    mainLooper.idleFor(Duration.ofMillis(1499))
    assertFalse(short.isSettled)
    mainLooper.idleFor(Duration.ofMillis(1))
    assertEquals(false, short.answer["ok"])
    assertEquals("600002", short.answer["resultCode"])

    val long = loginToken(30000.0)
    // 30000 ms is lowered to 15000 the same way.
    mainLooper.idleFor(Duration.ofMillis(14999))
    assertFalse(long.isSettled)
    mainLooper.idleFor(Duration.ofMillis(1))
    assertTrue(long.isSettled)
  }

  @Test
  fun secondRequestReplacesThePendingOne() {
    init()
    val first = loginToken(3000.0)
    val second = loginToken(3000.0)
    // Starting a second request settles the first at once with replaced.
    assertEquals("replaced", first.answer["resultCode"])
    assertFalse(second.isSettled)
  }

  @Test
  fun quitLoginPageClosesThePage() {
    init()
    val login = loginToken(15000.0)
    host.callFunction("PnsAuth", "quitLoginPage")
    mainLooper.idle()
    assertEquals("600003", login.answer["resultCode"])
  }

  @Test
  fun traceKeepsTheTwelveNewestWithTokensHidden() {
    init()
    repeat(6) {
      loginToken(1500.0)
      // Each timed-out request adds a page-shown and a refusal entry, twelve in all, and the token
      // request two more, so older entries must drop off.
      mainLooper.idleFor(Duration.ofMillis(1500))
    }
    PhoneNumberAuthHelper.answerNextWithToken("token-123")
    loginToken(1500.0)
    mainLooper.idle()

    val trace = host.callFunction("PnsAuth", "getTrace") as List<*>
    assertEquals(12, trace.size)
    // "token-123" has 9 characters, so the trace keeps only <len=9>.
    assertEquals("onTokenSuccess:{\"code\":\"600000\",\"msg\":\"ok\",\"token\":\"<len=9>\"}", trace.last())
    assertFalse(trace.any { it.toString().contains("token-123") })
  }
}
