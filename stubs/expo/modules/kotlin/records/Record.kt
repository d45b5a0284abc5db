// Stand-in for expo-modules-core's records: a JS object arrives as a map and fills the record's
// @Field properties; a missing key keeps the property's default.
package expo.modules.kotlin.records

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")

interface Record
