package child.core

import ai.shield.child.api.UsageItem
import java.util.Base64

object PolicyHelper {

    private val tokenPattern = Regex("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*")

    private val subjectRegex = Regex("\"sub\"\\s*:\\s*\"([^\"]+)\"")

    /**
     * Returns [candidate] iff it is a non-blank, changed token whose subject (sub claim)
     * matches [currentToken]. Returns null otherwise.
     */
    fun matchSubject(currentToken: String?, candidate: String?): String? {
        if (candidate.isNullOrBlank()) return null
        if (candidate == currentToken) return null
        val candidateSub = extractSubject(candidate) ?: return null
        if (!currentToken.isNullOrBlank()) {
            val currentSub = extractSubject(currentToken)
            if (currentSub != candidateSub) return null
        }
        return candidate
    }

    enum class ResponseAction { OK, REPAIR, RETRY, DROP }

    fun classifyResponse(code: Int): ResponseAction {
        return when (code) {
            in 200..299 -> ResponseAction.OK
            401, 403 -> ResponseAction.REPAIR
            408, 429 -> ResponseAction.RETRY
            in 400..499 -> ResponseAction.DROP
            else -> ResponseAction.RETRY
        }
    }

    fun isDue(last: Long, now: Long, interval: Long): Boolean {
        if (last <= 0L) return true
        if (now < last) return true
        return (now - last) >= interval
    }

    val blockingReasons: Set<String> = setOf(
        "DEVICE_ADMIN_REVOKED",
        "ADMIN_DISABLE_REQUESTED",
        "VPN_KILLED",
        "USAGE_ACCESS_REVOKED",
        "OFFLINE_HEARTBEAT",
        "ACCESSIBILITY_DISABLED",
        "SCREEN_TIME_CAP_REACHED",
        "APP_CAP_REACHED",
        "BEDTIME_BREACH",
        "UNINSTALL_ATTEMPT",
        "ADMIN_REVOKE_ATTEMPT",
    )

    data class InventoryDiff(val installed: List<String>, val removed: List<String>)

    fun diffInventory(previous: Set<String>?, current: Set<String>): InventoryDiff {
        if (previous == null) return InventoryDiff(current.toList(), emptyList())
        return InventoryDiff(
            installed = (current - previous).toList(),
            removed = (previous - current).toList(),
        )
    }

    fun isRemoteCommand(command: String?): Boolean {
        return command == "POLICY_UPDATE" ||
            command == "KILL_SWITCH" ||
            command == "RESUME" ||
            command == "FORCE_SYNC"
    }

    /**
     * Extracts the `sub` (subject) claim from a JWT token's payload segment (index 1).
     * Returns null if the token doesn't match [tokenPattern], its payload can't be decoded,
     * or it has no subject.
     */
    fun extractSubject(token: String?): String? {
        if (token == null || !tokenPattern.matches(token)) return null
        return try {
            val payloadSegment = token.split('.')[1]
            val decoded = Base64.getUrlDecoder().decode(payloadSegment)
            val payloadJson = String(decoded, Charsets.UTF_8)
            subjectRegex.find(payloadJson)?.groupValues?.get(1)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Filters out entries with `foregroundSeconds < 1`, sorts descending by
     * `foregroundSeconds`, caps to [limit] items.
     */
    fun topApps(raw: List<UsageItem>, limit: Int = 500): List<UsageItem> {
        return raw.filter { it.foregroundSeconds >= 1 }
            .sortedByDescending { it.foregroundSeconds }
            .take(limit)
    }

    /**
     * Returns a deterministic fingerprint string: the date followed by a hash of the items.
     */
    fun computeFingerprint(date: String, items: List<UsageItem>): String {
        return "${date}|${items.joinToString(",") { "${it.packageName}:${it.foregroundSeconds}" }.hashCode()}"
    }
}
