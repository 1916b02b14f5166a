// Stand-in for React Native (the JS engine is not rebuilt): only what the app calls.
package com.facebook.react.bridge

/** A plain string map standing in for the native one. */
class WritableNativeMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putString(key: String, value: String?) {
        values[key] = value
    }

    fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}
