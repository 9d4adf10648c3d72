/*
 * Stand-in for the carrier one-tap sign-in SDK, a sign-in service that can't be had here. It answers
 * as that service would with no carrier network: asked for a token, it shows the sign-in page
 * ("600001") and, when the timeout has passed with no carrier answer, refuses. Only a test's own
 * call to answerNextWithToken makes it answer a token ("600000") instead. Answers come on the main
 * thread, as the SDK's do.
 */
package com.mobile.auth.gatewayauth

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class PhoneNumberAuthHelper private constructor(private val listener: TokenResultListener) {

  private val mainThread = Handler(Looper.getMainLooper())
  private var authInfo: String? = null
  private var openPage: Runnable? = null

  fun setAuthSDKInfo(info: String) {
    authInfo = info
  }

  fun getLoginToken(context: Context, timeoutMs: Int) {
    if (authInfo.isNullOrEmpty()) {
      mainThread.post { listener.onTokenFailed(answer(NO_AUTH_INFO, "no auth info set")) }
      return
    }
    mainThread.post { listener.onTokenSuccess(answer(PAGE_SHOWN, "sign-in page shown")) }
    val token = nextToken.also { nextToken = null }
    val page = Runnable {
      openPage = null
      if (token != null) {
        listener.onTokenSuccess(answer(TOKEN, "ok", token))
      } else {
        listener.onTokenFailed(answer(NO_CARRIER, "no carrier network answered in ${timeoutMs}ms"))
      }
    }
    openPage = page
    mainThread.postDelayed(page, if (token != null) 0L else timeoutMs.toLong())
  }

  fun quitLoginPage() {
    val page = openPage ?: return
    openPage = null
    mainThread.removeCallbacks(page)
    mainThread.post { listener.onTokenFailed(answer(PAGE_CLOSED, "sign-in page closed")) }
  }

  private fun answer(code: String, msg: String, token: String? = null): String =
    JSONObject().put("code", code).put("msg", msg).apply { if (token != null) put("token", token) }.toString()

  companion object {
    private const val TOKEN = "600000"
    private const val PAGE_SHOWN = "600001"
    private const val NO_CARRIER = "600002"
    private const val PAGE_CLOSED = "600003"
    private const val NO_AUTH_INFO = "600004"

    @Volatile private var nextToken: String? = null

    @JvmStatic
    fun getInstance(context: Context, listener: TokenResultListener) = PhoneNumberAuthHelper(listener)

    /** For tests only: the next token request is answered with this token. */
    @JvmStatic
    fun answerNextWithToken(token: String) {
      nextToken = token
    }
  }
}
