package ai.shield.child.push

import ai.shield.child.api.ApiClient
import ai.shield.child.data.DeviceStore
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import child.core.AppLogger
import child.core.PolicyHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import policy.NetworkChecker
import kotlin.coroutines.coroutineContext
import kotlin.random.Random

/**
 * Child-side poll fallback for policy changes.
 *
 * One standalone supervised coroutine ([start], idempotent). Probes the
 * policy version endpoint periodically, plus a kick when the screen turns on
 * or connectivity becomes available. A version change signals exactly one
 * policy-only refresh.
 */
object PolicyPoller {
    private const val TAG = "PolicyPoller"

    @Volatile
    private var job: Job? = null
    /**
     * Conflated, so kicks arriving before the loop reads them collapse into one pending wake-up,
     * and trySend never suspends or fails for lack of space.
     */
    private val kicks = Channel<Unit>(Channel.CONFLATED)

    /** Wake the loop for an immediate probe (screen-on / net-available). */
    fun kick() {
        kicks.trySend(Unit)
    }

    /** One probe. A 404/405 means the endpoint is absent. Never throws; the
     *  only DeviceStore touch is requesting a repair. */
    internal suspend fun pollOnce(ctx: Context): PolicyPoll.Result {
        // Any exception in the request yields Failure instead of propagating.
        return runCatching {
            val api = ApiClient.get(ctx)
            val resp = api.policyVersion()
            when {
                resp.isSuccessful -> {
                    val dto = resp.body()
                    if (dto == null) PolicyPoll.Result.Failure
                    else PolicyPoll.Result.Version(dto.version)
                }
                // Both codes mean the endpoint is absent.
                resp.code() == 404 || resp.code() == 405 -> PolicyPoll.Result.Absent
                PolicyHelper.classifyResponse(resp.code()) == PolicyHelper.ResponseAction.REPAIR -> {
                    DeviceStore.get(ctx).needsRepair = true
                    PolicyPoll.Result.Failure
                }
                else -> PolicyPoll.Result.Failure
            }
        }.getOrDefault(PolicyPoll.Result.Failure)
    }

    /** The supervised loop. Runs until cancelled; cancellation propagates
     *  through the suspending waits, so the finally always runs and
     *  unregisters the receivers. */
    suspend fun run(ctx: Context) {
        val app = ctx.applicationContext
        // Declared above the try so the finally can unregister them.
        val screen = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                kick()
            }
        }
        val net = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) {
                kick()
            }
        }
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Registration failures are ignored; without them the loop still probes on its timer, just
        // without screen-on or network kicks.
        runCatching { app.registerReceiver(screen, IntentFilter(Intent.ACTION_SCREEN_ON)) }
        runCatching { cm?.registerDefaultNetworkCallback(net) }

        var errors = 0
        var absentSeen = false
        var wasKicked = false
        try {
            while (coroutineContext.isActive) {
                try {
                    val store = DeviceStore.get(app)
                    if (store.isEnrolled && PolicyPoll.shouldPoll(
                            online = NetworkChecker.isOnlineWithoutVpn(app),
                            sinceLastPollMs = System.currentTimeMillis() - store.lastPolicyPollAt,
                            kicked = wasKicked,
                        )
                    ) {
                        val lastSeen = store.serverPolicyVersion
                        // The network call runs off the caller's dispatcher.
                        val result = withContext(Dispatchers.IO) { pollOnce(app) }
                        val step = PolicyPoll.step(lastSeen, errors, result)
                        errors = step.errors
                        absentSeen = step.absent
                        // Stamped after every probe, including failures, so sinceLastPollMs
                        // restarts from here.
                        store.lastPolicyPollAt = System.currentTimeMillis()
                        // A negative version from step is never persisted; the stored value stays
                        // as it was.
                        if (step.lastSeen >= 0) store.serverPolicyVersion = step.lastSeen
                        if (step.refresh) PolicyRefresh.onCommand(app, "POLICY_UPDATE", viaPush = false)
                    }
                } catch (ce: kotlinx.coroutines.CancellationException) {
                    // Rethrown so the catch-all below does not swallow cancellation; the loop then
                    // exits and the finally unregisters the receivers.
                    throw ce
                } catch (t: Throwable) {
                    AppLogger.warn(TAG, "poll step failed", t)
                    // Capped at 16 so the error count passed to delayMs stays bounded however long
                    // failures last.
                    errors = (errors + 1).coerceAtMost(16)
                }
                // Random jitter of up to ±20 % on the delay.
                val jitter = Random.nextDouble(-PolicyPoll.JITTER_FRAC, PolicyPoll.JITTER_FRAC)
                val delayMs = PolicyPoll.delayMs(errors, absentSeen, jitter)
                val kicked = withTimeoutOrNull(delayMs) {
                    kicks.receive()
                    true
                }
                // A kick means "check now".
                wasKicked = kicked ?: false
            }
        } finally {
            // Runs on cancellation as well as normal completion —
            // registrations live exactly as long as the loop.
            runCatching { app.unregisterReceiver(screen) }
            runCatching { cm?.unregisterNetworkCallback(net) }
        }
    }

    /** Start the loop supervised on [scope]. Synchronized so concurrent
     *  starts do not spawn two pollers. */
    @Synchronized
    fun start(ctx: Context, scope: CoroutineScope) {
        // Only a live job blocks a restart; after completion or cancellation a new loop is
        // launched.
        if (job?.isActive == true) return
        job = scope.launch {
            run(ctx)
        }
    }
}
