// Stand-in for React Native (the JS engine is not rebuilt): only what the app calls.
package com.facebook.react.bridge

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

/** Its device event emitter keeps what is emitted, in order, in [emittedEvents] (name to data). */
class ReactContext {
    val emittedEvents: MutableList<Pair<String, Any?>> = mutableListOf()

    private val deviceEventEmitter = object : RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            emittedEvents += eventName to data
        }
    }

    /** Only the device event emitter is served; other modules give null. */
    fun <T> getJSModule(jsInterface: Class<T>): T? =
        if (jsInterface == RCTDeviceEventEmitter::class.java) jsInterface.cast(deviceEventEmitter) else null
}
