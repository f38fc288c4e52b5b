/*
 * Runs enforcement as a sticky foreground service. On creation it starts two coroutines: the
 * protection loop, and a heartbeat that runs at once and then every 10 minutes. It also watches
 * the accessibility setting and the usage-stats app-op, launching a protection check when either
 * changes. The static running flag mirrors onCreate and onDestroy, and ensureRunning uses it to
 * avoid a second start. onDestroy unregisters both watchers and cancels the scope, which stops
 * every coroutine the service launched.
 */
package ai.shield.child.service

import ai.shield.child.data.DeviceStore
import android.app.AppOpsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationCompat
import child.core.AppLogger
import child.core.DiagnosticLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The always-on enforcement service: runs [protectionLoop], re-checks protection when the
 * accessibility or usage-access settings change, and keeps the heartbeat going.
 */
class ShieldForegroundService : Service() {

    /**
     * Every coroutine the service starts lives in this scope and ends when onDestroy cancels it.
     * SupervisorJob keeps one failing coroutine from ending the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Kept so onDestroy can unregister the watchers. Without that, the watchers would outlive the
     * service.
     */
    private var settingsObserver: ContentObserver? = null
    private var opsListener: AppOpsManager.OnOpChangedListener? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Called first, because a service started with startForegroundService must call
        // startForeground soon after or the system stops it.
        startForeground(NOTE_ID, notification())
        running = true
        val app = applicationContext
        scope.launch { protectionLoop(app) }
        scope.launch {
            // A failed heartbeat is logged and does not end the loop. The next try comes
            // HEARTBEAT_MS later.
            while (isActive) {
                runCatching { HeartbeatWorker.runOnce(app) }
                    .onFailure { AppLogger.warn(TAG, "heartbeat failed", it) }
                delay(HEARTBEAT_MS)
            }
        }
        watchProtections()
    }

    /**
     * START_STICKY has the system recreate the service after it is killed for memory, which runs
     * onCreate again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Cleared before teardown, so ensureRunning may start a new instance.
        running = false
        settingsObserver?.let { contentResolver.unregisterContentObserver(it) }
        opsListener?.let { getSystemService(AppOpsManager::class.java)?.stopWatchingMode(it) }
        scope.cancel()
        super.onDestroy()
    }

    /** Re-check protection when accessibility services or usage access change. */
    private fun watchProtections() {
        val app = applicationContext
        settingsObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                // The observer runs on the main looper, so the check is launched into the
                // background scope instead of running there.
                scope.launch { onChangeProtectionCheck(app) }
            }
        }.also {
            // Passing false watches only this exact setting, not URIs below it.
            contentResolver.registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), false, it,
            )
        }
        // Fires when the usage-stats permission of this package changes, in either direction.
        opsListener = AppOpsManager.OnOpChangedListener { _, _ ->
            scope.launch { protectionCheckLaunch(app) }
        }.also {
            getSystemService(AppOpsManager::class.java)
                ?.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, packageName, it)
        }
    }

    private fun notification() = run {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only if it is missing, so later calls reuse it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Protection", NotificationManager.IMPORTANCE_LOW),
            )
        }
        // An app icon of 0 means none is set, so a system lock icon is used instead.
        val icon = applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_lock_lock
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(icon)
            .setContentTitle("OurShield protection is on")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "FgService"
        private const val CHANNEL = "shield_protection"
        private const val NOTE_ID = 4108
        // Well inside the 30-minute window in which getStatus reports the service as running.
        private const val HEARTBEAT_MS = 10 * 60_000L

        /**
         * Per process: a service in another process, or one that died with its process, is not
         * reflected here.
         */
        @Volatile
        var running = false
            private set

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, ShieldForegroundService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ShieldForegroundService::class.java))
        }

        /** Start the service when the device is paired and it is not running yet. */
        fun ensureRunning(ctx: Context, reason: String) {
            // Skips the start when this process already marks the service as running, or when the
            // device is not paired.
            if (running || !DeviceStore.get(ctx).isEnrolled) return
            DiagnosticLog.log(ctx, "fgs", "start reason=$reason")
            // A start failure is only logged. The caller gets no error and the service stays down.
            runCatching { start(ctx) }.onFailure { AppLogger.warn(TAG, "start failed", it) }
        }
    }
}
