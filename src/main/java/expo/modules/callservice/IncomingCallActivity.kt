/*
 * Shows a full-screen ringing screen for one incoming call, able to appear over the lock screen,
 * and passes the user's accept or decline choice on. onCreate sets up the window, then bind reads
 * an IncomingCallInfo from the intent and builds the view tree. bind also schedules two
 * main-thread timers: one finishes at ringUntil, the other checks after two seconds whether the
 * call is still showing. onNewIntent rebinds the same instance to a newer call. A weak reference
 * in the companion points at the last bound instance so close can finish it, and onDestroy cancels
 * the timers, the pulse animation and that reference.
 */
package expo.modules.callservice

import android.animation.ValueAnimator
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.lang.ref.WeakReference

/**
 * Full-screen incoming-call screen that can show over the lock screen. The
 * call is read back from the launching intent's extras via
 * IncomingCallInfo.from.
 */
class IncomingCallActivity : Activity() {

  companion object {
    private const val ACCENT = 0xFF5E4DFF.toInt()
    private const val ACCENT_END = 0xFF9B7BFF.toInt()
    private const val BACKGROUND = 0xFF0A0E1A.toInt()
    private const val TEXT = 0xFFF4F6FB.toInt()
    private const val TEXT_SECONDARY = 0xB3F4F6FB.toInt()
    private const val SUCCESS = 0xFF3DD68C.toInt()
    private const val DANGER = 0xFFFF6B7A.toInt()
    private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Last instance that bound a call, held weakly so a finished Activity can still be collected;
     * read by close and cleared in onDestroy only while it still points at the instance being
     * destroyed.
     */
    private var current: WeakReference<IncomingCallActivity>? = null

    /**
     * Finishes the screen only if it is bound to this callId, so a close for an older call does
     * not dismiss a newer one; the check runs on the UI thread, where bind also sets call.
     */
    fun close(callId: String) {
      val activity = current?.get() ?: return
      activity.runOnUiThread {
        if (activity.call?.callId == callId) {
          activity.finish()
        }
      }
    }

    /** Up to two letters: the first codepoint of each of the first two
     *  words, uppercased; "?" when there are none. */
    fun initialsOf(name: String): String {
      // The filter drops the single empty part that split returns for a blank name, which leads to
      // "?". Example: "  ada   lovelace byron" gives parts [ada, lovelace, byron] and joined "AL".
      val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
      // codePointAt with toChars keeps a character made of a surrogate pair whole instead of
      // taking only its first half.
      val joined = parts.take(2).joinToString("") { String(Character.toChars(it.codePointAt(0))).uppercase() }
      return if (joined.isEmpty()) "?" else joined
    }
  }

  private var call: IncomingCallInfo? = null
  private var pulse: ValueAnimator? = null
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Ends the screen when the ring window set by ringUntil runs out.
   */
  private val ringOver = Runnable { finish() }
  /**
   * Does nothing if no call is bound; otherwise finishes once IncomingCall no longer reports this
   * callId as showing.
   */
  private val stillRinging = Runnable {
    call?.let { if (!IncomingCall.isShowing(this, it.callId)) finish() }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    configureWindow()
    // bind returns false for a missing, expired or stopped call, so the screen closes without
    // showing anything.
    if (!bind(intent)) finish()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent keeps getIntent in step with the new intent; if bind rejects it, the previous
    // call, view and timers stay in place because bind returns before touching them.
    setIntent(intent)
    bind(intent)
  }

  override fun onDestroy() {
    // Both Runnables reference this Activity, so pending posts are removed before it goes away.
    handler.removeCallbacks(ringOver)
    handler.removeCallbacks(stillRinging)
    pulse?.cancel()
    if (current?.get() === this) {
      current = null
    }
    super.onDestroy()
  }

  // ------------------------------------------------------------------------
  // Setup
  // ------------------------------------------------------------------------

  private fun bind(intent: Intent): Boolean {
    val info = IncomingCallInfo.from(intent) ?: return false
    // Milliseconds left to ring; ringUntil defaults to 0 when the extra is absent, which makes
    // this negative and rejects the intent.
    val remaining = info.ringUntil - System.currentTimeMillis()
    if (remaining <= 0 || IncomingCall.wasStopped(info.callId)) return false
    call = info
    current = WeakReference(this)
    // The old animator drives a view in the tree about to be replaced; avatar stores a new one
    // while layout runs.
    pulse?.cancel()
    setContentView(layout(info))
    // Clearing earlier posts first makes a rebind restart both timers instead of stacking them.
    // Example: ringUntil 30 seconds ahead schedules ringOver in about 30000 ms.
    handler.removeCallbacks(ringOver)
    handler.removeCallbacks(stillRinging)
    handler.postDelayed(ringOver, remaining)
    // Close after a short delay if the call is no longer showing.
    handler.postDelayed(stillRinging, 2_000)
    // Launched with the answer action: accept right away.
    if (IncomingCall.isAnswer(intent)) handler.post { accept() }
    return true
  }

