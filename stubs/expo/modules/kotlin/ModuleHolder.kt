// Stand-in for expo-modules-core's host side (the real one runs inside React Native): makes a
// module with its AppContext, runs its lifecycle hooks, calls its functions by their JS names with
// JS-style arguments, and keeps the events the module sent.
package expo.modules.kotlin

import expo.modules.kotlin.modules.FunctionDefinition
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.CopyOnWriteArrayList

class ModuleHolder<T : Module>(val module: T, appContext: AppContext) {
  /** Each event the module sent: its name and its body. */
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

  init {
    module.appContext = appContext
    module.eventSink = { name, body -> events += name to body }
  }

  val definition = module.definition()

  val name: String get() = definition.name

  fun create() = run(ModuleDefinitionBuilder.ON_CREATE)

  fun destroy() = run(ModuleDefinitionBuilder.ON_DESTROY)

  fun enterForeground() = run(ModuleDefinitionBuilder.ON_FOREGROUND)

  fun enterBackground() = run(ModuleDefinitionBuilder.ON_BACKGROUND)

  fun userLeaves() = run(ModuleDefinitionBuilder.ON_USER_LEAVES)

  private fun run(hook: String) = definition.hooks[hook].orEmpty().forEach { it() }

  /** Calls a function as JS does; an async one answers with its promise. */
  fun call(function: String, vararg args: Any?): Any? {
    val definition = requireNotNull(definition.functions[function]) { "$name has no function $function" }
    val jsTypes = if (definition.takesPromise) definition.parameterTypes.dropLast(1) else definition.parameterTypes
    require(args.size == jsTypes.size) { "$function takes ${jsTypes.size} arguments, not ${args.size}" }
    val converted = args.zip(jsTypes) { arg, type -> convert(arg, type) }
    if (!definition.async) return js(definition.body(converted.toTypedArray()))
    return PromiseResult().also { promise -> settle(definition, converted, promise) }
  }

  private fun settle(definition: FunctionDefinition, args: List<Any?>, promise: PromiseResult) {
    try {
      if (definition.takesPromise) {
        definition.body((args + promise).toTypedArray())
      } else {
        promise.resolve(js(definition.body(args.toTypedArray())))
      }
    } catch (error: Exception) {
      promise.reject("ERR_UNEXPECTED", error.message, error)
    }
  }

  /** A Kotlin function that returns nothing gives JS undefined. */
  private fun js(value: Any?): Any? = value.takeUnless { it == Unit }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null -> null
    type == java.lang.Integer::class.java -> (value as Number).toInt()
    type == java.lang.Long::class.java -> (value as Number).toLong()
    type == java.lang.Float::class.java -> (value as Number).toFloat()
    type == java.lang.Double::class.java -> (value as Number).toDouble()
    Record::class.java.isAssignableFrom(type) -> record(value as Map<*, *>, type)
    else -> type.cast(value)
  }

  private fun record(values: Map<*, *>, type: Class<*>): Any {
    val record = type.getDeclaredConstructor().newInstance()
    for (field in type.declaredFields) {
      val key = field.getAnnotation(Field::class.java)?.let { it.key.ifEmpty { field.name } } ?: continue
      if (!values.containsKey(key)) continue
      field.isAccessible = true
      field.set(record, convert(values[key], field.type.kotlin.javaObjectType))
    }
    return record
  }
}
