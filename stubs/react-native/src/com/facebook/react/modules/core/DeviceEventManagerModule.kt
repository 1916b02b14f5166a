// Stand-in for React Native (the JS engine is not rebuilt): only what the app calls.
package com.facebook.react.modules.core

/**
 * Unlike React Native, this RCTDeviceEventEmitter does not extend JavaScriptModule.
 */
class DeviceEventManagerModule {
    /** Sends an event to the JS side. */
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
