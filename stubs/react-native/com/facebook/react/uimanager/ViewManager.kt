// Stand-in for React Native's view manager types (React Native is the module's host and is not served);
// this module registers none.
package com.facebook.react.uimanager

/**
 * Has no members, unlike React Native's ViewManager.
 */
abstract class ViewManager<T, C : ReactShadowNode<*>>

abstract class ReactShadowNode<T : ReactShadowNode<T>>
