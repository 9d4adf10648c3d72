/*
 * Exposes an Expo native module that reads the device's SIM phone number on Android, gated by a
 * runtime permission whose name depends on the API level. Permission checks go through
 * requiredPermission and hasPermission. A request parks its promise in permissionPromise until the
 * activity-result listener resolves it after the system dialog returns. getSimPhone tries active
 * subscriptions on API 33+ and then falls back to TelephonyManager, passing each raw value through
 * normalize. Failures in the request and read paths are logged and resolved as false or null
 * rather than rejected.
 */
package expo.modules.simphone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * 读取本机 SIM 卡手机号（Android）。
 *
 * 暴露三个异步函数：
 *  - getPermissionsAsync():
 *      读当前 permission 状态，返回 { granted: boolean, canAskAgain: boolean }。
 *  - requestPermissionsAsync():
 *      弹原生授权框，resolve { granted, canAskAgain }。结果经 OnActivityResult
 *      事件监听器回流。
 *  - getSimPhone():
 *      权限已授予则读 SIM 号码（中国手机号会被归一成 11 位本地号）；拿不到或未授权返回 null。
 *
 * Android 13+（API 33）用 READ_PHONE_NUMBERS，低版本用 READ_PHONE_STATE。
 */
class SimPhoneModule : Module() {
  /**
   * Carries the pending request's promise from requestPermissionsAsync to the OnActivityResult
   * listener; only one is held at a time.
   */
  private var permissionPromise: Promise? = null

  private fun getContext(): Context {
    // Throws with this message when no React context is attached, and every permission check and
    // SIM read goes through it.
    return requireNotNull(appContext.reactContext) { "React context is not available" }
  }

  private fun requiredPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      Manifest.permission.READ_PHONE_NUMBERS
    } else {
      Manifest.permission.READ_PHONE_STATE
    }

  private fun hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(getContext(), permission) ==
      PackageManager.PERMISSION_GRANTED

  /**
   * canAskAgain is always reported as true, whatever the user chose in the dialog.
   */
  private fun permissionResult(granted: Boolean): Map<String, Any> =
    mapOf("granted" to granted, "canAskAgain" to true)

  override fun definition() = ModuleDefinition {
    Name("SimPhone")

    // 只认本模块专属的 requestCode，不干扰其他 request 流。
    OnActivityResult { _, payload ->
      if (payload.requestCode == PERMISSION_REQUEST_CODE) {
        // A null slot means no request is pending, so a result carrying this code is then ignored.
        val promise = permissionPromise ?: return@OnActivityResult
        // Cleared before resolving, so a repeated result for the same code cannot resolve the
        // promise twice.
        permissionPromise = null
        try {
          // The granted flag is re-read from the current permission state rather than taken from
          // the payload.
          promise.resolve(permissionResult(hasPermission(requiredPermission())))
        } catch (e: Exception) {
          Log.w("SimPhone", "resolve permission promise failed: ${e.message}")
        }
      }
    }

    AsyncFunction("getPermissionsAsync") { promise: Promise ->
      promise.resolve(permissionResult(hasPermission(requiredPermission())))
    }

    AsyncFunction("requestPermissionsAsync") { promise: Promise ->
      val permission = requiredPermission()
      // An already granted permission resolves at once without showing a dialog.
      if (hasPermission(permission)) {
        promise.resolve(permissionResult(true))
        return@AsyncFunction
      }
      val activity = appContext.currentActivity
      // With no foreground activity no dialog can be shown, so the call resolves as not granted.
      if (activity == null) {
        promise.resolve(permissionResult(false))
        return@AsyncFunction
      }
      // Stored before the request is made so that the listener can find it when the result
      // arrives.
      permissionPromise = promise
      try {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), PERMISSION_REQUEST_CODE)
      } catch (e: Exception) {
        // requestPermissions 抛错时直接 resolve 未授权，避免 promise 一直挂着。
        Log.w("SimPhone", "requestPermissions failed: ${e.message}")
        permissionPromise = null
        promise.resolve(permissionResult(false))
      }
    }

    AsyncFunction("getSimPhone") { promise: Promise ->
      try {
        promise.resolve(readPhoneNumber())
      } catch (e: Exception) {
        Log.w("SimPhone", "read sim phone failed: ${e.message}")
        promise.resolve(null)
      }
    }
  }

  /**
   * 依次读取各 SIM 的号码，取不到或格式不符返回 null；读取异常只记日志。
   */
  private fun readPhoneNumber(): String? {
    val permission = requiredPermission()
    if (!hasPermission(permission)) return null

    // getPhoneNumber exists only from API 33. The first subscription whose number survives
    // normalize wins; if SIM one gives nothing valid, SIM two is tried.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      try {
        val subMgr = getContext().getSystemService(SubscriptionManager::class.java)
        val subs = subMgr?.activeSubscriptionInfoList
        if (subMgr != null && subs != null) {
          for (info in subs) {
            normalize(subMgr.getPhoneNumber(info.subscriptionId))?.let { return it }
          }
        }
      } catch (e: Exception) {
        Log.w("SimPhone", "SubscriptionManager.getPhoneNumber failed: ${e.message}")
      }
    }

    // 兜底：读 TelephonyManager 的 line1Number
    return try {
      val tm =
        getContext().getSystemService(TelephonyManager::class.java) ?: return null
      // Reached on older APIs, or on API 33+ when no subscription yielded a valid number or the
      // lookup threw.
      normalize(tm.line1Number)
    } catch (e: Exception) {
      Log.w("SimPhone", "TelephonyManager.getLine1Number failed: ${e.message}")
      null
    }
  }

  /**
   * 只留数字，剥 86 / 086 前缀，校验中国大陆手机号格式（11 位且以 1 开头）。
   */
  private fun normalize(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    // Example: "+86 139 0000 0000" becomes "8613900000000", which has 13 digits and starts with
    // 86, so it is stripped to "13900000000".
    val digits = raw.filter { it.isDigit() }
    val stripped =
      when {
        digits.length == 13 && digits.startsWith("86") -> digits.substring(2)
        digits.length == 14 && digits.startsWith("086") -> digits.substring(3)
        else -> digits
      }
    // Any other shape, such as ten digits or a number not starting with 1, yields null.
    return if (stripped.length == 11 && stripped[0] == '1') stripped else null
  }

  companion object {
    /**
     * Must match the filter in OnActivityResult, or request results would never reach
     * permissionPromise.
     */
    private const val PERMISSION_REQUEST_CODE = 8601
  }
}
