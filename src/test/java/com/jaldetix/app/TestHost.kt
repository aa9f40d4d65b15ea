package com.jaldetix.app

import android.app.Activity
import android.app.Service
import android.os.Looper
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Test helper: the app started as Android starts it, and the script's calls by name. */
object TestHost {
  val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
  val events = mutableListOf<Pair<String, Any?>>()

  fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
    // Each test has new data folders: FileProvider's static path cache, which Robolectric does not
    // reset, starts empty as in a new process.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    focus(it.get())
    events.clear()
    app.reactNativeHost.reactApplicationContext.addEventListener { name, body -> events += name to body }
  }

  fun call(module: String, function: String, vararg args: Any?): Any? =
    app.reactNativeHost.getModule(module).invoke(function, arrayOf(*args), null)

  fun async(module: String, function: String, vararg args: Any?): Settled =
    Settled().also { app.reactNativeHost.getModule(module).invoke(function, arrayOf(*args), it) }.await()

  /** Gives the activity's window the focus that a device gives the front window. */
  fun focus(activity: Activity) = Shadow.extract<ShadowViewRootImpl>(activity.window.decorView.parent).callWindowFocusChanged(true)

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Runs the main looper until the condition holds, up to ten seconds. */
  fun until(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) { idle(); Thread.sleep(5) }
  }

  /** Starts the service that the app asked Android to start last, with that intent. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Service> runStartedService(): T {
    val intent = checkNotNull(shadowOf(app).nextStartedService)
    val type = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
  }

  class Settled : Promise {
    private val latch = CountDownLatch(1)
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    override fun resolve(value: Any?) { this.value = value; latch.countDown() }

    override fun reject(code: String, message: String?, cause: Throwable?) { this.code = code; this.message = message; latch.countDown() }

    val settled get() = latch.count == 0L

    /** Runs the main looper while the function's threads work, up to ten seconds. */
    fun await(): Settled = apply {
      val end = System.currentTimeMillis() + 10_000
      while (System.currentTimeMillis() < end && !latch.await(5, TimeUnit.MILLISECONDS)) idle()
      idle()
    }
  }
}
