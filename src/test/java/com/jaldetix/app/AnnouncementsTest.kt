package com.jaldetix.app

import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import backend.AppBackend
import com.google.firebase.messaging.RemoteMessage
import expo.modules.sdscalls.AnnouncementAudioService
import expo.modules.sdscalls.AppAnnouncements
import expo.modules.sdscalls.SdsMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** Features that ask the app's backend, here its stand-in (stubs/backend) on this machine. */
@RunWith(RobolectricTestRunner::class)
class AnnouncementsTest {
  private val id = UUID.randomUUID().toString()
  private val app get() = TestHost.app
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

  @Before fun start() {
    AppBackend.start()
    AppBackend.reset()
    AppBackend.sessions += "session-1"
    TestHost.start()
    TestHost.async("SdsCalls", "setSession", "session-1")
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
  }

  private fun expiry(offset: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(System.currentTimeMillis() + offset)

  private fun message(type: String, offset: Long = 600_000) {
    AppBackend.messages[id] = """{"title":"Office closed","body":"Closed on Friday","type":"$type","expiresAt":"${expiry(offset)}"}"""
  }

  private fun push(vararg data: Pair<String, String>) {
    val service = Robolectric.buildService(SdsMessagingService::class.java).create().get()
    service.onMessageReceived(RemoteMessage.Builder("app@fcm").apply { data.forEach { addData(it.first, it.second) } }.build())
  }

  private fun announce() = push("type" to "sds_announcement", "campaignId" to id, "messageType" to "voice", "google.priority" to "high")

  private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sds-announcement-$id").get().single()

  @Test fun newPushTokenIsRegisteredForCalls() {
    Robolectric.buildService(SdsMessagingService::class.java).create().get().onNewToken("push-token-7")
    assertTrue(AppBackend.posts.any { it.startsWith("devices ") && "push-token-7" in it })
  }

  @Test fun announcementIsFetchedShownOnceAndReceipted() {
    TestHost.async("SdsCalls", "setAppDevice", "a".repeat(36), "b".repeat(72), false)
    message("text")
    announce()
    assertEquals(WorkInfo.State.SUCCEEDED, work().state)
    val shown = notifications.single()
    assertEquals("Office closed", shadowOf(shown).contentTitle)
    assertEquals("Closed on Friday", shadowOf(shown).contentText)
    assertTrue(AppBackend.posts.any { it.startsWith("messages/$id/receipt ") && "a".repeat(36) in it })
    AppAnnouncements.show(app, id, org.json.JSONObject(AppBackend.messages[id]!!))
    assertEquals(1, notifications.size)
  }

  @Test fun missingOrExpiredAnnouncementShowsNothing() {
    announce()
    assertEquals(WorkInfo.State.SUCCEEDED, work().state)
    message("text", offset = -1_000)
    AppAnnouncements.enqueue(app, id)
    assertEquals(WorkInfo.State.SUCCEEDED, work().state)
    assertTrue(notifications.isEmpty())
  }

  @Test fun backendOutageRetries() {
    AppBackend.outage = 503
    message("text")
    announce()
    assertEquals(WorkInfo.State.ENQUEUED, work().state)
    assertEquals(1, work().runAttemptCount)
    assertTrue(notifications.isEmpty())
  }

  @Test fun voiceAnnouncementIsSpokenAndMarkedPlayed() {
    TestHost.async("SdsCalls", "setAppDevice", "a".repeat(36), "b".repeat(72), true)
    message("voice")
    announce()
    val service = TestHost.runStartedService<AnnouncementAudioService>()
    TestHost.until { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
    val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    assertEquals("Office closed", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
    speech.onInitListener.onInit(TextToSpeech.SUCCESS)
    TestHost.idle()
    assertEquals("Closed on Friday", speech.lastSpokenText)
    assertTrue(AppAnnouncements.played(app, id))
    val play = notifications.flatMap { it.actions?.toList().orEmpty() }.single { it.title == "Play audio" }
    val replay = shadowOf(play.actionIntent).savedIntent
    assertEquals(AnnouncementAudioService::class.java.name, replay.component?.className)
    assertTrue(replay.getBooleanExtra("manual", false))
    TestHost.call("SdsCalls", "stopAnnouncementAudio")
    assertEquals(AnnouncementAudioService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
  }

  @Test fun automaticAnnouncementWithAudioOffLeavesManualPlaybackPlaying() {
    TestHost.async("SdsCalls", "setAppDevice", "a".repeat(36), "b".repeat(72), false)
    message("voice")
    val play = Intent(app, AnnouncementAudioService::class.java).putExtra("campaignId", id).putExtra("manual", true)
    val service = Robolectric.buildService(AnnouncementAudioService::class.java, play).create().startCommand(0, 1).get()
    TestHost.until { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
    service.onStartCommand(Intent(app, AnnouncementAudioService::class.java).putExtra("campaignId", UUID.randomUUID().toString()), 0, 2)
    assertFalse(shadowOf(service).isStoppedBySelf)
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    TestHost.idle()
    assertEquals("Closed on Friday", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
  }

  @Test fun audioAnnouncementPlaysWithBearerAndStopsFromNotification() {
    TestHost.async("SdsCalls", "setAppDevice", "a".repeat(36), "b".repeat(72), true)
    message("audio")
    val audio = Uri.parse("https://api.example/api/mobile/app/messages/$id/audio")
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource(app, audio, mapOf("Authorization" to "Bearer session-1")), ShadowMediaPlayer.MediaInfo(1000, 0),
    )
    push("type" to "sds_announcement", "campaignId" to id, "messageType" to "audio", "google.priority" to "high")
    val service = TestHost.runStartedService<AnnouncementAudioService>()
    TestHost.until { AppAnnouncements.played(app, id) }
    assertTrue(AppAnnouncements.played(app, id))
    val stop = shadowOf(shadowOf(service).lastForegroundNotification.actions.single { it.title == "Stop" }.actionIntent).savedIntent
    service.onStartCommand(stop, 0, 2)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test fun callPushIsShownOnlyWhileServerSaysItRings() {
    val telecom = shadowOf(app.getSystemService(android.telecom.TelecomManager::class.java))
    val expires = (System.currentTimeMillis() + 30_000).toString()
    AppBackend.calls[id] = """{"state":"ended","direction":"incoming"}"""
    push("type" to "call", "callId" to id, "expiresAt" to expires)
    assertTrue(telecom.allIncomingCalls.isEmpty())
    AppBackend.calls[id] = """{"state":"ringing","direction":"incoming"}"""
    push("type" to "call", "callId" to id, "expiresAt" to expires)
    assertEquals(1, telecom.allIncomingCalls.size)
    TestHost.call("SdsCalls", "endSystemCall", id)
  }

  @Test fun answeringPostsTheAnswerEvent() {
    val screen = expo.modules.sdscalls.CallNotifications.screen(app, id, "Asha", System.currentTimeMillis() + 30_000)
    Robolectric.buildActivity(expo.modules.sdscalls.IncomingCallActivity::class.java, screen.putExtra("answer", true)).setup()
    TestHost.until { AppBackend.posts.isNotEmpty() }
    assertTrue(AppBackend.posts.single().let { it.startsWith("calls/$id/events ") && "native_answer_tap" in it })
  }
}
