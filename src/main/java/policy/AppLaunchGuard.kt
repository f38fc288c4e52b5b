package policy

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Decides whether the active foreground package/activity is allowed.
 * The check is delegated to [ExemptionChecker] with this app's package, a system-app
 * lookup, and the default launcher and input method, which are resolved from
 * PackageManager and Settings.Secure and cached for [refreshMs].
 */
object AppLaunchGuard {

    private const val refreshMs = 30_000L
    @Volatile private var lastRefreshMillis = 0L
    @Volatile private var cachedLauncher: ExemptionChecker.Role = ExemptionChecker.Role(null, null)
    @Volatile private var cachedInputMethod: ExemptionChecker.Role = ExemptionChecker.Role(null, null)

    /** Re-resolve the default launcher and input method at most once per refresh window. */
    private fun refreshDefaults(ctx: Context) {
        val now = System.currentTimeMillis()
        // The check compares elapsed time only. If the clock is set backwards, the difference goes
        // negative, so the cached roles are kept until the clock passes the stored time again.
        if (now - lastRefreshMillis < refreshMs) return
        // The stamp is set before resolving. A failed lookup is therefore not retried until the
        // window passes, and the role falls back to Role(null, null).
        lastRefreshMillis = now

        cachedLauncher = runCatching {
            val pm = ctx.packageManager
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val resolved = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
            // A HOME resolution to the "android" package gives an empty role rather than an
            // exemption.
            resolved?.activityInfo
                ?.takeIf { it.packageName != "android" }
                ?.let { ExemptionChecker.Role(it.packageName, it.name) }
        }.getOrNull() ?: ExemptionChecker.Role(null, null)

        cachedInputMethod = runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
                ?.let { id ->
                    val pkg = id.substringBefore('/')
                    // With no '/', the class is empty and becomes null below. For example,
                    // "com.example/.Ime" yields package "com.example" and class "com.example.Ime".
                    var cls = id.substringAfter('/', "")
                    // A class name starting with "." is relative to the package.
                    if (cls.startsWith(".")) cls = pkg + cls
                    ExemptionChecker.Role(pkg, cls.ifBlank { null })
                }
        }.getOrNull() ?: ExemptionChecker.Role(null, null)
    }

    fun isAllowedToLaunch(ctx: Context, pkg: String, cls: String?): Boolean {
        refreshDefaults(ctx)
        return ExemptionChecker.isExempt(
            pkg = pkg,
            cls = cls,
            own = ctx.packageName,
            isSystemApp = { SystemAppChecker.isSystemApp(ctx, it) },
            home = cachedLauncher,
            ime = cachedInputMethod,
        )
    }

    /**
     * Intent that leaves the current app for the home screen. Targets the HOME
     * activity chosen by [ExemptionChecker.findFirstEnabled] from the installed
     * launchers; otherwise the plain HOME intent is returned.
     */
    fun homeIntent(ctx: Context): Intent {
        var intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching {
            val pm = ctx.packageManager
            val probe = Intent(intent)
            val resolved = pm.queryIntentActivities(probe, 0).map { ri ->
                val ai = ri.activityInfo
                val pkg = ai.packageName
                Triple(pkg, ai.name, SystemAppChecker.isSystemApp(ctx, pkg))
            }
            val launcher = ExemptionChecker.findFirstEnabled(resolved)
            if (launcher != null) {
                val (pkg, cls) = launcher
                // If no launcher is chosen or the query throws, the plain HOME intent with
                // FLAG_ACTIVITY_NEW_TASK is returned.
                intent = Intent(intent).setClassName(pkg ?: return@runCatching, cls ?: return@runCatching)
            }
        }
        return intent
    }
}
