// Stand-in for expo-modules-core's Module and its ModuleDefinition builder (the real one needs
// React Native's native runtime). A module describes its JS name, events, functions and
// lifecycle hooks; ModuleHolder is the host's side that runs them.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  /** Where sent events go; the host's ModuleHolder sets it. */
  internal var eventSink: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle? = Bundle.EMPTY) {
    @Suppress("DEPRECATION")
    eventSink(name, body?.let { bundle -> bundle.keySet().associateWith { bundle.get(it) } })
  }

  fun sendEvent(name: String, body: Map<String, Any?>?) = eventSink(name, body)
}

/** A JS-callable function: its parameter types, and whether JS gets a promise back. */
class FunctionDefinition(
  val async: Boolean,
  val parameterTypes: List<Class<*>>,
  val body: (Array<Any?>) -> Any?,
) {
  /** A trailing Promise parameter is handed in by the host, not by JS. */
  val takesPromise: Boolean get() = parameterTypes.lastOrNull() == Promise::class.java
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
  val hooks: Map<String, List<() -> Unit>>,
)

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val events = mutableListOf<String>()
  private val functions = LinkedHashMap<String, FunctionDefinition>()
  private val hooks = LinkedHashMap<String, MutableList<() -> Unit>>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) = hook(ON_CREATE, body)

  fun OnDestroy(body: () -> Unit) = hook(ON_DESTROY, body)

  fun OnActivityEntersForeground(body: () -> Unit) = hook(ON_FOREGROUND, body)

  fun OnActivityEntersBackground(body: () -> Unit) = hook(ON_BACKGROUND, body)

  fun OnUserLeavesActivity(body: () -> Unit) = hook(ON_USER_LEAVES, body)

  private fun hook(event: String, body: () -> Unit) {
    hooks.getOrPut(event) { mutableListOf() } += body
  }

  fun define(name: String, async: Boolean, types: List<Class<*>>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(async, types, body)
  }

  /**
   * Function here has overloads only for zero, one, two and six parameters, and AsyncFunction only
   * for zero, one, two and four; expo-modules-core also accepts the counts in between.
   */
  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) =
    define(name, false, emptyList()) { body() }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    define(name, false, listOf(type<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    define(name, false, listOf(type<P0>(), type<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> Function(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = define(
    name,
    false,
    listOf(
      type<P0>(), type<P1>(), type<P2>(),
      type<P3>(), type<P4>(), type<P5>(),
    ),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    define(name, true, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    define(name, true, listOf(type<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    define(name, true, listOf(type<P0>(), type<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = define(
    name,
    true,
    listOf(type<P0>(), type<P1>(), type<P2>(), type<P3>()),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  /** The class a JS argument is converted to; boxed, so numbers and booleans compare alike. */
  inline fun <reified T> type(): Class<*> = (typeOf<T>().classifier as KClass<*>).javaObjectType

  /**
   * Without a Name, build in this stub throws IllegalArgumentException, unlike expo-modules-core,
   * which falls back to the module class's simple name.
   */
  fun build() = ModuleDefinitionData(requireNotNull(name) { "A module needs a Name" }, events, functions, hooks)

  companion object {
    const val ON_CREATE = "OnCreate"
    const val ON_DESTROY = "OnDestroy"
    const val ON_FOREGROUND = "OnActivityEntersForeground"
    const val ON_BACKGROUND = "OnActivityEntersBackground"
    const val ON_USER_LEAVES = "OnUserLeavesActivity"
  }
}

@Suppress("FunctionName", "UnusedReceiverParameter")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
