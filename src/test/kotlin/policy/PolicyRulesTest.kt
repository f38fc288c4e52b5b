/*
 * Plain JUnit tests of pure decision functions, with no Android runtime. They cover PauseDecider's
 * order of block reasons, its kill-switch expiry and stuck release, and PolicyPoll's step state,
 * backoff delays and poll gate. They also cover PushDispatch routing, response classification,
 * CapReportLedger keys and subject checks on tokens. Each test feeds chosen inputs and asserts the
 * result, so the numbers here fix the thresholds that those functions must keep.
 */
package policy

import ai.shield.child.push.PolicyPoll
import ai.shield.child.push.PushDispatch
import ai.shield.child.push.PushDispatch.Route
import child.core.PolicyHelper
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyRulesTest {

    /**
     * The defaults describe an unblocked device with 10 s elapsed, so each call sets only the
     * inputs its case needs.
     */
    private fun decide(
        killSwitch: Boolean = false, killSwitchAt: Long = 0, paused: Boolean = false, pauseUntil: Long? = null,
        elapsed: Long = 10_000, stuck: Long = 0, overrideOff: Boolean = false, bedtime: Boolean = false,
        cap: Boolean = false, window: Boolean = false,
    ) = PauseDecider.decide(killSwitch, killSwitchAt, paused, pauseUntil, elapsed, stuck, overrideOff, bedtime, cap, window)

    @Test
    fun pauseDeciderPrecedence() {
        // Precedence runs override_off, kill_switch, policy_paused, policy_pause_window,
        // policy_bedtime, policy_daily_cap; each line turns on the expected winner plus
        // lower-ranked reasons.
        assertEquals("not_paused", decide().reason)
        assertEquals("override_off", decide(killSwitch = true, overrideOff = true).reason)
        assertEquals("kill_switch", decide(killSwitch = true, paused = true, bedtime = true).reason)
        assertEquals("policy_paused", decide(paused = true, pauseUntil = 20_000, window = true).reason)
        // With elapsed equal to pauseUntil, both 10_000, the pause has already ended.
        assertEquals("not_paused", decide(paused = true, pauseUntil = 10_000).reason) // the pause end is exclusive
        assertEquals("policy_pause_window", decide(window = true, bedtime = true).reason)
        assertEquals("policy_bedtime", decide(bedtime = true, cap = true).reason)
        assertEquals("policy_daily_cap", decide(cap = true).reason)
    }

    @Test
    fun killSwitchBoundAndStuckValve() {
        // A pause deadline after the kill switch bounds it, with a minute of grace.
        assertEquals("kill_switch", decide(killSwitch = true, killSwitchAt = 1_000, pauseUntil = 10_000, elapsed = 70_000).reason)
        // The kill switch at 1_000 comes before the 10_000 deadline, so it expires at 10_000 +
        // 60_000 = 70_000: 70_000 still blocks and 70_001 does not.
        assertEquals("kill_expired", decide(killSwitch = true, killSwitchAt = 1_000, pauseUntil = 10_000, elapsed = 70_001).reason)
        // A kill switch set after the deadline is not bounded by it.
        assertEquals("kill_switch", decide(killSwitch = true, killSwitchAt = 20_000, pauseUntil = 10_000, elapsed = 999_999).reason)
        // Unbounded blocks held over a day are lifted and reported; exactly a day still holds.
        assertEquals(true, decide(killSwitch = true, stuck = 86_400_000).blackhole)
        val stuck = decide(killSwitch = true, stuck = 86_400_001)
        assertEquals("stuck_lifted" to true, stuck.reason to stuck.reportStuck)
        // The stuck valve lifts a bedtime block too, not only the kill switch.
        assertEquals("stuck_lifted", decide(bedtime = true, stuck = 86_400_001).reason)
        // A timed pause is not stuck.
        assertEquals("policy_paused", decide(paused = true, pauseUntil = 20_000, stuck = 86_400_001).reason)
    }

    @Test
    fun pollStepsSuppressRepeatsAndBackOff() {
        // step takes the last version, the error count and the probe result; from -1, a first
        // probe refreshes even at version 0.
        assertTrue(PolicyPoll.step(-1, 0, PolicyPoll.Result.Version(0)).refresh)
        assertEquals(false, PolicyPoll.step(5, 0, PolicyPoll.Result.Version(5)).refresh)
        // Step holds refresh, version, error count and absent flag; a new version refreshes and
        // resets the errors.
        assertEquals(PolicyPoll.Step(true, 6, 0, false), PolicyPoll.step(5, 3, PolicyPoll.Result.Version(6)))
        // A failure keeps the version and adds one error, up to a ceiling of 16.
        assertEquals(PolicyPoll.Step(false, 5, 4, false), PolicyPoll.step(5, 3, PolicyPoll.Result.Failure))
        assertEquals(16, PolicyPoll.step(5, 16, PolicyPoll.Result.Failure).errors)
        // Absent resets the errors and sets the absent flag without refreshing.
        assertEquals(PolicyPoll.Step(false, 5, 0, true), PolicyPoll.step(5, 3, PolicyPoll.Result.Absent))

        // delayMs takes errors, absent and jitter: the 75 s base doubles per error (150 s at one)
        // and is capped at 300 s, which absent also uses.
        assertEquals(75_000L, PolicyPoll.delayMs(0, false, 0.0))
        assertEquals(150_000L, PolicyPoll.delayMs(1, false, 0.0))
        assertEquals(300_000L, PolicyPoll.delayMs(9, false, 0.0))
        assertEquals(300_000L, PolicyPoll.delayMs(0, true, 0.0))
        assertEquals(60_000L, PolicyPoll.delayMs(0, false, -0.9)) // jitter is clamped, delays floor at a minute

        // A kick does not bypass the minute between polls, and an offline device never polls.
        assertTrue(PolicyPoll.shouldPoll(online = true, sinceLastPollMs = 0, kicked = false))
        assertEquals(false, PolicyPoll.shouldPoll(online = true, sinceLastPollMs = 59_999, kicked = true))
        assertEquals(false, PolicyPoll.shouldPoll(online = false, sinceLastPollMs = 999_999, kicked = false))
    }

    @Test
    fun pushRoutes() {
        // LOCK_DEVICE goes to the child only when paired as a child; otherwise it goes to EXPO,
        // like null or unknown commands.
        assertEquals(Route.EXPO, PushDispatch.route("LOCK_DEVICE", pairedAsChild = false))
        assertEquals(Route.CHILD_LOCK, PushDispatch.route("LOCK_DEVICE", pairedAsChild = true))
        for (c in listOf("POLICY_UPDATE", "KILL_SWITCH", "RESUME", "FORCE_SYNC")) assertEquals(Route.CHILD_REFRESH, PushDispatch.route(c, true))
        assertEquals(Route.EXPO, PushDispatch.route(null, true))
        assertEquals(Route.EXPO, PushDispatch.route("REFRESH", true))
    }

    @Test
    fun responseClassesAndCodes() {
        assertEquals(ResponseClassifier.ResponseStatus.OK, ResponseClassifier.classify(204))
        assertEquals(ResponseClassifier.ResponseStatus.INCORRECT, ResponseClassifier.classify(403))
        assertEquals(ResponseClassifier.ResponseStatus.RATE_LIMITED, ResponseClassifier.classify(429))
        assertEquals(ResponseClassifier.ResponseStatus.OFFLINE, ResponseClassifier.classify(500))
        assertEquals(ResponseClassifier.ResponseStatus.OFFLINE, ResponseClassifier.classify(null))
        // A valid code is exactly six digits, and a leading zero counts.
        assertTrue(ResponseClassifier.isValidCode("012345"))
        assertEquals(false, ResponseClassifier.isValidCode("12345a"))
        assertEquals(false, ResponseClassifier.isValidCode("1234567"))

        // 401 asks for repair, 429 and 503 for a retry, and 422 drops the item.
        assertEquals(PolicyHelper.ResponseAction.REPAIR, PolicyHelper.classifyResponse(401))
        assertEquals(PolicyHelper.ResponseAction.RETRY, PolicyHelper.classifyResponse(429))
        assertEquals(PolicyHelper.ResponseAction.DROP, PolicyHelper.classifyResponse(422))
        assertEquals(PolicyHelper.ResponseAction.RETRY, PolicyHelper.classifyResponse(503))
    }

    @Test
    fun capLedgerRecordsEachTypeOncePerLocalDay() {
        val zone = ZoneId.of("Pacific/Auckland")
        // The key is the type and the local date in the given zone, joined by "|".
        val key = CapReportLedger.capKey("APP_CAP_REACHED", 1_700_000_000_000L, zone)
        assertEquals("APP_CAP_REACHED|2023-11-15", key)
        // recordKey returns the ledger with the key added, or null when the key is already there.
        val once = CapReportLedger.recordKey("", key)!!
        assertNull(CapReportLedger.recordKey(once, key))
        // Adding five keys one by one keeps the newest four, separated by newlines.
        val five = (1..5).fold("") { acc, d -> CapReportLedger.recordKey(acc, "T|$d")!! }
        assertEquals("T|2\nT|3\nT|4\nT|5", five) // only the last four are kept
    }

    @Test
    fun tokenSubjectsAndRenewals() {
        val enc = java.util.Base64.getUrlEncoder().withoutPadding()
        // Test token whose middle part is JSON with sub and n; only that part varies between the
        // cases.
        fun token(sub: String, n: Int) = "h." + enc.encodeToString("""{"sub":"$sub","n":$n}""".toByteArray()) + ".s"
        assertEquals("device-1", PolicyHelper.extractSubject(token("device-1", 1)))
        assertNull(PolicyHelper.extractSubject("not-a-token"))
        assertNull(PolicyHelper.extractSubject("a.b"))
        // matchSubject returns the new token only when its subject matches and it differs from the
        // current one.
        assertEquals(token("d", 2), PolicyHelper.matchSubject(token("d", 1), token("d", 2)))
        assertNull(PolicyHelper.matchSubject(token("d", 1), token("e", 2))) // another device's token
        assertNull(PolicyHelper.matchSubject(token("d", 1), token("d", 1)))
    }
}
