package ai.shield.child.service

import ai.shield.child.data.DeviceStore
import ai.shield.child.ui.BlockActivity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import child.core.AppLogger
import policy.BlockPolicy
import policy.CapReporter
import policy.TrustedTimeGuard
import policy.ZoneResolver

/**
 * Single entry for showing the block screen. The BlockActivity is launched
 * from the given Context as a new task.
 *
 * When called with silent set, the block screen is still shown but the
 * heads-up NOTIFICATION is suppressed. A fixed id means re-entry updates
 * the one card in place instead of stacking.
 */
object BlockLauncher {
    private const val CHANNEL = "shield_protection_alert"
    private const val NOTE_ID = 4107
    private const val TAG = "BlockLauncher"

    // Repeated calls for the same package within DEBOUNCE_MS count as one
    // incident; a different package passes straight through.
    private const val DEBOUNCE_MS = 1500L
    @Volatile private var lastPkg: String? = null
    @Volatile private var lastAt: Long = 0

    private fun notify(ctx: Context, intent: Intent) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only if it does not exist, so an existing channel keeps its
        // current settings.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL, "Protection alerts", NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent, whose extras are
        // replaced by the latest block.
        val pi = PendingIntent.getActivity(
            ctx, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // An applicationInfo.icon of 0 means no icon is set, and a notification needs a valid
        // small icon.
        val icon = ctx.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_lock_lock
        nm.notify(
            NOTE_ID,
            NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle("OurShield protection was turned off")
                .setContentText("Tap to see how to turn it back on.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build(),
        )
    }

    fun show(
        ctx: Context,
        pkg: String,
        reason: String?,
        detail: String?,
        silent: Boolean,
    ) {
        val now = System.currentTimeMillis()
        // Repeat calls for the same package are dropped, including the report and the
        // notification. With calls every 1000 ms, the call at 0 ms shows, the one at 1000 ms is
        // dropped, and the one at 2000 ms shows again.
        if (pkg == lastPkg && now - lastAt < DEBOUNCE_MS) return // dedup per incident
        // This is only updated when a call gets through, so dropped calls do not extend the
        // window.
        lastPkg = pkg
        lastAt = now

        // Report the block when the reason maps to a code; a failure here
        // must not stop the block screen below.
        BlockPolicy.reasonCode(reason)?.let { code ->
            runCatching {
                val zone = ZoneResolver.resolve(DeviceStore.get(ctx).familyTimezone)
                CapReporter.report(
                    ctx,
                    code,
                    TrustedTimeGuard.currentTime(ctx),
                    zone,
                    mapOf("package" to pkg),
                )
            }
        }

        // An unknown or uninstalled package falls back to its package name as the label.
        val name = try {
            val pm = ctx.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        } catch (_: Throwable) {
            pkg
        }
        // NEW_TASK is required when ctx is not an Activity, for example a service.
        val intent = Intent(ctx, BlockActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
            .putExtra("shield.block.label", name)
            .putExtra("shield.block.reason", reason)
            .putExtra("shield.block.detail", detail)
        // If the launch fails, the notification below still posts the same intent, so it can be
        // opened by tapping.
        try {
            ctx.startActivity(intent)
        } catch (e: Throwable) {
            AppLogger.warn(TAG, "block screen launch failed", e)
        }

        if (!silent) {
            try {
                notify(ctx, intent)
            } catch (_: Throwable) {
                // never break the block flow
            }
        }
    }
}
