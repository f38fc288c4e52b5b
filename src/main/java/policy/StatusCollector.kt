/*
 * Gathers the cached policy, family time zone, trusted time and today's usage into one status
 * Result. A missing policy is replaced by a default PolicySnapshot so evaluation still runs, while
 * the Result reports it through hasPolicy and policyStale.
 */
package policy

import ai.shield.child.data.DeviceStore
import ai.shield.child.service.UsageStatsWorker
import android.content.Context

/**
 * Side-effect-free status derivation: reads the cached policy and today's usage
 * and evaluates device and app states without writing anything.
 */
object StatusCollector {
    data class Result(
        val device: UsageEvaluator.DeviceState,
        val apps: List<UsageEvaluator.AppState>,
        val blockedPackages: List<String>,
        val policyFetchedAtMillis: Long,
        val hasPolicy: Boolean,
        val usageKnown: Boolean,
        val policyStale: Boolean,
        val zoneId: String,
        val nowMillis: Long,
    )

    fun collect(ctx: Context): Result {
        val store = DeviceStore.get(ctx)
        val policy = PolicyCache.loadPolicy(ctx)
        val zone = ZoneResolver.resolve(store.familyTimezone)
        val trusted = TrustedTimeGuard.currentTime(ctx)
        /**
         * readSnapshot drops the failure flags, so a failed or denied read shows up here as zero
         * usage.
         */
        val usage = UsageReader.readSnapshot(ctx, zone, trusted)
        val effectivePolicy = policy ?: PolicySnapshot()
        val device = UsageEvaluator.evaluateDevice(effectivePolicy, usage, trusted, zone, store.killSwitchLocal)
        val apps = UsageEvaluator.buildAppStates(effectivePolicy, usage)
        /**
         * usageKnown checks only usage access, not whether this read succeeded. For staleness, a
         * policy fetched 25 hours before trusted time differs by 90,000,000 ms, which exceeds
         * 86,400,000, so it is stale.
         */
        return Result(
            device = device,
            apps = apps,
            blockedPackages = effectivePolicy.appLimits.filter { it.blocked }.map { it.pkg },
            policyFetchedAtMillis = effectivePolicy.fetchedAtMillis,
            hasPolicy = policy != null,
            usageKnown = UsageStatsWorker.hasUsageAccess(ctx),
            // Stale when missing or fetched more than a day ago.
            policyStale = (policy == null) ||
                (trusted - policy.fetchedAtMillis > 86_400_000L),
            zoneId = zone.id,
            nowMillis = trusted,
        )
    }
}
