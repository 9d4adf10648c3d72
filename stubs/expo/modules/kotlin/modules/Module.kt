/*
 * Stand-in for Expo's Module: a native module that the host creates, attaches to its AppContext and
 * reads its definition from.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {

  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>?) {
    appContext.sendEvent(this, name, body)
  }
}
