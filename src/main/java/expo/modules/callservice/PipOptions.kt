/*
 * Picture-in-picture settings from JS; both flags default to false and have private setters.
 */
package expo.modules.callservice

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/// Picture-in-picture options passed in from JS.
class PipOptions : Record {

  @Field
  var enabled: Boolean = false
    private set

  @Field
  var muted: Boolean = false
    private set

  /**
   * Without a JS value, width and height give a 9:16 shape.
   */
  @Field
  val width: Double = 9.0

  @Field
  val height: Double = 16.0
}
