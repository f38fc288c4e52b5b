// Stand-in for React Native's com.facebook.react.ReactPackage (React Native is the module's host and is
// not served): the two members a package implements.
package com.facebook.react

import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
    fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule>

    fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>>
}
