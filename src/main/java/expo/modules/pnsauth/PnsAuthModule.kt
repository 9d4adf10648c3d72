/*
 * Bridges a phone-number one-tap login SDK to JavaScript as an Expo module, loading the SDK's
 * helper class by reflection so the app still runs when that class is absent. init builds a single
 * helper bound to a proxy listener and sets the scheme code. getLoginToken parks the JS promise in
 * pendingPromise and asks the helper for a token. The proxy later routes callbacks to
 * handleTokenCallback, which resolves and clears that promise. Each callback is logged to rawTrace
 * with any token replaced by its length, and getTrace returns that log. init must succeed before
 * getLoginToken, and both report failure by resolving with ok=false rather than rejecting.
 */
package expo.modules.pnsauth

import android.content.Context
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

/**
 * PnsAuth — 号码认证（一键登录）原生桥接。
 *
 * 本实现以**反射**方式挂载 `com.mobile.auth.gatewayauth.PhoneNumberAuthHelper`：
 * - SDK 未集成时 `isAvailable=false`，调用其余方法会以 `ok=false` 返回，**不抛异常**；
 * - 集成后无需改本类，`isAvailable` 自动变 `true`。
 *
 * `rawTrace` 在入队前即做 token 脱敏。
 */
class PnsAuthModule : Module() {

  /** React 上下文，不可用时抛出异常 */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("React context is not available")

  /** 当前进行中的取号 Promise */
  private var pendingPromise: Promise? = null

  /** helper 实例（反射创建，未集成 SDK 时为 null） */
  private var helper: Any? = null

  /** SDK 回调事件记录（含 token 时先替换为长度再写入） */
  private val rawTrace = mutableListOf<String>()

  /**
   * Catching Throwable lets linkage errors also count as unavailable; the lookup is repeated on
   * every isAvailable and init call, with no caching.
   */
  private fun sdkClass(): Class<*>? = try {
    Class.forName(HELPER_CLASS)
  } catch (_: Throwable) {
    null
  }

  override fun definition() = ModuleDefinition {
    Name("PnsAuth")

    /** SDK 类是否可加载 */
    Function("isAvailable") { sdkClass() != null }

    /** 初始化 helper 并设置 SDK 密钥信息 */
    AsyncFunction("init") { schemeCode: String, promise: Promise ->
      try {
        val cls = sdkClass()
        if (cls == null) {
          promise.resolve(mapOf("ok" to false, "reason" to "sdk_not_found"))
          return@AsyncFunction
        }

        // getInstance(Context, TokenResultListener) —— 反射调用。未集成 SDK 时方法不存在，
        // 捕获后以 ok=false 返回，App 不崩。
        if (helper == null) {
          // If the listener interface cannot be loaded, the outer catch resolves with ok=false and
          // the exception message as reason.
          val listenerCls = Class.forName(LISTENER_CLASS)
          // The proxy's handler returns null for every listener method; the payload is the first
          // argument when it is a String, otherwise an empty string.
          val listener = java.lang.reflect.Proxy.newProxyInstance(
            context.classLoader,
            arrayOf(listenerCls)
          ) { _, method, args ->
            val methodName = method.name
            val payloadStr = (args?.firstOrNull() as? String) ?: ""
            if (methodName == "onTokenSuccess" || methodName == "onTokenFailed") {
              handleTokenCallback(methodName == "onTokenSuccess", payloadStr)
            } else {
              recordTrace(methodName, payloadStr)
            }
            null
          }
          val getInstance = cls.getMethod(
            "getInstance",
            Context::class.java,
            listenerCls
          )
          // The helper is created only once per module instance; later init calls reuse it.
          helper = getInstance.invoke(null, context.applicationContext, listener)
        }
        // Runs on every init call, so calling init again updates the scheme code on the existing
        // helper.
        helper!!.javaClass.getMethod("setAuthSDKInfo", String::class.java).invoke(helper, schemeCode)
        promise.resolve(mapOf("ok" to true))
      } catch (e: Throwable) {
        Log.w(TAG, "init failed: ${e.message}")
        promise.resolve(mapOf("ok" to false, "reason" to (e.message ?: "init_error")))
      }
    }

    /** 拉起一键登录授权页；结果经 SDK 回调返回 code + token */
    AsyncFunction("getLoginToken") { timeoutMs: Double, promise: Promise ->
      try {
        val h = helper
        if (h == null) {
          promise.resolve(mapOf("ok" to false, "resultCode" to "not_init", "msg" to "请先调用 init(schemeCode)"))
          return@AsyncFunction
        }
        val activity = appContext.currentActivity
        if (activity == null) {
          promise.resolve(mapOf("ok" to false, "resultCode" to "no_activity", "msg" to "无可用的前台 Activity"))
          return@AsyncFunction
        }
        // Only one request is pending at a time: the earlier JS caller is resolved with resultCode
        // "replaced" so it is not left waiting.
        if (pendingPromise != null) {
          val prev = pendingPromise
          pendingPromise = null
          prev?.resolve(mapOf("ok" to false, "resultCode" to "replaced", "msg" to "新的取号请求已替换本次"))
        }
        // Stored before the call so that a callback fired during invoke finds the promise.
        pendingPromise = promise

        // The timeout is truncated and then clamped: 500 becomes 1500, 30000 becomes 15000, and
        // 2999.9 becomes 2999.
        h.javaClass.getMethod("getLoginToken", Context::class.java, Int::class.javaPrimitiveType)
          .invoke(h, activity, timeoutMs.toInt().coerceIn(1500, 15000))
      } catch (e: Throwable) {
        // Cleared so that a late SDK callback cannot resolve this promise a second time.
        pendingPromise = null
        Log.w(TAG, "getLoginToken failed: ${e.message}")
        promise.resolve(
          mapOf("ok" to false, "resultCode" to "invoke_error", "msg" to (e.message ?: ""))
        )
      }
    }

    /** 手动收起授权页 */
    Function("quitLoginPage") {
      try {
        // Safe calls make this a no-op before init; errors are only logged, and JS receives null.
        helper?.javaClass?.getMethod("quitLoginPage")?.invoke(helper)
      } catch (e: Throwable) {
        Log.w(TAG, "quitLoginPage failed: ${e.message}")
      }
      null
    }

    /**
     * 诊断用：返回**脱敏后**的回调事件列表（token 一律替换为长度字段）。
     */
    Function("getTrace") { rawTrace.toList() }
  }

