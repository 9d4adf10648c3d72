/*
 * Stand-in for Expo's modules host (its AppContext and the JS bridge), whose runtime needs a JS engine
 * that can't run on the JVM. It creates the app's modules, keeps each under its Name, lets the app's
 * JS (here a test or the start example) call a Function or AsyncFunction by module and function name,
 * hands a module's declared events to whoever listens, and sends activity results and destroy to the
 * modules' OnActivityResult and OnDestroy.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.FunctionDefinition
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.util.concurrent.CopyOnWriteArrayList

class AppContext(activity: Activity, moduleClasses: List<Class<out Module>>) {

  val reactContext: Context? = activity.applicationContext
  val currentActivity: Activity? = activity

  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val listeners = CopyOnWriteArrayList<Triple<String, String, (Map<String, Any?>?) -> Unit>>()

  init {
    for (moduleClass in moduleClasses) {
      val module = moduleClass.getDeclaredConstructor().newInstance()
      module.appContext = this
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
  }

  val moduleNames: Set<String>
    get() = modules.keys

  /** Calls a Function, as JS does, and gives back its value. */
  fun callFunction(module: String, function: String, vararg args: Any?): Any? =
    call(definitionOf(module, function), args, null)

  /** Calls an AsyncFunction, as JS does; its answer comes through the promise given back. */
  fun callAsyncFunction(module: String, function: String, vararg args: Any?): JSPromise {
    val definition = definitionOf(module, function)
    val promise = JSPromise()
    val value = call(definition, args, promise)
    if (Promise::class.java !in definition.paramTypes) promise.resolve(value)
    return promise
  }

  fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    listeners += Triple(module, event, listener)
  }

  internal fun sendEvent(sender: Module, event: String, body: Map<String, Any?>?) {
    val (name, registered) = modules.entries.first { it.value.first === sender }
    if (event !in registered.second.events) return
    listeners.filter { it.first == name && it.second == event }.forEach { it.third(body) }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    modules.values.forEach { (_, definition) -> definition.onActivityResult.forEach { it(activity, payload) } }
  }

  fun onDestroy() {
    modules.values.forEach { (_, definition) -> definition.onDestroy.forEach { it() } }
  }

  private fun definitionOf(module: String, function: String): FunctionDefinition =
    requireNotNull(modules[module]?.second?.functions?.get(function)) { "$module.$function is not defined" }

  /** JS numbers arrive as Double; a parameter declared Int takes them as Int. */
  private fun call(definition: FunctionDefinition, args: Array<out Any?>, promise: Promise?): Any? {
    val jsArgs = args.iterator()
    val values = definition.paramTypes.map { type ->
      when (type) {
        Promise::class.java -> promise
        Int::class.javaObjectType -> (jsArgs.next() as Number).toInt()
        Double::class.javaObjectType -> (jsArgs.next() as Number).toDouble()
        else -> jsArgs.next()
      }
    }
    return definition.body(values)
  }
}
