/*
 * Tells system apps from other apps through the package manager. The second check takes the system
 * test as a function argument instead of calling the package manager itself.
 */
package policy

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

object SystemAppChecker {
    /** True for an installed app flagged system or updated system; false when not installed. */
    fun isSystemApp(ctx: Context, pkg: String): Boolean = try {
        val flags = ctx.packageManager.getApplicationInfo(pkg, 0).flags
        flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * The own-package comparison short-circuits, so isSystemApp is never called for it.
     */
    fun isOwnOrSystemApp(pkg: String, own: String, isSystemApp: (String) -> Boolean): Boolean =
        pkg == own || isSystemApp(pkg)
}
