/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM and streams it to JavaScript as fixed-length
 * chunks sent through events. JS first checks or requests RECORD_AUDIO, then calls start. Start
 * builds an AudioRecord and a high-priority thread that reads one chunk at a time, computes a
 * loudness level and emits onAudioFrame with the bytes in Base64. The JS calls and the capture
 * thread share the recorder, the isRecording flag, the frame counter and the start time. A stop
 * call, a read error or module destruction ends the loop, and the thread then emits onStopped.
 */
package expo.modules.pcmstream

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import android.util.Base64
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Expo Modules (Kotlin) —— PcmStream
 *
 * 采用 AudioRecord.read 读取 PCM 数据（非流原生），按设定的时间长度分段切片，
 * 通过事件一条条 emit 给 JS。
 *
 * 默认输出格式：单声道 16kHz pcm_s16le（16-bit signed little-endian），即「伪流」。
 *
 * 权限：实际采用系统权限接口 android.Manifest.permission.RECORD_AUDIO。
 * 权限请求/查询通过 Expo Modules 的 ActivityResult 机制实现（JS/TS 侧调用 requestPermissionsAsync / getPermissionsAsync）。
 */
class PcmStreamModule : Module() {

    /**
     * These constants fix the capture format, and BYTES_PER_SAMPLE must agree with ENCODING
     * because frame sizes and pcmLevel both count 2 bytes per sample. The request code ties the
     * permission request to the callback that resolves it.
     */
    companion object {
        private const val TAG = "PcmStream"
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO // 单声道 (CHANNEL_IN_MONO)
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT // 16-bit signed
        private const val BYTES_PER_SAMPLE = 2
        // 随便选一个唯一编号，用于 ActivityResult 回调区分请求
        private const val PERMISSION_REQUEST_CODE = 8602
    }

    // ======== 运行期可变状态 ========
    private var audioRecord: AudioRecord? = null
    /**
     * The capture thread writes isRecording and the JS calls read it, so it is volatile; a write
     * made on one side becomes visible to the read loop on the other.
     */
    private var recordThread: Thread? = null
    @Volatile private var isRecording = false
    /**
     * The capture thread increments this, and stop and onStopped report it.
     */
    private var frameCount = 0
    private var startTs: Long = 0
    /**
     * This holds the single pending permission request; the callback and the failure path set it
     * back to null.
     */
    private var permissionPromise: Promise? = null

    /**
     * All permission checks go through this getter, so a missing React context surfaces as an
     * exception in the calling function.
     */
    private val context: Context
        get() = appContext.reactContext
            ?: throw IllegalArgumentException("React context is not available")

    // ======== 权限检查/返回结果工具 ========
    private fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * canAskAgain is always true here, whatever the system would allow.
     */
    private fun permissionResult(granted: Boolean): Map<String, Any> =
        mapOf(
            "granted" to granted,
            // 统一返回 true
            "canAskAgain" to true
        )

    /**
     * JS drives capture through start and stop; onAudioFrame, onError and onStopped carry its
     * results back.
     */
    override fun definition() = ModuleDefinition() {
        Name("PcmStream")

        // 注册三种原生事件：实时音频帧 / 采集出错 / 采集已停止
        Events("onAudioFrame", "onError", "onStopped")

        // ========= 生命周期事件：模块销毁时清理采集 =========
        OnDestroy {
            // When the module is destroyed, any running capture thread is stopped and the recorder
            // is released.
            stopCapture()
        }

        // ========= 权限相关事件（Expo Modules 标准 - ActivityResult） =========
        // 系统回调触发时，resolve 挂起的权限请求：
        OnActivityResult { _, payload ->
            if (payload.requestCode == PERMISSION_REQUEST_CODE) {
                // The pending promise is cleared before it is resolved, so a repeated callback
                // cannot resolve it twice.
                permissionPromise?.let { promise ->
                    permissionPromise = null
                    try {
                        // The result comes from a fresh permission check, not from the callback
                        // payload.
                        val granted = hasMicPermission()
                        promise.resolve(permissionResult(granted))
                    } catch (e: Exception) {
                        Log.w(TAG, "resolve permission promise failed: ${e.message}")
                    }
                }
            }
        }

        // ========= JS API：查询权限（不弹窗） =========
        AsyncFunction("getPermissionsAsync") { promise: Promise ->
            promise.resolve(permissionResult(hasMicPermission()))
        }

        // ========= JS API：申请权限（如果尚未授予会弹出系统权限框） =========
        AsyncFunction("requestPermissionsAsync") { promise: Promise ->
            // 若已授予，直接返回
            if (hasMicPermission()) {
                // When permission is already granted, no dialog is shown and nothing is stored in
                // permissionPromise.
                promise.resolve(permissionResult(true))
                return@AsyncFunction
            }

            // Without a foreground Activity there is nothing to host the dialog, so the call
            // reports not granted.
            val activity: Activity? = appContext.currentActivity
            if (activity == null) {
                // 没有 Activity（例如未在前台），暂时无法弹窗
                promise.resolve(permissionResult(false))
                return@AsyncFunction
            }

            // 保存 promise，待系统回调时 resolve；上一次未回调的请求会被覆盖
            permissionPromise = promise

            try {
                // 实际调用系统权限请求
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    PERMISSION_REQUEST_CODE
                )
                // 异步等待系统回调 ==> onActivityResult 内 resolve
            } catch (e: Exception) {
                // Clearing the stored promise here keeps a later callback from resolving a promise
                // that has already been answered.
                Log.w(TAG, "requestPermissions failed: ${e.message}")
                permissionPromise = null
                promise.resolve(permissionResult(false))
            }
        }

