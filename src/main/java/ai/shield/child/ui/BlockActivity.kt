/*
 * Shows a full-screen block overlay, built entirely in code, that explains why something is
 * blocked and offers actions that depend on the reason. The reason, label and detail extras of the
 * current intent drive bindBlockScreen, which runs on creation and again on every new intent and
 * replaces the whole view tree each time. For a settings lock, a six-digit parent code is typed
 * into a hidden EditText mirrored by six boxes. It is checked against the backend on a worker
 * thread, and only an OK verdict writes an unlock deadline to DeviceStore and closes the screen.
 * For protection-off blocks, onResume re-runs the protection check off the main thread and closes
 * the overlay once ProtectionDiffer reports nothing missing.
 */
package ai.shield.child.ui

import ai.shield.child.R
import ai.shield.child.api.ApiClient
import ai.shield.child.api.OverrideCodeRequest
import ai.shield.child.data.DeviceStore
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import policy.AppLaunchGuard
import policy.BlockPolicy.BlockReason
import policy.PolicyCache
import policy.ProtectionChecker
import policy.ProtectionDiffer
import policy.ResponseClassifier
import policy.TrustedTimeGuard
import java.util.Date

/**
 * Holds no fields: all state lives in the intent extras, DeviceStore and the views built by
 * bindBlockScreen.
 */
class BlockActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older devices get
        // neither call here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        bindBlockScreen()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent matters because onResume, checkCode and bindBlockScreen all read
        // the intent property; without this they would keep seeing the extras of the first launch.
        setIntent(intent)
        bindBlockScreen()
    }

    override fun onResume() {
        super.onResume()
        // If the block was due to protection off, re-check protection state.
        // The overlay is dismissed only when actual state reports fully protected.
        val reason = BlockReason.fromCode(intent.getStringExtra(EXTRA_BLOCK_REASON))
        if (reason == BlockReason.PROTECTION_OFF) {
            // A fresh plain thread is started on every resume, so repeated resumes run the check
            // more than once in parallel.
            Thread { checkProtection() }.start()
        }
    }

    /**
     * The check runs first so that ProtectionDiffer reads the stored accessibility and
     * usage-access states after it. A null name means nothing is missing, and only then is finish
     * posted to the UI thread.
     */
    private fun checkProtection() {
        ProtectionChecker.checkProtection(applicationContext)
        val deviceStore = DeviceStore.get(applicationContext)
        val missing = ProtectionDiffer.protectionName(deviceStore.a11yState, deviceStore.usageAccessState)
        if (missing == null) {
            runOnUiThread { finish() }
        }
    }

    /**
     * Back never returns to the blocked content; it sends the user home and closes the overlay.
     */
    override fun onBackPressed() {
        goHome()
    }

    /**
     * Builds the entire screen and ends with setContentView, so a second call (from onNewIntent)
     * discards the old views, listeners and code-entry state.
     */
    private fun bindBlockScreen() {
        // A missing or blank label falls back to default_label, so title and subtitle always have
        // something to format in.
        val label = intent.getStringExtra(EXTRA_BLOCK_LABEL)
            ?.takeIf { it.isNotBlank() } ?: getString(R.string.default_label)
        val reason = BlockReason.fromCode(intent.getStringExtra(EXTRA_BLOCK_REASON))

        // The headline and subtitle picked from the reason.
        val (titleRes, subtitleRes) = when (reason) {
            BlockReason.APP_BLOCKED ->
                R.string.title_app_blocked to R.string.subtitle_app_blocked
            BlockReason.BEDTIME ->
                R.string.title_bedtime to R.string.subtitle_bedtime
            BlockReason.DAILY_LIMIT ->
                R.string.title_daily_limit to R.string.subtitle_daily_limit
            BlockReason.APP_LIMIT ->
                R.string.title_app_limit to R.string.subtitle_app_limit
            BlockReason.SCHOOL_HOURS ->
                R.string.title_school_hours to R.string.subtitle_school_hours
            BlockReason.FOCUS ->
                R.string.title_focus to R.string.subtitle_focus
            BlockReason.USAGE_ACCESS ->
                R.string.title_usage_access to R.string.subtitle_usage_access
            BlockReason.PROTECTION_OFF ->
                R.string.title_protection_off to R.string.subtitle_protection_off
            BlockReason.SETTINGS_LOCKED ->
                if (intent.getStringExtra(EXTRA_BLOCK_DETAIL) == DETAIL_PROTECTION_SCREEN) {
                    R.string.title_settings_locked to R.string.subtitle_settings_locked_protection
                } else {
                    R.string.title_settings_locked to R.string.subtitle_settings_locked
                }
            BlockReason.GENERIC ->
                R.string.title_generic to R.string.subtitle_generic
        }
        // Only school_hours and bedtime have their own text; every other detail, including
        // protection_screen and usage_access, gets detail_default. This text reaches the screen
        // only as the SETTINGS_LOCKED subtitle argument.
        val detailRes = when (intent.getStringExtra(EXTRA_BLOCK_DETAIL)) {
            DETAIL_SCHOOL_HOURS -> R.string.detail_school_hours
            DETAIL_BEDTIME -> R.string.detail_bedtime
            else -> R.string.detail_default
        }
        val detailText = getString(detailRes)
        // Any failure or missing policy yields null. Otherwise the bedtime end is trimmed and cut
        // to five characters, for example " 07:30:00" becomes "07:30". It is used as the
        // subtitle's target for every reason, not only bedtime.
        val endTime = runCatching { PolicyCache.loadPolicy(this)?.bedtimeEnd }.getOrNull()
            ?.let { it.trim().take(5) }
        // An empty or missing end time falls back to default_target.
        val target = endTime?.takeIf { it.isNotEmpty() } ?: getString(R.string.default_target)
        val look = BlockStyles.lookFor(reason)

        // Multiplier for toPx; at a density of 2.75, 24 dp becomes 66 px.
        val dp = resources.displayMetrics.density

        // Draw edge-to-edge so the gradient fills the system-bar and cutout area.
        @Suppress("DEPRECATION")
        run {
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+ uses setDecorFitsSystemWindows; older versions reach the same layout
                // through the deprecated system UI flags below.
                window.setDecorFitsSystemWindows(false)
            } else {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // SHORT_EDGES lets the window, and so the gradient, extend into a display cutout
                // on API 28+.
                window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
            }
        }

        // Root holds only the gradient and the scroll view; look supplies the top and bottom
        // colors per reason.
        val rootLayout = FrameLayout(this)
        rootLayout.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(look.top, look.bottom)
        )

        // Everything stacks centered/vertical.
        val scroll = ScrollView(this).apply {
            // fillViewport stretches the column to at least the screen height, so Gravity.CENTER
            // can center short content while longer content still scrolls.
            isFillViewport = true
            overScrollMode = ScrollView.OVER_SCROLL_NEVER
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Base padding until the first insets arrive.
            setPadding(24.toPx(dp), 24.toPx(dp), 24.toPx(dp), 24.toPx(dp))
        }
        scroll.addView(column, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        rootLayout.addView(scroll, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Keep the content clear of the system bars, cutout and keyboard via insets.
        rootLayout.setOnApplyWindowInsetsListener { _, insets ->
            val cut: IntArray
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val sb = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                val ime = insets.getInsets(WindowInsets.Type.ime())
                // The bottom padding uses the larger of the bar inset and the keyboard inset, so
                // the code boxes stay above the keyboard; for example, a nav bar of 48 px and a
                // keyboard of 800 px give 800 px plus 24 dp.
                cut = intArrayOf(sb.left, sb.top, sb.right, maxOf(sb.bottom, ime.bottom))
            } else {
                // Before API 30 only the system window insets are read; there is no separate
                // keyboard inset on this path.
                @Suppress("DEPRECATION")
                cut = intArrayOf(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            }
            // Replaces the base padding with 24 dp plus each side's inset, recomputed on every
            // insets pass.
            column.setPadding(24.toPx(dp) + cut[0], 24.toPx(dp) + cut[1],
                24.toPx(dp) + cut[2], 24.toPx(dp) + cut[3])
            // Insets are returned unconsumed so children could still see them.
            insets
        }

        // Decorative icon circle with an outline; hidden from screen readers.
        val iconRes = when (look.icon) {
            BlockStyles.Icon.MOON -> R.drawable.ic_moon
            BlockStyles.Icon.BOOK -> R.drawable.ic_book
            BlockStyles.Icon.TARGET -> R.drawable.ic_target
            BlockStyles.Icon.HOURGLASS -> R.drawable.ic_hourglass
            BlockStyles.Icon.SHIELD_OFF -> R.drawable.ic_shield_off
            BlockStyles.Icon.LOCK -> R.drawable.ic_lock
        }
        val icon = FrameLayout(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x2EFFFFFF)   // semi-transparent glass fill
                setStroke(1.toPx(dp), 0x4DFFFFFF)  // outline so it's visible on any bg
            }
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        icon.addView(ImageView(this).apply {
            setImageResource(iconRes)
            setColorFilter(Color.WHITE)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, FrameLayout.LayoutParams(48.toPx(dp), 48.toPx(dp), Gravity.CENTER))
        // The 96 dp circle holds a 48 dp glyph centered inside it, leaving a 24 dp ring around it.
        column.addView(icon, LinearLayout.LayoutParams(96.toPx(dp), 96.toPx(dp)).apply {
            bottomMargin = 24.toPx(dp)
        })

        val title = TextView(this).apply {
            // The label is formatted into the title string; if that string has no placeholder, the
            // extra argument is simply ignored.
            text = getString(titleRes, label)
            textSize = 28f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            // Tabular digits so times/counts align as they change.
            typeface = Typeface.DEFAULT_BOLD
            fontFeatureSettings = "tnum"
            // Mark this screen's title as a heading for screen readers (API 28+).
            // Combined with focusing it below so TalkBack speaks it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                isAccessibilityHeading = true
            }
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        column.addView(title, topMarginParams())

        // Subtitle: the lock detail (settings lock) or the app label, then the end time.
        val subtitleRaw = getString(
            subtitleRes,
            if (reason == BlockReason.SETTINGS_LOCKED) detailText else label,
            target
        )
        // Alpha 242 of 255 gives slightly dimmed white; a 1.5 line-spacing multiplier keeps
        // wrapped lines airy.
        column.addView(createTextView(this, subtitleRaw, 16f, false, 242).apply {
            setLineSpacing(0f, 1.5f)
        }, topMarginParams(12.toPx(dp)))

        // The order of the addRow and addView calls below is the on-screen order of the actions.
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        column.addView(buttons, topMarginParams(32.toPx(dp)))

        // The parent code is verified against the backend; nothing is compared locally.
        // Offline => the code cannot be used.
        fun checkCode(code: String, out: TextView) {
            // The format check runs first, so badly formed input gives an immediate message
            // without any network call.
            if (!ResponseClassifier.isValidCode(code)) {
                out.text = getString(R.string.msg_invalid_code)
                return
            }
            // Clears an earlier message before the new request.
            out.text = ""
            // The override window is armed only on a verified verdict.
            Thread {
                // runBlocking blocks only this worker thread until the suspending request returns,
                // and only the HTTP status code is passed to classify. Any exception, network or
                // otherwise, becomes OFFLINE.
                val result = try {
                    ResponseClassifier.classify(
                        runBlocking {
                            ApiClient.get(applicationContext)
                                .verifyOverrideCode(OverrideCodeRequest(code)).code()
                        }
                    )
                } catch (e: Throwable) {
                    ResponseClassifier.ResponseStatus.OFFLINE
                }
                // Results are applied on the UI thread because they touch views and call finish.
                runOnUiThread {
                    when (result) {
                        ResponseClassifier.ResponseStatus.OK -> {
                            val deviceStore = DeviceStore.get(applicationContext)
                            // Deadlines come from TrustedTimeGuard rather than the device clock.
                            val now = TrustedTimeGuard.currentTime(applicationContext)
                            // The intent is read when the result arrives, so the detail of the
                            // latest intent decides which window opens. The protection screen gets
                            // 300000 ms (5 minutes); other settings get 600000 ms (10 minutes).
                            if (intent.getStringExtra(EXTRA_BLOCK_DETAIL) == DETAIL_PROTECTION_SCREEN) {
                                deviceStore.protectionScreenUnlockUntil = now + 300_000L
                            } else {
                                deviceStore.settingsUnlockUntil = now + 600_000L
                            }
                            finish()
                        }
                        ResponseClassifier.ResponseStatus.INVALID -> out.text = getString(R.string.msg_invalid_code)
                        ResponseClassifier.ResponseStatus.INCORRECT -> out.text = getString(R.string.msg_incorrect_code)
                        ResponseClassifier.ResponseStatus.RATE_LIMITED -> out.text = getString(R.string.msg_rate_limited)
                        // Cannot verify the code against the backend => the code
                        // cannot be used.
                        ResponseClassifier.ResponseStatus.OFFLINE -> {
                            out.text = getString(R.string.msg_offline)
                        }
                    }
                }
            }.start()
        }

        // Settings lock: the code entry and submit stay hidden until "Enter code" is tapped, and
        // feedback sits in its own row below them.
        if (reason == BlockReason.SETTINGS_LOCKED) {
            // Separate result row so submit-error messages don't overlap the 6-cell display.
            val feedback = createTextView(this, "", 14f, true, 255).apply {
                setTextColor(0xFFFFE0DC.toInt())
                setLineSpacing(0f, 1.3f)
            }

            // A borderless EditText whose text is invisible (transparent fg) and
            // merely receives raw keyboard input. Overlaid on 6 TextViews that
            // render the individual digit characters.
            val codeInput = EditText(this).apply {
                // The number input type requests a numeric keyboard, and LengthFilter caps the
                // text at six characters, one per box.
                inputType = InputType.TYPE_CLASS_NUMBER
                filters = arrayOf(InputFilter.LengthFilter(6))
                // Autofill is turned off so no service offers to fill the code.
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
                // Invisible text + transparent background + no cursor.
                setTextColor(Color.TRANSPARENT)
                background = null
                isCursorVisible = false
                // Give TalkBack a clear label even though the text is "hidden".
                contentDescription = getString(R.string.code_box_description)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }
            // Six display cells, indexes 0 to 5, matching the length filter.
            val boxViews = (0..5).map {
                TextView(this).apply {
                    textSize = 24f
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    typeface = Typeface.DEFAULT_BOLD
                    fontFeatureSettings = "tnum"
                    // Block-level minimum touch target.
                    minHeight = 56.toPx(dp)
                    minWidth = 44.toPx(dp)
                    // Individual box views are noise for TalkBack; the input EditText is the
                    // real accessible element.
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
            }

            // Each box shows the character at its index, or nothing. The box at index equal to the
            // text length, the next one to fill, gets a 2 dp white outline while the input has
            // focus. For "123", boxes 0 to 2 show digits and box 3 is highlighted; at six digits
            // no index matches, so no box is highlighted. Backgrounds are rebuilt on every call.
            fun updateCodeBoxes() {
                val text = codeInput.text.toString()
                boxViews.forEachIndexed { i, box ->
                    box.text = text.getOrNull(i)?.toString() ?: ""
                    box.background = GradientDrawable().apply {
                        cornerRadius = 12.toPx(dp).toFloat()
                        setColor(0x2EFFFFFF)
                        val active = i == text.length && codeInput.hasFocus()
                        val w = if (active) 2.toPx(dp) else 1.toPx(dp)
                        val c = if (active) Color.WHITE else 0x66FFFFFF
                        setStroke(w, c)
                    }
                }
            }

            // Only afterTextChanged is used, so the boxes redraw once per edit, with the final
            // text.
            codeInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { updateCodeBoxes() }
            })
            // Focus changes redraw too, because the highlight depends on focus.
            codeInput.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                updateCodeBoxes()
            }

            // Starts GONE and is revealed by the "Enter code" button.
            val codePanel = FrameLayout(this).apply {
                visibility = View.GONE
            }

            val codeRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
            }
            // Zero width with weight 1 splits the row evenly among the six boxes, with 4 dp on
            // each side.
            boxViews.forEachIndexed { i, box ->
                codeRow.addView(box, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = 4.toPx(dp)
                    marginEnd = 4.toPx(dp)
                })
            }
            codePanel.addView(codeRow, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))

            // Overlay the invisible input over the boxes so IME keystrokes fill cells
            // in order and TalkBack announces it correctly.
            codePanel.addView(codeInput, FrameLayout.LayoutParams(48.toPx(dp), 56.toPx(dp), Gravity.CENTER))
            // Tapping any box focuses the hidden input and brings up the keyboard.
            codeInput.alpha = 0f
            // Focus alone may not raise the keyboard, so showSoftInput is requested explicitly.
            codeRow.setOnClickListener {
                codeInput.requestFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(codeInput, 0)
            }
            // Paints the initial empty, unfocused outlines before any input arrives.
            updateCodeBoxes()

            // Reads the current text at tap time and reports results into feedback.
            val submitBtn = createButton(this, dp, R.string.button_submit_code, true) {
                checkCode(codeInput.text.toString(), feedback)
            }.apply { visibility = View.GONE }

            // For a settings lock the order is: Go home, Enter code, the code panel, Submit, then
            // feedback.
            addRow(buttons, dp, createButton(this, dp, R.string.button_go_home, true) { goHome() })
            addRow(buttons, dp, createButton(this, dp, R.string.button_enter_code, false) {
                codePanel.visibility = View.VISIBLE
                submitBtn.visibility = View.VISIBLE
                codeInput.requestFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(codeInput, 0)
                // Scroll the newly-shown code entry into view.
                scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
            })
            buttons.addView(codePanel, topMarginParams(16.toPx(dp)))
            addRow(buttons, dp, submitBtn)
            buttons.addView(feedback, topMarginParams(12.toPx(dp)))
        } else if (reason == BlockReason.PROTECTION_OFF) {
            // A usage_access detail points the primary button at usage-access settings; any other
            // detail points it at accessibility settings.
            val isUsageAccess = intent.getStringExtra(EXTRA_BLOCK_DETAIL) == DETAIL_USAGE_ACCESS
            addRow(buttons, dp, createButton(this,
                dp,
                if (isUsageAccess) R.string.button_usage_access_settings else R.string.button_accessibility_settings,
            true) {
                openIntentAction(
                    if (isUsageAccess) Settings.ACTION_USAGE_ACCESS_SETTINGS
                    else Settings.ACTION_ACCESSIBILITY_SETTINGS
                )
            })
            addRow(buttons, dp, createButton(this, dp, R.string.button_go_home, false) { goHome() })
        } else if (reason == BlockReason.USAGE_ACCESS) {
            // Usage-access block: opening settings also closes the overlay.
            addRow(buttons, dp, createButton(this, dp, R.string.button_usage_access_settings, true) {
                openUsageAccessSettings()
            })
            addRow(buttons, dp, createButton(this, dp, R.string.button_go_home, false) { goHome() })
        } else {
            // Every remaining reason offers going home first and a request as the secondary
            // action.
            addRow(buttons, dp, createButton(this, dp, R.string.button_go_home, true) { goHome() })
            addRow(buttons, dp, createButton(this, dp, R.string.button_request, false) { openRequestScreen() })
        }
        // The call button is added for every reason. openDialer does not finish, so the overlay is
        // still there when the user comes back.
        addRow(buttons, dp, createButton(this, dp, R.string.button_call, false) { openDialer() })

        // "Last synced: <date>" when the cached policy is older than 24h.
        runCatching {
            // A missing policy or timestamp gives 0, which shows nothing. 86400000 ms is 24 hours,
            // so a policy fetched 30 hours ago (108000000 ms) shows the line. Any exception here
            // is swallowed.
            val fetchedAt = PolicyCache.loadPolicy(this)?.fetchedAtMillis ?: 0L
            if (fetchedAt > 0L && System.currentTimeMillis() - fetchedAt > 86_400_000L) {
                val date = DateFormat.getMediumDateFormat(this).format(Date(fetchedAt))
                column.addView(createTextView(this, getString(R.string.last_synced_date, date), 12f, false, 204),
                    topMarginParams(24.toPx(dp)))
            }
        }

        // Content is set only after the whole tree is built.
        setContentView(rootLayout)

        // Honor the system "remove animations" a11y setting (animator duration scale 0 = off).
        val reduceMotion = runCatching {
            // If the setting cannot be read, the default is false and the animation plays.
            Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        }.getOrDefault(false)
        if (!reduceMotion) {
            // The column starts invisible at 96 percent scale and grows to full size over 250 ms.
            column.alpha = 0f; column.scaleX = 0.96f; column.scaleY = 0.96f
            column.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(250L).start()
        }

        // Move accessibility focus to the title only when accessibility services are active.
        val am = getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        if (am != null && am.isEnabled) {
            // The 350 ms delay runs after setContentView and past the 250 ms entrance animation.
            title.postDelayed({ announceHeading(title) }, 350L)
        }
    }

    private fun openRequestScreen() {
        runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("shield://request"))
                    .setPackage(packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        finish()
    }

    /**
     * The home intent comes from AppLaunchGuard; a failed start is ignored and the overlay still
     * closes.
     */
    private fun goHome() {
        runCatching { startActivity(AppLaunchGuard.homeIntent(this)) }
        finish()
    }

    /**
     * ACTION_DIAL without data opens an empty dialer.
     */
    private fun openDialer() {
        runCatching {
            startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun openUsageAccessSettings() {
        runCatching {
            startActivity(
                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        finish()
    }

    /**
     * Opens the given settings action, ignoring a failed start, and always closes the overlay.
     */
    private fun openIntentAction(action: String) {
        runCatching {
            startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }

    /**
     * Senders must use these exact string values, since the constants are private to this class.
     */
    companion object {
        private const val EXTRA_BLOCK_REASON = "shield.block.reason"
        private const val EXTRA_BLOCK_LABEL = "shield.block.label"
        private const val EXTRA_BLOCK_DETAIL = "shield.block.detail"
        private const val DETAIL_PROTECTION_SCREEN = "protection_screen"
        private const val DETAIL_SCHOOL_HOURS = "school_hours"
        private const val DETAIL_BEDTIME = "bedtime"
        private const val DETAIL_USAGE_ACCESS = "usage_access"

        /**
         * Truncates toward zero: 1 dp at density 1.5 is 1 px, and at 0.75 it is 0 px.
         */
        private fun Int.toPx(density: Float): Int = (this * density).toInt()

        /**
         * Defaults give a full-width, wrap-height row with no top margin.
         */
        private fun topMarginParams(
            topMargin: Int = 0,
            width: Int = ViewGroup.LayoutParams.MATCH_PARENT
        ): LinearLayout.LayoutParams {
            val params = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.topMargin = topMargin
            return params
        }

        /**
         * Alpha scales white only; 204 gives 80 percent opacity, 255 full white.
         */
        private fun createTextView(
            activity: BlockActivity,
            value: String,
            size: Float,
            bold: Boolean,
            alpha: Int = 255
        ): TextView {
            val view = TextView(activity)
            view.text = value
            view.textSize = size
            view.gravity = Gravity.CENTER
            view.setTextColor(Color.argb(alpha, 255, 255, 255))
            view.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            view.fontFeatureSettings = "tnum"
            return view
        }

        /**
         * Every action row sits 12 dp below the previous one.
         */
        private fun addRow(layout: LinearLayout, density: Float, view: View) {
            layout.addView(view, topMarginParams(12.toPx(density)))
        }

        // Primary buttons are solid white; secondary ones are glass with an outline.
        private fun createButton(
            activity: BlockActivity,
            density: Float,
            textRes: Int,
            primary: Boolean,
            onClick: () -> Unit
        ): Button {
            // The default shadow and press lift are removed by clearing stateListAnimator and
            // elevation. Both minHeight and minimumHeight are set to 56 dp, and both minimum
            // widths are zeroed, so width follows the text plus padding.
            val button = Button(activity)
            button.text = activity.getString(textRes)
            button.isAllCaps = false
            button.textSize = 16f
            button.typeface = Typeface.DEFAULT_BOLD
            button.stateListAnimator = null
            button.elevation = 0f
            button.minHeight = 56.toPx(density)
            button.minimumHeight = 56.toPx(density)
            button.minWidth = 0
            button.minimumWidth = 0
            button.setPadding(24.toPx(density), 12.toPx(density), 24.toPx(density), 12.toPx(density))
            button.setTextColor(if (primary) 0xFF1A237E.toInt() else Color.WHITE)
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE
            shape.cornerRadius = 28.toPx(density).toFloat()
            shape.setColor(if (primary) Color.WHITE else 0x2EFFFFFF)
            if (!primary) {
                shape.setStroke(1.toPx(density), 0x40FFFFFF)
            }
            // With a null mask, the ripple is clipped to the rounded content shape; primary
            // buttons ripple in a faint dark tint, secondary ones in translucent white.
            button.background = RippleDrawable(
                ColorStateList.valueOf(if (primary) 0x331A237E else 0x4DFFFFFF),
                shape,
                null
            )
            button.setOnClickListener { onClick() }
            return button
        }

        /**
         * Requests accessibility focus on the heading so a screen reader moves to it and reads it.
         */
        private fun announceHeading(heading: TextView) {
            heading.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        }
    }
}
