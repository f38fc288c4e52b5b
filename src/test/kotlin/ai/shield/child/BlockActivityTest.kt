package ai.shield.child

import ai.shield.child.data.DeviceStore
import ai.shield.child.stubs.BackendStandIn
import ai.shield.child.ui.BlockActivity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class BlockActivityTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        // Every test starts from fresh device state.
        app = freshDevice()
    }

    /**
     * setup() takes the activity through create, start and resume. A null detail is passed as a
     * null extra.
     */
    private fun open(reason: String, detail: String? = null): ActivityController<BlockActivity> =
        Robolectric.buildActivity(
            BlockActivity::class.java,
            Intent(app, BlockActivity::class.java)
                .putExtra("shield.block.label", "Game")
                .putExtra("shield.block.reason", reason)
                .putExtra("shield.block.detail", detail),
        ).setup()

    /**
     * Walks depth-first with each parent before its children; a view that is not a group
     * contributes only itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Buttons and edit fields are TextViews too, so button labels also appear in this list.
     */
    private fun texts(a: BlockActivity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * single throws unless exactly one button has the label, so a missing or duplicated button
     * fails the test.
     */
    private fun button(a: BlockActivity, label: String) =
        views(a.window.decorView).filterIsInstance<Button>().single { it.text.toString() == label }

    private fun submit(a: BlockActivity, code: String) {
        // The screen must show exactly one code field once Enter code has been clicked.
        views(a.window.decorView).filterIsInstance<EditText>().single().setText(code)
        button(a, "Unlock").performClick()
    }

    /** Idles the main looper until [cond] holds, for work that a thread posts back to it. */
    private fun settle(cond: () -> Boolean) = waitUntil { shadowOf(Looper.getMainLooper()).idle(); cond() }

    @Test
    fun showsTheReasonsTextsAndButtons() {
        val a = open("app_cap").get()
        val shown = texts(a)
        assertTrue("Time's up for Game" in shown)
        assertTrue("You have used today's time for Game." in shown)
        assertTrue(listOf("Go home", "Ask for more time", "Call").all { it in shown })
        // Call opens the dialer, and Go home starts the home screen and finishes the block screen.
        button(a, "Call").performClick()
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).nextStartedActivity.action)
        button(a, "Go home").performClick()
        assertTrue(shadowOf(a).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(a.isFinishing)
    }

    @Test
    fun settingsLockTakesTheParentsCodeVerifiedByTheBackend() {
        BackendStandIn().use { backend ->
            val store = pair(app, backend.baseUrl)
            val a = open("settings_locked", "protection_screen").get()
            assertTrue("Settings are locked" in texts(a))
            button(a, "Enter code").performClick()
            // A two-digit code is rejected at once, without the backend, so no settling is needed.
            submit(a, "12")
            assertTrue("Enter the six-digit code." in texts(a))
            submit(a, "111111")
            // The wrong six-digit code is rejected only after the backend replies.
            assertTrue(settle { "That code is not right." in texts(a) })
            submit(a, "246810")
            assertTrue(settle { a.isFinishing })
            // A protection_screen unlock lasts roughly five minutes, and the lower bound leaves
            // time for the test to run. The general settings window stays closed.
            val window = store.protectionScreenUnlockUntil - System.currentTimeMillis()
            assertTrue(window in 240_000..300_000)
            assertEquals(0L, store.settingsUnlockUntil)
        }
    }

    @Test
    fun otherSettingsOpenForTenMinutes() {
        BackendStandIn().use { backend ->
            val store = pair(app, backend.baseUrl)
            val a = open("settings_locked", "bedtime").get()
            assertTrue("Settings are locked at bedtime. Ask your grown-up for the code to unlock them." in texts(a))
            button(a, "Enter code").performClick()
            submit(a, "246810")
            assertTrue(settle { a.isFinishing })
            // Any other detail opens settings for roughly ten minutes instead.
            assertTrue(store.settingsUnlockUntil - System.currentTimeMillis() in 540_000..600_000)
        }
    }

    @Test
    fun protectionOffScreenClosesOnceProtectionIsBack() {
        pair(app, "http://127.0.0.1:9/api/v1/")
        setAccessibility(app, false)
        val off = open("protection_off", "accessibility").get()
        button(off, "Open accessibility settings").let { assertTrue(it.isShown) }
        // Waits and drains the main looper; with accessibility still off, the screen must stay
        // open.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!off.isFinishing)

        setAccessibility(app, true)
        setUsageAccess(app, true)
        // A second screen opened once both permissions are on closes by itself and records
        // accessibility as on.
        val back = open("protection_off", "accessibility").get()
        assertTrue(settle { back.isFinishing })
        assertEquals("on", DeviceStore.get(app).a11yState)
    }

    @Test
    fun usageAccessDetailOpensUsageAccessSettings() {
        val a = open("protection_off", "usage_access").get()
        button(a, "Open usage access settings").performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }
}
