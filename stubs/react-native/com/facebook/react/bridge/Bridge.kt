// Stand-in for React Native's bridge (com.facebook.react.bridge), the host of this native module; React
// Native is not served. Only the members the module calls: a context the host drives (current activity,
// activity results, new intents, emitted events), promises, and maps and arrays that keep what is put.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface NativeModule {
    fun getName(): String
}

interface ActivityEventListener {
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?)

    fun onNewIntent(intent: Intent?)
}

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)

    fun reject(code: String, throwable: Throwable?)
}

/** The host's promise: keeps what the module settled it with. */
class PromiseImpl : Promise {
    @Volatile var settled = false
        private set
    @Volatile var value: Any? = null
        private set
    @Volatile var errorCode: String? = null
        private set

    override fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    /**
     * Here and in the throwable form, only the code is kept, unlike React Native's promise, which
     * passes the message on to JS with the code.
     */
    override fun reject(code: String, message: String?) {
        errorCode = code
        settled = true
    }

    override fun reject(code: String, throwable: Throwable?) {
        errorCode = code
        settled = true
    }
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    /**
     * A listener added twice is called twice here, unlike React Native's context, which keeps its
     * listeners in a set.
     */
    private val listeners = mutableListOf<ActivityEventListener>()

    /** The activity in the foreground, as the host sets it. */
    var currentActivity: Activity? = null

    /** False once the host has torn down its JS instance. */
    var activeReactInstance = true

    /** Every event emitted to JS, in order: name to payload. */
    val emittedEvents = mutableListOf<Pair<String, Any?>>()

    fun addActivityEventListener(listener: ActivityEventListener) {
        listeners += listener
    }

    fun hasActiveReactInstance(): Boolean = activeReactInstance

    @Suppress("UNCHECKED_CAST")
    fun <T> getJSModule(type: Class<T>): T {
        // Any JS module but the event emitter throws here, and emit only records the event, unlike
        // React Native, which hands back a proxy for any JavaScriptModule and sends its calls to
        // JS.
        require(type == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) { "no JS module $type" }
        return object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                emittedEvents += eventName to data
            }
        } as T
    }

    /** The host hands an activity result to every listener. */
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        listeners.toList().forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }

    /** The host hands a new intent of its activity to every listener. */
    fun onNewIntent(intent: Intent?) {
        listeners.toList().forEach { it.onNewIntent(intent) }
    }
}

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
    protected val currentActivity: Activity?
        get() = reactContext.currentActivity
}

class WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putBoolean(key: String, value: Boolean) { values[key] = value }

    fun putInt(key: String, value: Int) { values[key] = value }

    fun putDouble(key: String, value: Double) { values[key] = value }

    fun putString(key: String, value: String?) { values[key] = value }

    fun putNull(key: String) { values[key] = null }

    fun putArray(key: String, value: WritableArray?) { values[key] = value }

    /** What was put, with nested maps and arrays as HashMaps and ArrayLists. */
    fun toHashMap(): HashMap<String, Any?> =
        HashMap(values.mapValues { (_, v) -> unwrap(v) })
}

class WritableArray {
    private val values = ArrayList<Any?>()

    fun pushString(value: String?) { values += value }

    fun pushMap(value: WritableMap?) { values += value }

    fun toArrayList(): ArrayList<Any?> = ArrayList(values.map(::unwrap))
}

private fun unwrap(v: Any?): Any? = when (v) {
    is WritableMap -> v.toHashMap()
    is WritableArray -> v.toArrayList()
    else -> v
}

object Arguments {
    fun createMap(): WritableMap = WritableMap()

    fun createArray(): WritableArray = WritableArray()
}