  private fun configureWindow() {
    // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases get the same effect
    // through window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
    // Applied on every API level, keeping the display awake while this window is visible.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  // ------------------------------------------------------------------------
  // Actions
  // ------------------------------------------------------------------------

  private fun accept() {
    val call = call ?: return
    val keyguard = getSystemService(KeyguardManager::class.java)
    // requestDismissKeyguard exists from API 26; below that, or when the device is not locked, the
    // app is opened directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguard != null && keyguard.isKeyguardLocked) {
      // Let the system dismiss the keyguard first; the app is only opened
      // once that succeeds, otherwise this Activity stays up.
      keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
        override fun onDismissSucceeded() {
          openApp(call)
        }
      })
      return
    }
    openApp(call)
  }

  private fun openApp(call: IncomingCallInfo) {
    // finish follows answer so the ringing screen does not stay behind the opened app.
    IncomingCall.answer(this, call)
    finish()
  }

  private fun decline() {
    // Local copy so the null check holds for the broadcast; finish runs even when no call is
    // bound.
    val call = call
    if (call != null) {
      sendBroadcast(IncomingCall.declineIntent(this, call))
    }
    finish()
  }

  // ------------------------------------------------------------------------
  // UI
  // ------------------------------------------------------------------------

  private fun layout(call: IncomingCallInfo): View {
    // Gradient runs top to bottom, from accent into background, with background filling the lower
    // two thirds.
    val root = FrameLayout(this).apply {
      background = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(ACCENT, BACKGROUND, BACKGROUND)
      )
    }
    // Padding the root by the system bar insets keeps the caller block and buttons clear of the
    // status and navigation bars; the insets are returned unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      insets
    }

    val center = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      addView(
        avatar(call.callerName),
        LinearLayout.LayoutParams(dp(176), dp(176))
      )
      addView(
        text(call.callerName, 28f, TEXT, bold = true).apply { maxLines = 1 },
        LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(20) }
      )
      addView(
        text(call.subtitle(this@IncomingCallActivity), 16f, TEXT_SECONDARY).apply { maxLines = 2 },
        LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(6) }
      )
    }
    // The caller block is pinned 96 dp below the top and the buttons 64 dp above the bottom, so
    // neither position depends on the other's height.
    root.addView(center, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP).apply { topMargin = dp(96) })

    val buttons = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
    }
    val declineButton = action(
      R.drawable.hithra_call_decline, CallLabels.get(this, "decline"),
      CallLabels.get(this, "declineCall"), DANGER,
    ) { decline() }
    val acceptIcon = if (call.video) R.drawable.hithra_call_video else R.drawable.hithra_call_answer
    // Accept shows the video-call glyph for video calls and the
    // answer-call glyph otherwise.
    val acceptButton = action(
      acceptIcon, CallLabels.get(this, "accept"),
      CallLabels.get(this, "acceptCall"), SUCCESS,
    ) { accept() }
    // Zero width with weight 1 gives each button half of the row.
    buttons.addView(declineButton, LinearLayout.LayoutParams(0, WRAP, 1f))
    buttons.addView(acceptButton, LinearLayout.LayoutParams(0, WRAP, 1f))
    root.addView(buttons, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM).apply { bottomMargin = dp(64) })

    return root
  }

  /** Pulsing translucent ring behind a gradient initials disc. */
  private fun avatar(name: String): View {
    val stack = FrameLayout(this)
    val ring = View(this).apply {
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(0x3CFFFFFF)
      }
    }
    stack.addView(ring, FrameLayout.LayoutParams(dp(132), dp(132), Gravity.CENTER))
    stack.addView(
      text(initialsOf(name), 44f, TEXT, bold = true).apply {
        gravity = Gravity.CENTER
        background = GradientDrawable(
          GradientDrawable.Orientation.TL_BR, intArrayOf(ACCENT, ACCENT_END)
        ).apply { shape = GradientDrawable.OVAL }
      },
      FrameLayout.LayoutParams(dp(132), dp(132), Gravity.CENTER),
    )
    // Each 1400 ms cycle grows the ring from scale 1.0 to 1.3 while fading alpha from 1 to 0; at t
    // = 0.5 the scale is 1.15 and alpha 0.5. It repeats until bind or onDestroy cancels it.
    pulse = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 1400
      repeatCount = ValueAnimator.INFINITE
      addUpdateListener {
        val t = it.animatedValue as Float
        ring.scaleX = 1f + 0.30f * t
        ring.scaleY = 1f + 0.30f * t
        ring.alpha = 1f - t
      }
      start()
    }
    return stack
  }

  private fun action(
    icon: Int,
    label: String,
    description: String,
    color: Int,
    onPress: () -> Unit,
  ): View {
    val stack = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
    }
    val circle = ImageView(this).apply {
      setImageResource(icon)
      scaleType = ImageView.ScaleType.CENTER
      contentDescription = description
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
      }
      isClickable = true
      isFocusable = true
      setOnClickListener { onPress() }
    }
    stack.addView(circle, LinearLayout.LayoutParams(dp(76), dp(76)))
    // The label is hidden from accessibility because the circle's contentDescription already names
    // the action.
    stack.addView(
      text(label, 14f, TEXT_SECONDARY).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO },
      LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(10) }
    )
    return stack
  }

  /**
   * Shared text factory; the 24 dp side padding keeps long names and subtitles away from the
   * screen edges.
   */
  private fun text(value: String, sp: Float, color: Int, bold: Boolean = false): TextView =
    TextView(this).apply {
      text = value
      setTextColor(color)
      textSize = sp
      gravity = Gravity.CENTER_HORIZONTAL
      if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      setPadding(dp(24), 0, dp(24), 0)
    }

  /**
   * Converts dp to pixels with the current display density and truncates the result; at density
   * 2.0, dp(76) gives 152.
   */
  private fun dp(value: Int): Int =
    TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
    ).toInt()
}
