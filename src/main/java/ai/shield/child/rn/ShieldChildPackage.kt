/*
 * Supplies React Native with exactly one native module, ShieldChildModule, built around the React
 * application context it receives.
 */
package ai.shield.child.rn

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/** Registers the bridge module. No view managers. */
class ShieldChildPackage : ReactPackage {
    /**
     * Each call builds a fresh module instance rather than reusing an earlier one.
     */
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
        listOf(ShieldChildModule(ctx))

    /**
     * The empty list gives React Native no UI components to register from this package.
     */
    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> =
        emptyList()
}
