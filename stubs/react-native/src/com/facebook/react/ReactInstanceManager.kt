// Stand-in for React Native (the JS engine is not rebuilt): only what the app calls.
package com.facebook.react

import com.facebook.react.bridge.ReactContext

/** Holds the running React context; null until one is given. */
class ReactInstanceManager {
    /**
     * Settable here, unlike React Native, where the manager fills it in itself.
     */
    var currentReactContext: ReactContext? = null
}
