/*
 * Stand-in for Expo's Promise: how an AsyncFunction answers the app's JS.
 */
package expo.modules.kotlin

/**
 * Expo's Promise also rejects; this stub cannot.
 */
interface Promise {
  fun resolve(value: Any?)
}

/** The promise that the host hands the caller of an AsyncFunction; the first answer stays. */
class JSPromise : Promise {
  @Volatile var isSettled = false
    private set
  @Volatile var value: Any? = null
    private set

  @Synchronized
  override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value
    isSettled = true
  }
}
