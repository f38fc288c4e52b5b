/*
 * Checks three core stores under Robolectric. DiagnosticLog keeps only a bounded tail of entries,
 * and AppLogger redacts bearer tokens before they reach logcat. Outbox caps each kind separately
 * and deletes rows by id.
 */
package child.core

import ai.shield.child.data.Outbox
import ai.shield.child.freshDevice
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshDevice()
    }

    @Test
    fun diagnosticLogKeepsTheLastThirtyEntriesOneEach() {
        repeat(35) { DiagnosticLog.log(app, "t", "entry $it") }
        val log = DiagnosticLog.readLog(app)
        assertEquals(30, log.size)
        // Of entries 0..34 the first five are dropped, so the oldest kept is entry 5; each line
        // ends with the tag and the message.
        assertTrue(log.first().endsWith(" t entry 5"))
        assertTrue(log.last().endsWith(" t entry 34"))
    }

    @Test
    fun loggingRedactsBearerTokens() {
        AppLogger.warn("Api", "call failed with Authorization: Bearer eyJh.eyJz.sig", RuntimeException())
        // The logcat tag is the given one with "ShieldChild/" in front.
        val line = ShadowLog.getLogsForTag("ShieldChild/Api").single().msg
        assertEquals("call failed with Authorization: Bearer [REDACTED]", line)
    }

    @Test
    fun outboxKeepsTheNewestRowsOfEachKind() {
        repeat(2001) { Outbox.add(app, "event", "t$it", "{}") }
        Outbox.add(app, "install", "t", "{}")
        assertEquals(2000, Outbox.size(app, "event"))
        // The 2001st add pushed out t0, the oldest, so t1 is now first; the install row is counted
        // separately.
        assertEquals("t1", Outbox.oldest(app, "event", 1).single().ts)
        assertEquals(1, Outbox.size(app, "install"))
        // Deleting the 1500 oldest of 2000 rows leaves 500.
        Outbox.delete(app, Outbox.oldest(app, "event", 1500).map { it.id })
        assertEquals(500, Outbox.size(app, "event"))
    }
}