        // This reads the volatile flag without blocking.
        Function("isRecording") { isRecording }

        // ===== JS API：开始采集 =====
        // frameMs：每帧时长，默认 200ms，有效范围 50~1000ms
        // 开始发射实时事件：onAudioFrame：{ base64, bytes, level }
        // 正常启动会返回：{ ok: true, sampleRate, channels, bits, frameMs }
        // 若已在采集中，返回：{ ok: false, message: "采集已在进行中" }
        // 若设备不支持或初始化失败，返回：{ ok: false, message: "..." }
        AsyncFunction("start") { frameMs: Int ->
            try {
                // This guard keeps a second AudioRecord and thread from being created while one is
                // active.
                if (isRecording) return@AsyncFunction mapOf(
                    "ok" to false,
                    "message" to "采集已在进行中"
                )

                // 运行时先检查是否已经有权限；若无则引导 JS 调用 requestPermissionsAsync
                if (!hasMicPermission()) {
                    return@AsyncFunction mapOf("ok" to false, "message" to "缺少麦克风权限")
                }

                // startCapture's map becomes the promise result, including its own ok false maps
                // for an unsupported format or a failed init.
                startCapture(frameMs)
            } catch (e: Exception) {
                Log.w(TAG, "start failed: ${e.message}")
                // If startCapture threw partway through, this clears the flag and releases any
                // recorder that was already assigned.
                stopCapture()
                mapOf("ok" to false, "message" to "启动采集失败：${e.message}")
            }
        }

