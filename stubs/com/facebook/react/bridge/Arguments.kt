// Stand-in for React Native's bridge maps (react-android's WritableNativeMap loads native
// libraries built for devices): a WritableMap is a plain map that JS would receive as an object.
package com.facebook.react.bridge

import android.os.Bundle

interface WritableMap {
  fun toHashMap(): HashMap<String, Any?>
}

private class MapOfValues(private val values: HashMap<String, Any?>) : WritableMap {
  override fun toHashMap() = HashMap(values)
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = MapOfValues(HashMap())

  @JvmStatic
  @Suppress("DEPRECATION")
  fun fromBundle(bundle: Bundle): WritableMap =
    MapOfValues(HashMap(bundle.keySet().associateWith { bundle.get(it) }))
}
