/*
 * Shows a full-screen incoming-call screen, built in code, that can appear over the lock screen
 * and turn the display on. Both onCreate and onNewIntent run render, which checks the intent
 * extras, registers this instance in the companion's weak reference, draws the layout and
 * schedules a timed dismissal on the main-thread handler. Answer goes through CallActions.answer
 * behind a guard against repeated taps, while Decline cancels the notification and broadcasts to
 * DeclineReceiver. Volume keys and Back only silence the ringtone, and close lets other code
 * finish the screen for one call id.
 */
package expo.modules.sdscalls

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import java.lang.ref.WeakReference
import kotlin.text.Regex

class IncomingCallActivity : Activity() {
  /**
   * Stays empty until a valid call has been rendered, so render can tell whether a bad intent
   * should close the screen or leave the current call alone.
   */
  private var callId = ""
  private var expiresAt = 0L
  /**
   * Set when an answer is under way and reset by each new render, so a double tap or a repeated
   * answer extra calls CallActions.answer only once.
   */
  private var answering = false
  private var answerButton: ImageButton? = null
  /**
   * Holds only the expiry timer; it is cleared on each new render and in onDestroy so a timer for
   * an older call cannot close a newer one.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Converts dp to pixels and truncates, e.g. 24 dp at density 2.75 gives 66 px.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
  override fun onCreate(state: Bundle?) {
    super.onCreate(state); render()
  }
  override fun onNewIntent(value: Intent) {
    // The stored intent is replaced so that render reads the new call's extras and not the ones
    // this activity was first started with.
    super.onNewIntent(value); intent = value; render()
  }
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Reports the call as presented once the window actually has focus, and again on every later
    // focus gain, using whichever callId is current then.
    if (hasFocus) window.decorView.post { CallRingingService.presented(callId) }
  }
  private fun render() {
    val id = intent.getStringExtra("callId") ?: ""
    val expiry = intent.getLongExtra("expiresAt", 0L)
    // The call id must be exactly 36 hex or hyphen characters, which is UUID-shaped. A missing id
    // or an offer that has already expired closes the screen without drawing anything, unless a
    // call is already shown, which then stays as it is.
    if (!id.matches(Regex("[a-fA-F0-9-]{36}")) || expiry <= System.currentTimeMillis()) { if (callId.isEmpty()) finish(); return }
    // Drops the previous call's dismissal timer before the new call id is taken.
    handler.removeCallbacksAndMessages(null)
    callId = id
    activeRef = WeakReference(this)
    answering = false
    expiresAt = expiry
    // From API 27 the activity methods are used; older versions rely on the equivalent window
    // flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true); setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    @Suppress("DEPRECATION")
    run {
      window.statusBarColor = Color.rgb(4, 22, 56)
      window.navigationBarColor = Color.rgb(11, 63, 148)
    }
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(24), dp(24), dp(24), dp(24))
      background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.rgb(4, 22, 56), Color.rgb(11, 63, 148)))
      addView(text("SANJANA DIGITAL SERVICE", 14f, true)); addView(Space(this@IncomingCallActivity), LinearLayout.LayoutParams(1, 0, 1f))
      // Screens under 650 dp tall get a 96 dp logo and a 26 sp name instead of 128 dp and 30 sp.
      val compact = resources.configuration.screenHeightDp < 650
      val logo = ImageView(this@IncomingCallActivity).apply {
        setImageResource(applicationInfo.icon); scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(dp(14), dp(14), dp(14), dp(14))
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
        clipToOutline = true
        contentDescription = "Incoming SDS call"
      }
      addView(logo, LinearLayout.LayoutParams(dp(if (compact) 96 else 128), dp(if (compact) 96 else 128)))
      // A missing name falls back to a default label, and long names are cut to 100 characters
      // before the two-line ellipsis applies.
      val name = intent.getStringExtra("name")?.take(100) ?: "SDS caller"
      addView(text(name, if (compact) 26f else 30f, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(24), 0, dp(12)) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
      val status = text("Incoming voice call", 17f)
      addView(status)
      addView(Space(this@IncomingCallActivity), LinearLayout.LayoutParams(1, 0, 1f))
      addView(LinearLayout(this@IncomingCallActivity).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
        addView(action(status, "Decline", Color.rgb(229, 72, 77), false))
        addView(action(status, "Answer", Color.rgb(31, 169, 113), true))
      })
      addView(text("Volume or power button silences the ringtone", 12f).apply { setPadding(0, dp(24), 0, dp(12)) })
      addView(text("Powered by Sanjana Digital Service", 11f))
    }
    setContentView(root)
    // Dismiss the screen once the call offer expires (bounded to 40 seconds).
    handler.postDelayed({ CallNotifications.cancel(this, callId); finish() }, (expiry - System.currentTimeMillis()).coerceIn(1L, 40_000L))
    // An intent carrying answer=true answers straight away without waiting for a tap.
    if (intent.getBooleanExtra("answer", false)) answer()
  }
  private fun text(value: String, size: Float, strong: Boolean = false) = TextView(this).apply {
    text = value; textSize = size; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
    if (strong) typeface = Typeface.DEFAULT_BOLD
  }
  /**
   * Builds one column with a round button and a label under it. The column and the button share a
   * single listener, so a tap anywhere in the column acts. Decline reuses the phone icon, turned
   * 135 degrees.
   */
  private fun action(status: TextView, label: String, color: Int, answerAction: Boolean) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(20), 0, dp(20), 0)
    val button = ImageButton(this@IncomingCallActivity).apply {
      setImageResource(R.drawable.sds_call_phone); scaleType = ImageView.ScaleType.CENTER_INSIDE
      setPadding(dp(20), dp(20), dp(20), dp(20))
      if (!answerAction) rotation = 135f
      contentDescription = label; isClickable = true; isFocusable = true
      background = RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }, null)
    }
    val click = View.OnClickListener {
      if (answerAction) {
        status.text = "Connecting…"; answer()
      } else {
        // Decline cancels the notification first, then broadcasts the call id to DeclineReceiver
        // and closes the screen.
        CallNotifications.cancel(this@IncomingCallActivity, callId)
        sendBroadcast(Intent(this@IncomingCallActivity, DeclineReceiver::class.java).putExtra("callId", callId)); finish()
      }
    }
    button.setOnClickListener(click); setOnClickListener(click)
    // Only the Answer button is kept, so that answer can disable it while a connection is
    // attempted.
    if (answerAction) answerButton = button
    addView(button, LinearLayout.LayoutParams(dp(72), dp(72)))
    addView(text(label, 14f).apply { setPadding(0, dp(10), 0, 0) })
  }
  private fun answer() {
    if (answering) return
    answering = true
    answerButton?.isEnabled = false
    // If CallActions.answer reports failure, the guard and the button are restored so the user can
    // try again.
    if (!CallActions.answer(this, callId, expiresAt)) {
      answering = false
      answerButton?.isEnabled = true
    }
  }
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // The volume keys are consumed by returning true, so they silence the ringtone but do not
    // change the volume.
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
      CallNotifications.silence(this, callId); return true
    }
    return super.onKeyDown(keyCode, event)
  }
  @Deprecated("Incoming call remains until answer, decline or caller timeout")
  override fun onBackPressed() = CallNotifications.silence(this, callId)

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    // The reference is cleared only if it still points at this instance, so the registration of a
    // newer activity survives.
    if (activeRef?.get() === this) activeRef = null
    super.onDestroy()
  }

  companion object {
    private var activeRef: WeakReference<IncomingCallActivity>? = null

    /**
     * Does nothing when no live screen exists or when it shows a different call. finish is posted
     * to the UI thread, so callers may use any thread.
     */
    fun close(id: String) {
      val activity = activeRef?.get() ?: return
      if (activity.callId == id) activity.runOnUiThread { activity.finish() }
    }
  }
}
