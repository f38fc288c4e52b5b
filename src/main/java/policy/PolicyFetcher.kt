/*
 * Refreshes the locally cached policy snapshot of an enrolled device by calling five API endpoints
 * in a fixed order under one mutex. Each successful part is merged into the previously cached
 * snapshot, so a part that fails keeps its old values. fetchPolicyPart runs each call, appends its
 * status code or ERR to a shared buffer, and flags the store for repair when the helper classifies
 * the code that way. Afterwards the collected codes go to the diagnostic log. If any part
 * succeeded, the snapshot is saved with a timestamp and several store flags are reset.
 */
package policy

import ai.shield.child.api.ApiClient
import ai.shield.child.api.ShieldApi
import ai.shield.child.data.DeviceStore
import child.core.AppLogger
import child.core.DiagnosticLog
import child.core.PolicyHelper
import child.core.PolicyHelper.ResponseAction
import android.content.Context
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Response

object PolicyFetcher {
    /**
     * Serializes whole refreshes, so overlapping calls cannot interleave their writes to codeLog,
     * the store or the cache.
     */
    private val mutex = Mutex()

    /**
     * Shared buffer of status codes, written only by fetchPolicyPart while refreshPolicy holds the
     * mutex, and cleared at the start of each refresh.
     */
    private val codeLog = StringBuilder()

    /**
     * Returns epoch millis for an ISO-8601 instant, or null for null, blank or unparseable input,
     * so bad timestamps never throw.
     */
    private fun parseInstantMillis(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        return runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
    }

    // Runs one API call, records its status code and returns whether it succeeded along with its body.
    private suspend fun <T> fetchPolicyPart(
        store: DeviceStore,
        call: suspend () -> Response<T>,
    ): Pair<Boolean, T?> {
        return try {
            val response = call()
            codeLog.append(response.code()).append(' ')

            when (PolicyHelper.classifyResponse(response.code())) {
                ResponseAction.OK -> true to response.body()
                // needsRepair stays set only if every part of the refresh fails, because
                // refreshPolicy clears it again once any part succeeds.
                ResponseAction.REPAIR -> {
                    store.needsRepair = true
                    false to null
                }
                else -> false to null
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so the catch-all below does not swallow coroutine cancellation and report
            // it as a failed part.
            throw e
        } catch (e: Throwable) {
            // Any other exception, including a network failure, is logged as "ERR" in place of a
            // status code.
            AppLogger.error("PolicyFetcher", "policy part failed: ${e::class.java.simpleName}")
            codeLog.append("ERR ")
            false to null
        }
    }

    suspend fun refreshPolicy(context: Context): Unit = mutex.withLock {
        val store = DeviceStore.get(context)
        // A device that is not enrolled returns before any logging, fetching or cache write.
        if (!store.isEnrolled) return

        val api = ApiClient.get(context)
        codeLog.setLength(0)

        // Starting from the cached snapshot, or a default one, is what keeps the prior values of a
        // part whose fetch fails.
        var current = PolicyCache.loadPolicy(context) ?: PolicySnapshot()
        var anyOk = false
        var policyOk = false

        val (policySucceeded, policy) = fetchPolicyPart(store) { api.devicePolicy() }
        if (policySucceeded && policy != null) {
            anyOk = true
            policyOk = true

            // Bedtime counts only if it is enabled and both ends are present; otherwise both times
            // are stored as null.
            val bedtimeActive = policy.bedtimeEnabled &&
                policy.bedtimeStart != null &&
                policy.bedtimeEnd != null

            // Either pause flag pauses. A null screen-time value becomes 0, and a negative one is
            // clamped to 0.
            current = current.copy(
                paused = policy.internetPaused || policy.paused,
                pausedUntilMillis = parseInstantMillis(policy.pausedUntil),
                pausedNow = policy.pausedNow,
                bedtimeStart = if (bedtimeActive) policy.bedtimeStart else null,
                bedtimeEnd = if (bedtimeActive) policy.bedtimeEnd else null,
                bedtimeDays = policy.bedtimeDays ?: emptyList(),
                dailyMinutes = policy.dailyScreenTimeMinutes?.coerceAtLeast(0) ?: 0,
                tamperProtectionEnabled = policy.tamperProtectionEnabled,
            )
            // The local kill switch is cleared only when the main policy fetch succeeds.
            store.killSwitchLocal = false
        }

        val (appLimitsSucceeded, appLimits) = fetchPolicyPart(store) { api.deviceAppLimits() }
        if (appLimitsSucceeded && appLimits != null) {
            anyOk = true
            current = current.copy(
                appLimits = appLimits.map {
                    PolicySnapshot.AppCap(
                        pkg = it.appPackage,
                        label = it.appLabel,
                        limitMinutes = it.dailyMinutes ?: 0,
                        blocked = it.blocked,
                    )
                },
            )
        }

        val (allowListSucceeded, allowList) = fetchPolicyPart(store) { api.deviceAllowlist() }
        if (allowListSucceeded && allowList != null) {
            anyOk = true
            current = current.copy(allowlist = allowList.map { it.appPackage })
        }

        val (schoolHoursSucceeded, schoolHours) = fetchPolicyPart(store) { api.deviceSchoolHours() }
        if (schoolHoursSucceeded && schoolHours != null) {
            anyOk = true
            current = current.copy(
                schoolHours = schoolHours.map {
                    PolicySnapshot.SchoolWindow(
                        start = it.startTime,
                        end = it.endTime,
                        days = it.daysOfWeek,
                        active = it.active,
                    )
                },
            )
        }

        val (sessionSucceeded, session) = fetchPolicyPart(store) { api.deviceFocusSession() }
        // Unlike the other parts, a success with a null body still counts: it clears the focus
        // window to null.
        if (sessionSucceeded) {
            anyOk = true
            val startsAt = parseInstantMillis(session?.startsAt)
            val endsAt = parseInstantMillis(session?.endsAt)
            // Both timestamps must parse, or no window is stored. A mode of "exam" in any case
            // sets exam.
            val focusWindow = if (session != null && startsAt != null && endsAt != null) {
                PolicySnapshot.FocusWindowSnap(
                    startsAtMillis = startsAt,
                    endsAtMillis = endsAt,
                    exam = session.mode.equals("EXAM", ignoreCase = true),
                    cancelled = session.cancelledAt != null,
                )
            } else {
                null
            }
            current = current.copy(focus = focusWindow)
        }

        val outcome = if (anyOk) "ok" else "FAILED"
        // For example, codes of 200, 500, a network failure, 200 and 200 are logged as "200 500
        // ERR 200 200".
        val codes = codeLog.toString().trim()
        DiagnosticLog.log(context, "policy", "fetch $outcome codes=$codes")

        if (anyOk) {
            PolicyCache.savePolicy(
                context,
                current.copy(fetchedAtMillis = TrustedTimeGuard.currentTime(context)),
            )
            store.needsRepair = false
            store.lastPolicyOkAt = TrustedTimeGuard.currentTime(context)
            // These two flags are reset only when the main policy part succeeded, not when only
            // the other parts did.
            if (policyOk) {
                store.bhOnlineNoFetchMs = 0L
                store.pauseOverrideOff = false
            }
            TrustedTimeGuard.persistFloor(context)
            PauseState.requestVpnSync(context)
        }
    }
}