        // ===== JS API：停止采集 =====
        AsyncFunction("stop") { ->
            try {
                if (!isRecording) {
                    mapOf("ok" to true, "frames" to 0, "durationMs" to 0)
                } else {
                    // Frames and duration are read before stopCapture, because that call can wait
                    // up to 1.5 s for the thread.
                    val total = frameCount
                    val dur = System.currentTimeMillis() - startTs
                    stopCapture()
                    mapOf("ok" to true, "frames" to total, "durationMs" to dur)
                }
            } catch (e: Exception) {
                Log.w(TAG, "stop failed: ${e.message}")
                mapOf("ok" to false, "message" to "停止采集失败：${e.message}")
            }
        }
    }

    private fun startCapture(frameMsIn: Int) : Map<String, Any> {
        // 默认 200ms
        val frameMs = if (frameMsIn in 50..1000) frameMsIn else 200
        // For example, 200 ms gives 16000 * 200 / 1000 = 3200 samples, which is 6400 bytes per
        // read; an input of 30 or 2000 falls back to 200.
        val samplesPerFrame = SAMPLE_RATE * frameMs / 1000
        val readBuffSize = samplesPerFrame * BYTES_PER_SAMPLE

        val minBuff = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        // A negative value from getMinBufferSize means this rate, channel and encoding combination
        // is not supported.
        if (minBuff <= 0) {
            return mapOf(
                "ok" to false,
                "message" to "设备不支持 PCM 采集（minBufferSize=${minBuff}）"
            )
        }
        // samplesPerFrame * 4 equals two frames of 2-byte samples; at 200 ms that is 12800 bytes,
        // unless the device minimum is larger.
        val bufferSize = maxOf(minBuff, samplesPerFrame * 4) // 至少 2 帧的字节数

        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            CHANNEL,
            ENCODING,
            bufferSize
        )
        // A recorder that failed to initialize is released at once and is never stored in the
        // field.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            try { 
                record.release() 
            } catch (_: Exception) {

            }
            return mapOf(
                "ok" to false,
                "message" to "AudioRecord 初始化失败（可能被其它应用占用麦克风）"
            )
        }

        audioRecord = record
        // The flag must be set before the thread starts, or the read loop would exit at once.
        isRecording = true
        startTs = System.currentTimeMillis()
        frameCount = 0
        record.startRecording()

        // 从系统音频源读取 PCM -> 分段 -> emit 事件
        recordThread = Thread {
            // Audio priority helps the loop keep pace with the recorder buffer.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            val buf = ByteArray(readBuffSize)
            try {
                while (isRecording) {
                    val len = record.read(buf, 0, buf.size)
                    // A zero-length read is retried. A negative read is an error code, which is
                    // reported once before the loop exits.
                    if (len <= 0) {
                        // 读到 0 字节时继续读取；出错时通知 JS 并结束采集
                        if (len == 0) continue
                        try {
                            sendEvent("onError", mapOf("message" to "AudioRecord 读取错误：$len"))
                        } catch (_: Exception) {

                        }
                        break
                    }

                    // The counter only counts reads that returned data.
                    frameCount++
                    val level = pcmLevel(buf, len)

                    // base64 在 JS 端解码
                    val base64 = Base64.encodeToString(if (len == buf.size) buf else buf.copyOf(len), Base64.NO_WRAP)
                    try {
                        sendEvent(
                            "onAudioFrame",
                            mapOf(
                                "base64" to base64,
                                "bytes" to len,
                                "level" to level
                            )
                        )
                    } catch (_: Exception) {

                    }
                }
            } catch (e: Exception) {
                try {
                    sendEvent("onError", mapOf("message" to "采集线程异常：${e.message}") )
                } catch (_: Exception) {

                }
            } finally {
                // Runs on every exit path, whether from a normal stop, a read error or an
                // exception, so JS always gets onStopped.
                // A read error or exception ends capture here, so the recorder is released and a
                // later start works again; after a stop, stopCapture does this.
                if (isRecording) {
                    try {
                        record.release()
                    } catch (_: Exception) {

                    }
                    isRecording = false
                }
                // The duration is measured from startTs up to the moment the thread finishes.
                try {
                    sendEvent( "onStopped", mapOf(
                        "frames" to frameCount,
                        "durationMs" to (System.currentTimeMillis() - startTs)
                    ))
                } catch (_: Exception) {

                }
            }
        }.also { it.start() }

        // This map describes the format that each onAudioFrame chunk uses.
        return mapOf(
            "ok" to true,
            "sampleRate" to SAMPLE_RATE,
            "channels" to 1,
            "bits" to 16,
            "frameMs" to frameMs,
        )
    }

    /**
     * Each step uses null-safe calls and swallows its own exceptions, so this can run when no
     * capture exists, as it does from OnDestroy and from start's failure path.
     */
    private fun stopCapture() {
        // Clearing the flag and stopping the recorder before the join lets a read in progress end,
        // so the loop can exit.
        isRecording = false
        try {
            if (audioRecord?.state == AudioRecord.STATE_INITIALIZED) {
                audioRecord?.stop()
            }
        } catch (_: Exception) {
        }

        try {
            // The wait is bounded at 1.5 s, and release then proceeds either way.
            recordThread?.join(1500)
        } catch (_: Exception) {    
        }
        recordThread = null

        try {
            audioRecord?.release()
        } catch (_: Exception) {            
        }
        
        audioRecord = null
    }

    /**
     * The level is the RMS of the samples scaled so that an RMS of 0.3 or more gives 1.0; for
     * example, an RMS of 0.15 gives 0.5.
     */
    private fun pcmLevel(buf: ByteArray, len: Int): Double {
        // An odd trailing byte is ignored by the integer division.
        val n = len / BYTES_PER_SAMPLE // 16-bit 每个样本 2 个字节
        if (n == 0) return 0.0
        var sum = 0.0

        var i = 0
        while (i < n) {
            // The samples are little-endian: the high byte keeps its sign, the low byte is masked
            // to 0 to 255, and toShort restores the 16-bit sign. For example, bytes 0x00 and 0x40
            // give 16384 / 32768 = 0.5.
            val v = (((buf[2 * i + 1].toInt() shl 8) or (buf[2 * i].toInt() and 0xFF)).toShort()) / 32768.0
            sum += v * v
            i++
        }
        val rms = sqrt(sum / n)
        return min(1.0, rms / 0.3)
    }
}
