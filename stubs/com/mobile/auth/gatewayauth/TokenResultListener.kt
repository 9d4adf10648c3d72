/*
 * Stand-in for the carrier one-tap sign-in SDK's result listener (see PhoneNumberAuthHelper). Each
 * answer is a JSON text with "code", "msg" and, on success, "token".
 */
package com.mobile.auth.gatewayauth

interface TokenResultListener {
  fun onTokenSuccess(ret: String)

  fun onTokenFailed(ret: String)
}