  /** 处理 SDK 原始回调：先脱敏记录，再按事件 code 分发到 Promise。
   *
   * - `code=600001` = 授权页已拉起、等待用户授权，Promise 保持悬挂；
   * - 成功：`onTokenSuccess` 且 `code=600000` 且 token 非空；其余终态 `ok=false`；
   * - 无法解析或 `code` 为空时视为中间事件，继续等待；`resultCode` 为空则用 `code` 兜底。
   */
  internal fun handleTokenCallback(success: Boolean, payloadStr: String) {
    // Recorded before parsing, so payloads that are not JSON still show up in the trace.
    recordTrace(if (success) "onTokenSuccess" else "onTokenFailed", payloadStr)
    val payload = try {
      JSONObject(payloadStr)
    } catch (_: Throwable) {
      null
    }
    // Prefers resultCode and falls back to code when it is empty; for {"code":"600000"} this gives
    // "600000". optString yields "" for missing keys.
    val code = payload?.optString("resultCode")?.takeIf { it.isNotEmpty() }
      ?: payload?.optString("code")
      ?: ""

    // SDK 阶段事件：授权页已渲染但尚未给出最终 token，不能 resolve。
    val STAGE = "600001"
    if (payload == null || code.isEmpty()) {
      Log.d(TAG, "intermediate text event, keep waiting: ${payloadStr.take(40)}")
      return
    }
    if (code == STAGE) {
      Log.d(TAG, "auth page shown, keep waiting for token")
      return
    }
    // With no pending promise, for example after a replacement, the event is only traced.
    val promise = pendingPromise ?: return
    pendingPromise = null

    try {
      val token = payload.optString("token")
      val msg = payload.optString("msg")
      // 成功 = onTokenSuccess 且 code=600000 且拿到 token；以 code 为准，不只信回调方法名。
      val ok = success && code == "600000" && token.isNotEmpty()
      promise.resolve(
        mapOf("ok" to ok, "resultCode" to code, "token" to token, "msg" to msg)
      )
    } catch (e: Throwable) {
      promise.resolve(
        mapOf("ok" to false, "resultCode" to "parse_error", "token" to "", "msg" to e.message.toString())
      )
    }
  }

  /** 将单条事件记入脱敏 trace（token 不留）；只记录调用名与首段摘要，供排障 */
  internal fun recordTrace(methodName: String, payload: String) {
    val obj = try {
      JSONObject(payload)
    } catch (_: Throwable) {
      null
    }
    try {
      var sanitized = payload
      if (obj != null) {
        // token 不留存，仅记录长度
        val tokenLen = obj.optString("token").length
        if (tokenLen > 0) {
          obj.put("token", "<len=$tokenLen>")
          sanitized = obj.toString()
        }
      }
      // The entry is cut to 200 characters after the token is masked, and the loop below drops the
      // oldest entries beyond 12.
      rawTrace.add("$methodName:${sanitized.take(200)}")
      // 仅保留最近 12 条
      while (rawTrace.size > 12) rawTrace.removeAt(0)
    } catch (_: Throwable) {
      // 脱敏失败不影响主流程
    }
  }

  companion object {
    private const val TAG = "PnsAuth"
    private const val HELPER_CLASS = "com.mobile.auth.gatewayauth.PhoneNumberAuthHelper"
    private const val LISTENER_CLASS = "com.mobile.auth.gatewayauth.TokenResultListener"
  }
}
