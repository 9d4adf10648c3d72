/*
 * Drives PcmStream through the host as the app's JS would: the permission round trip, capture of a
 * known signal checked for frame size, byte order and level, refusals, a read error and stop on
 * destroy. Events come from the capture thread and reach the test through blocking queues.
 */
package expo.modules.pcmstream

import android.Manifest
import android.util.Base64
import com.selrodex.app.userGrantsPermissionRequest
import com.selrodex.app.host
import com.selrodex.app.launchApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PcmStreamModuleTest {

  /**
   * JUnit 4 makes a new instance per test, so each test launches its own app and host.
   */
  private val controller = launchApp()
  private val host = controller.host

  /**
   * Register before start: only listeners already added receive an event.
   */
  private fun events(name: String) =
    LinkedBlockingQueue<Map<String, Any?>>().also { queue -> host.addListener("PcmStream", name) { queue.put(it!!) } }

  private fun LinkedBlockingQueue<Map<String, Any?>>.await(): Map<String, Any?> = requireNotNull(poll(5, TimeUnit.SECONDS))

  private fun grantMicrophone() =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

  private fun microphone(source: ShadowAudioRecord.AudioRecordSource) = ShadowAudioRecord.setSourceProvider { source }

  /** A microphone that hears [samples] over and over, at a pace like a real one's. */
  private fun microphoneHears(vararg samples: Short) = microphone(object : ShadowAudioRecord.AudioRecordSource {
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
      Thread.sleep(2)
      for (i in 0 until sizeInBytes / 2) {
        val sample = samples[i % samples.size].toInt()
        audioData[offsetInBytes + 2 * i] = sample.toByte()
        audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
      }
      return sizeInBytes
    }
  })

  @Test
  fun permissionIsAskedAndSettledByTheUsersAnswer() {
    assertEquals(false, (host.callAsyncFunction("PcmStream", "getPermissionsAsync").value as Map<*, *>)["granted"])

    val request = host.callAsyncFunction("PcmStream", "requestPermissionsAsync")
    val asked = shadowOf(controller.get()).lastRequestedPermission
    assertEquals(8602, asked.requestCode)
    assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
    // Pending until the user's answer comes back through the activity result.
    assertFalse(request.isSettled)

    userGrantsPermissionRequest(controller.get())
    assertEquals(true, (request.value as Map<*, *>)["granted"])
    assertEquals(true, (host.callAsyncFunction("PcmStream", "requestPermissionsAsync").value as Map<*, *>)["granted"])
  }

  @Test
  fun captureSendsToneFramesAndStops() {
    grantMicrophone()
    microphoneHears(8064, -8064)
    val frames = events("onAudioFrame")
    val stopped = events("onStopped")

    val started = host.callAsyncFunction("PcmStream", "start", 200.0).value
    assertEquals(mapOf("ok" to true, "sampleRate" to 16000, "channels" to 1, "bits" to 16, "frameMs" to 200), started)
    assertEquals(true, host.callFunction("PcmStream", "isRecording"))

    repeat(3) {
      val frame = frames.await()
      // 200 ms × 16000 samples/s × 2 bytes = 6400 bytes per frame.
      assertEquals(6400, frame["bytes"])
      val pcm = Base64.decode(frame["base64"] as String, Base64.NO_WRAP)
      // Little-endian samples: 8064 is 0x1F80, giving 0x80, 0x1F, and -8064 is 0xE080, giving
      // 0x80, 0xE0.
      assertArrayEquals(byteArrayOf(0x80.toByte(), 0x1F, 0x80.toByte(), 0xE0.toByte()), pcm.copyOf(4))
      // 8064/32768 ≈ 0.246 of full scale, divided by 0.3 ≈ 0.820; with every sample at magnitude
      // 8064, peak and RMS agree.
      assertEquals(8064 / 32768.0 / 0.3, frame["level"] as Double, 1e-9)
    }

    val stop = host.callAsyncFunction("PcmStream", "stop").value as Map<*, *>
    assertEquals(true, stop["ok"])
    // Only a lower bound: frames may still arrive between the last await and stop.
    assertTrue(stop["frames"] as Int >= 3)
    assertEquals(false, host.callFunction("PcmStream", "isRecording"))
    assertTrue(stopped.await()["frames"] as Int >= stop["frames"] as Int)
  }

  @Test
  fun startRefusesWithoutPermissionOrWhileRecording() {
    // Without RECORD_AUDIO, start resolves with ok false and a message rather than leaving the
    // promise pending.
    assertEquals(mapOf("ok" to false, "message" to "缺少麦克风权限"), host.callAsyncFunction("PcmStream", "start", 200.0).value)

    grantMicrophone()
    microphoneHears(0)
    // A 20 ms request comes back as 200 ms.
    assertEquals(200, (host.callAsyncFunction("PcmStream", "start", 20.0).value as Map<*, *>)["frameMs"])
    assertEquals(mapOf("ok" to false, "message" to "采集已在进行中"), host.callAsyncFunction("PcmStream", "start", 200.0).value)
    host.callAsyncFunction("PcmStream", "stop")
  }

  @Test
  fun stopWhenIdleAnswersZeros() {
    assertEquals(mapOf("ok" to true, "frames" to 0, "durationMs" to 0), host.callAsyncFunction("PcmStream", "stop").value)
  }

  @Test
  fun readErrorSendsErrorThenStoppedAndCaptureCanStartAgain() {
    grantMicrophone()
    microphone(object : ShadowAudioRecord.AudioRecordSource {
      // A negative read is an error code; -3 is AudioRecord.ERROR_INVALID_OPERATION.
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = -3
    })
    val errors = events("onError")
    val stopped = events("onStopped")
    host.callAsyncFunction("PcmStream", "start", 200.0)
    assertEquals("AudioRecord 读取错误：-3", errors.await()["message"])
    // The error ends the capture, so onStopped follows with zero frames sent.
    assertEquals(0, stopped.await()["frames"])
    assertEquals(false, host.callFunction("PcmStream", "isRecording"))
    // After a read error start works again; the await below waits for this second capture, which
    // the same error also ends.
    assertEquals(true, (host.callAsyncFunction("PcmStream", "start", 200.0).value as Map<*, *>)["ok"])
    stopped.await()
  }

  @Test
  fun destroyingTheHostStopsCapture() {
    grantMicrophone()
    microphoneHears(0)
    val stopped = events("onStopped")
    host.callAsyncFunction("PcmStream", "start", 200.0)
    // Destroy runs the modules' OnDestroy through the wrapper and host, which ends capture and
    // still sends onStopped.
    controller.destroy()
    stopped.await()
    assertEquals(false, host.callFunction("PcmStream", "isRecording"))
  }
}
