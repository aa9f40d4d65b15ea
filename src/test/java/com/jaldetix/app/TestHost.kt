package com.jaldetix.app

import android.os.Looper
import com.facebook.react.bridge.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Test helper: the app started as Android starts it, and the script's calls by name. */
object TestHost {
  val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
  val events = mutableListOf<Pair<String, Any?>>()

  fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
    events.clear()
    app.reactNativeHost.reactApplicationContext.addEventListener { name, body -> events += name to body }
  }

  fun call(module: String, function: String, vararg args: Any?): Any? =
    app.reactNativeHost.getModule(module).invoke(function, arrayOf(*args), null)

  fun async(module: String, function: String, vararg args: Any?): Settled =
    Settled().also { app.reactNativeHost.getModule(module).invoke(function, arrayOf(*args), it) }.await()

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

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
