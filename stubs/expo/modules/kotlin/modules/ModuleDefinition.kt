/*
 * Stand-in for Expo's module definition DSL: Name, Events, OnDestroy, OnActivityResult, Function and
 * AsyncFunction, in the forms that the app's modules write them. An AsyncFunction whose body takes a
 * Promise answers through it; any other answers with its body's value.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class FunctionDefinition(val paramTypes: List<Class<*>>, val body: (List<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val functions: Map<String, FunctionDefinition>,
  val onDestroy: List<() -> Unit>,
  val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableSetOf<String>()
  private val functions = mutableMapOf<String, FunctionDefinition>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult += body
  }

  fun <R> Function(name: String, body: () -> R) {
    define(name, emptyList()) { body() }
  }

  fun <R> AsyncFunction(name: String, body: () -> R) {
    define(name, emptyList()) { body() }
  }

  inline fun <R, reified P0 : Any> AsyncFunction(name: String, noinline body: (P0) -> R) {
    // Arguments are only cast, not converted, so a wrong count or type throws an index or cast
    // exception here. Expo instead converts values coming from JavaScript and rejects a bad call
    // with its own exception.
    define(name, listOf(P0::class.javaObjectType)) { body(it[0] as P0) }
  }

  inline fun <R, reified P0 : Any, reified P1 : Any> AsyncFunction(name: String, noinline body: (P0, P1) -> R) {
    define(name, listOf(P0::class.javaObjectType, P1::class.javaObjectType)) { body(it[0] as P0, it[1] as P1) }
  }

  @PublishedApi
  internal fun define(name: String, paramTypes: List<Class<*>>, body: (List<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(paramTypes, body)
  }

  fun build() = ModuleDefinitionData(name, events, functions, onDestroy, onActivityResult)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
