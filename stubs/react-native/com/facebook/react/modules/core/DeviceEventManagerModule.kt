// Stand-in for React Native's DeviceEventManagerModule (React Native is the module's host and is not
// served): the emitter that carries native events to JS.
package com.facebook.react.modules.core

/**
 * Unlike React Native's, RCTDeviceEventEmitter here extends no JavaScriptModule.
 */
class DeviceEventManagerModule {
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
