package child.core

import android.util.Log

/**
 * App-wide logging facade. Bearer token values in a message are redacted before logging.
 */
object AppLogger {
    private const val PREFIX = "ShieldChild/"

    fun error(tag: String, msg: String, t: Throwable? = null) {
        Log.e(PREFIX + tag, redact(msg), t)
    }

    fun warn(tag: String, msg: String, t: Throwable? = null) {
        Log.w(PREFIX + tag, redact(msg), t)
    }

    // Routine lifecycle breadcrumbs. Off by default; enabled via setDebugEnabled(true).
    private var debugEnabled: Boolean = false
    fun setDebugEnabled(enabled: Boolean) { debugEnabled = enabled }

    fun debug(tag: String, msg: String) {
        if (debugEnabled) Log.i(PREFIX + tag, redact(msg))
    }

    /** Redacts `Bearer <token>` values. */
    private fun redact(msg: String): String =
        msg.replace(Regex("""(?i)(bearer\s+)[A-Za-z0-9._-]+"""), "$1[REDACTED]")
}
