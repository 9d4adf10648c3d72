/*
 * Runs one scripted session and asserts nothing; the printed trace is its output. Before each call
 * that needs it, a Robolectric shadow plays the device or the user. Capture runs on its own thread
 * and gets real sleeps, while sign-in answers wait on the main looper until its clock moves.
 */
package com.selrodex.app

import android.os.Looper
import android.telephony.SubscriptionManager
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.time.Duration
import kotlin.math.sin

/**
 * The start example (README): launches the app under Robolectric and, as the app's JS would, calls
 * each module by name through the Expo host, printing each answer and event. Only the host's part is
 * played here: the user's answers to permission dialogs, the SIM's number and a tone into the
 * microphone.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

  @Test
  fun start() {
    val controller = launchApp()
    val activity = controller.get()
    val host = controller.host
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    println("launched ${activity.javaClass.simpleName}, showing component \"${root.tag}\", modules ${host.moduleNames}")
    fun call(module: String, function: String, vararg args: Any?) =
      println("$module.$function(${args.joinToString()}) -> ${host.callFunction(module, function, *args)}")
    // Prints pending unless the promise settled during the call; the returned JSPromise can be
    // read later.
    fun callAsync(module: String, function: String, vararg args: Any?) =
      host.callAsyncFunction(module, function, *args).also { println("$module.$function(${args.joinToString()}) -> ${if (it.isSettled) it.value else "pending"}") }
    fun userAnswers(promise: expo.modules.kotlin.JSPromise) {
      userGrantsPermissionRequest(activity)
      println("  the user grants ${shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()} -> ${promise.value}")
    }

    // PcmStream: a 440 Hz tone into the microphone.
    val tone = object : ShadowAudioRecord.AudioRecordSource {
      var t = 0
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // The 50 ms sleep paces reads like a live microphone, so frames arrive over time.
        Thread.sleep(50)
        for (i in 0 until sizeInBytes / 2) {
          // At 16000 samples per second one 440 Hz cycle spans about 36.4 samples; amplitude 8000
          // fits 16 bits.
          val sample = (sin(2 * Math.PI * 440 * t++ / 16000) * 8000).toInt()
          audioData[offsetInBytes + 2 * i] = sample.toByte()
          audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
        }
        return sizeInBytes
      }
    }
    ShadowAudioRecord.setSourceProvider { tone }
    for (event in listOf("onAudioFrame", "onError", "onStopped")) {
      host.addListener("PcmStream", event) { body ->
        println("  PcmStream event $event ${body?.mapValues { (key, value) -> if (key == "base64") "${(value as String).take(16)}..." else value }}")
      }
    }
    callAsync("PcmStream", "getPermissionsAsync")
    userAnswers(callAsync("PcmStream", "requestPermissionsAsync"))
    // 100 ms frames at 16000 samples per second and 2 bytes each come to 3200 bytes a frame.
    callAsync("PcmStream", "start", 100.0)
    call("PcmStream", "isRecording")
    // Real time for the capture thread to send frames; the sleep after stop leaves room for
    // onStopped.
    Thread.sleep(300)
    callAsync("PcmStream", "stop")
    Thread.sleep(100)

    // SimPhone: a SIM whose subscription holds a +86 number.
    val subscriptions = activity.getSystemService(SubscriptionManager::class.java)
    // setPhoneNumber attaches the number to subscription id 1, which must be active.
    shadowOf(subscriptions).setActiveSubscriptionInfoList(listOf(SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo()))
    shadowOf(subscriptions).setPhoneNumber(1, "+86 138 0013 8000")
    // Asked before the grant, so this answer is null; the call after the grant reads the number.
    callAsync("SimPhone", "getSimPhone")
    userAnswers(callAsync("SimPhone", "requestPermissionsAsync"))
    callAsync("SimPhone", "getSimPhone")

    // PnsAuth: no carrier network here, so the sign-in SDK refuses once its timeout has passed.
    call("PnsAuth", "isAvailable")
    callAsync("PnsAuth", "init", "scheme")
    val login = callAsync("PnsAuth", "getLoginToken", 3000.0)
    // The main looper is paused, so the delayed refusal runs only when its clock is moved past the
    // 3000 ms timeout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
    println("  PnsAuth.getLoginToken settles -> ${login.value}")
    call("PnsAuth", "quitLoginPage")
    call("PnsAuth", "getTrace")
    controller.destroy()
    println("app destroyed: ${RuntimeEnvironment.getApplication().packageName} done")
  }
}
