/*
 * Drives the SdsCalls incoming-call flow under Robolectric. showIncoming places a call with the
 * shadow TelecomManager, which is admitted by hand through SdsConnectionService. From there the
 * tests check the ringing service, notifications, the IncomingCallActivity screen and pushes
 * through SdsMessagingService. Answer and decline from any of these show up as a pending action
 * read with getPendingCallAction and as entries in TestHost.events. Each test uses one random call
 * id, which end() closes with endSystemCall.
 */
package com.jaldetix.app

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.ParcelUuid
import android.os.Vibrator
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.TelecomManager
import android.widget.ImageButton
import com.google.firebase.messaging.RemoteMessage
import expo.modules.sdscalls.CallAudioService
import expo.modules.sdscalls.CallNotifications
import expo.modules.sdscalls.CallRingingService
import expo.modules.sdscalls.DeclineReceiver
import expo.modules.sdscalls.IncomingCallActivity
import expo.modules.sdscalls.SdsConnectionService
import expo.modules.sdscalls.SdsMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CallsTest {
  private val id = UUID.randomUUID().toString()
  /**
   * Offers expire 30 seconds ahead. showIncoming takes this epoch-millisecond time as a Double.
   */
  private val expires = System.currentTimeMillis() + 30_000
  private val app get() = TestHost.app
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))

  @Before fun start() {
    TestHost.start()
    telecom.setConnectionService(Robolectric.setupService(SdsConnectionService::class.java))
    // In MANUAL mode each reported incoming call waits until the test allows it, so incoming() can
    // take the Connection from allowIncomingCall.
    telecom.callRequestMode = ShadowTelecomManager.CallRequestMode.MANUAL
  }

  @After fun end() {
    TestHost.call("SdsCalls", "endSystemCall", id)
    TestHost.idle()
  }

  /**
   * Shows the call, has telecom create its Connection and runs onShowIncomingCallUi. idle() then
   * lets posted work finish, so the notification, vibration and screen start are already in place
   * when the ringing test looks.
   */
  private fun incoming(): Connection {
    TestHost.call("SdsCalls", "showIncoming", id, "Asha", expires.toDouble())
    val connection = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
    connection.onShowIncomingCallUi()
    TestHost.idle()
    return connection
  }

  /**
   * Builds IncomingCallActivity from the intent that CallNotifications.screen makes. With answer =
   * true, creating the screen alone stores an answer action, as the session test shows.
   */
  private fun screen(answer: Boolean = false) = Robolectric.buildActivity(
    IncomingCallActivity::class.java, CallNotifications.screen(app, id, "Asha", expires).putExtra("answer", answer),
  ).setup().get()

  /**
   * Null when no action is pending; otherwise a map holding callId, action and requestId.
   */
  private fun pending() = TestHost.async("SdsCalls", "getPendingCallAction").value as Map<*, *>?

  @Test fun sessionIsStoredAndEmptyTokenSignsOut() {
    TestHost.async("SdsCalls", "setSession", "token-1")
    screen(answer = true)
    assertEquals("answer", pending()?.get("action"))
    // An empty token signs out: the stored action is dropped and CallSession no longer exists.
    TestHost.async("SdsCalls", "setSession", "")
    assertNull(pending())
    assertFalse(expo.modules.sdscalls.CallSession.exists(app))
  }

  @Test fun incomingCallRingsOnceIsSilencedAndDismissed() {
    incoming()
    val ringing = TestHost.runStartedService<CallRingingService>()
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    assertEquals("Asha", shadowOf(notifications.allNotifications.single()).contentTitle)
    assertTrue(vibrator.isVibrating)
    assertEquals(IncomingCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    assertEquals(true, TestHost.call("SdsCalls", "hasIncomingCall"))
    // Silencing stops the vibration but keeps the notification, and a later presented() for the
    // same id must not vibrate again. stopRinging then stops the service and clears the
    // notification.
    TestHost.call("SdsCalls", "silenceRinging", id)
    assertFalse(vibrator.isVibrating)
    CallRingingService.presented(id)
    assertFalse("a silenced call does not ring again", vibrator.isVibrating)
    assertEquals(1, notifications.allNotifications.size)
    TestHost.call("SdsCalls", "stopRinging", id)
    assertEquals(CallRingingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    assertTrue(notifications.allNotifications.isEmpty())
    // Robolectric records stopService without destroying the service, so onDestroy is run here
    // before hasCall() is checked.
    ringing.onDestroy()
    assertFalse(CallRingingService.hasCall())
  }

  @Test fun badCallIdOrExpiredOfferIsNotShown() {
    // A call id that is not a UUID and an offer that expired one millisecond ago are both dropped
    // before they reach telecom.
    TestHost.call("SdsCalls", "showIncoming", "not-a-call", "Asha", expires.toDouble())
    TestHost.call("SdsCalls", "showIncoming", id, "Asha", (System.currentTimeMillis() - 1).toDouble())
    assertTrue(telecom.allIncomingCalls.isEmpty())
    val expired = Robolectric.buildActivity(
      IncomingCallActivity::class.java, CallNotifications.screen(app, id, "Asha", System.currentTimeMillis() - 1),
    ).setup().get()
    assertTrue(expired.isFinishing)
    val shown = Robolectric.buildActivity(IncomingCallActivity::class.java, CallNotifications.screen(app, id, "Asha", expires)).setup()
    // A new intent with a malformed id leaves the shown screen open. close(id) for the shown id
    // then finishes the screen once idle() runs.
    shown.newIntent(CallNotifications.screen(app, "late-offer", "Ravi", expires))
    assertFalse("a malformed late offer leaves the shown call", shown.get().isFinishing)
    IncomingCallActivity.close(id)
    TestHost.idle()
    assertTrue(shown.get().isFinishing)
  }

  @Test fun answerFromCallScreenStoresActionOpensAppAndSendsEvent() {
    val connection = incoming()
    val activity = screen()
    clickLabel(activity, "Answer")
    TestHost.idle()
    val action = pending()!!
    assertEquals(id, action["callId"])
    assertEquals("answer", action["action"])
    assertTrue(TestHost.events.any { it.first == "onCallAction" })
    val opened = shadowOf(app).nextStartedActivity
    // Answering opens the app through a data URI carrying the call id and accept=1, and it moves
    // the Connection to STATE_ACTIVE.
    assertEquals("sds://comms/call?callId=$id&accept=1", opened.dataString)
    assertEquals(Connection.STATE_ACTIVE, connection.state)
    // Acknowledging by requestId clears the pending action, so the action is kept until the app
    // confirms it.
    TestHost.async("SdsCalls", "acknowledgeCallAction", action["requestId"])
    assertNull(pending())
  }

  @Test fun declineFromCallScreenRejectsAndCancels() {
    val connection = incoming()
    clickLabel(screen(), "Decline")
    TestHost.idle()
    assertEquals("reject", pending()?.get("action"))
    assertEquals(Connection.STATE_DISCONNECTED, connection.state)
    assertTrue(notifications.allNotifications.isEmpty())
  }

  @Test fun telecomAnswerAndRejectReachCallActions() {
    val connection = incoming()
    connection.onAnswer()
    TestHost.idle()
    assertEquals("answer", pending()?.get("action"))
    assertEquals(Connection.STATE_ACTIVE, connection.state)
    val other = UUID.randomUUID().toString()
    TestHost.call("SdsCalls", "showIncoming", other, "Ravi", expires.toDouble())
    // Rejecting a second call through telecom replaces the pending action with that call's reject.
    // Only callId and action are compared, and requestId is left out.
    telecom.allowIncomingCall(telecom.lastIncomingCall)!!.onReject()
    TestHost.idle()
    assertEquals(mapOf("callId" to other, "action" to "reject"), pending()?.filterKeys { it == "callId" || it == "action" })
  }

  @Test fun declineReceiverAndEndSystemCallEndTheCall() {
    val connection = incoming()
    DeclineReceiver().onReceive(app, Intent().putExtra("callId", id))
    TestHost.idle()
    assertEquals("reject", pending()?.get("action"))
    assertEquals(Connection.STATE_DISCONNECTED, connection.state)
    val other = UUID.randomUUID().toString()
    TestHost.call("SdsCalls", "showIncoming", other, "Ravi", expires.toDouble())
    val second = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
    TestHost.call("SdsCalls", "endSystemCall", other)
    TestHost.idle()
    assertEquals(Connection.STATE_DISCONNECTED, second.state)
  }

  @Test fun callEndPushAnsweredHereKeepsTheCall() {
    incoming()
    TestHost.call("SdsCalls", "markCallAnswered", id)
    // A call_end push with reason answered keeps a call that was marked answered here. A call_end
    // push with no reason removes the call.
    push("call_end", "reason" to "answered")
    assertEquals(true, TestHost.call("SdsCalls", "hasIncomingCall"))
    push("call_end")
    assertEquals(false, TestHost.call("SdsCalls", "hasIncomingCall"))
  }

  @Test fun missedCallPushPostsNotification() {
    push("missed_call", "callerName" to "Ravi")
    val missed = notifications.allNotifications.single()
    assertEquals("Missed SDS call", shadowOf(missed).contentTitle)
    assertEquals("Ravi", shadowOf(missed).contentText)
    // Missed-call notifications go on the default channel, with the caller name from the push as
    // the text.
    assertEquals("default", missed.channelId)
  }

  @Test fun callAudioRunsInForegroundShowsConnectedTimeAndStops() {
    TestHost.call("SdsCalls", "startAudio", id, false, "Asha")
    val service = TestHost.runStartedService<CallAudioService>()
    val audio = app.getSystemService(AudioManager::class.java)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertEquals("Asha", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
    // setCallActive takes the connected time in epoch milliseconds. The service sees it only when
    // the next started intent is passed to onStartCommand by hand. After that, the foreground
    // notification shows that time and the text Connected.
    TestHost.call("SdsCalls", "setCallActive", 1_700_000_000_000.0)
    service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    val ongoing = shadowOf(service).lastForegroundNotification
    assertEquals(1_700_000_000_000L, ongoing.`when`)
    assertEquals("Connected", shadowOf(ongoing).contentText)
    TestHost.call("SdsCalls", "stopAudio")
    assertEquals(CallAudioService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    service.onDestroy()
    // MODE_NORMAL is checked only after onDestroy has been run by hand.
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test fun campaignSpeakerReachesConnectionAndReportsRoute() {
    val connection = incoming()
    TestHost.call("SdsCalls", "markCallAnswered", id)
    TestHost.idle()
    assertEquals(true, TestHost.call("SdsCalls", "setCampaignSpeaker", id, true))
    TestHost.idle()
    // The first route event still reports speaker false. It reports true once the Connection's
    // endpoint changes to a speaker endpoint, and an unknown call id makes setCampaignSpeaker
    // return false.
    assertEquals("onCallAudioRoute" to mapOf("callId" to id, "speaker" to false, "error" to null), TestHost.events.last())
    connection.onCallEndpointChanged(CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID())))
    assertEquals(mapOf("callId" to id, "speaker" to true, "error" to null), TestHost.events.last().second)
    assertEquals(false, TestHost.call("SdsCalls", "setCampaignSpeaker", UUID.randomUUID().toString(), true))
  }

  private fun push(type: String, vararg data: Pair<String, String>) {
    val service = Robolectric.buildService(SdsMessagingService::class.java).create().get()
    // Each push carries type and this test's callId, plus any extra pairs. idle() afterwards lets
    // the service's posted work run.
    val message = RemoteMessage.Builder("app@fcm").addData("type", type).addData("callId", id)
    data.forEach { message.addData(it.first, it.second) }
    service.onMessageReceived(message.build())
    TestHost.idle()
  }

  private fun clickLabel(activity: IncomingCallActivity, label: String) {
    val views = ArrayList<android.view.View>()
    // Call-screen buttons are found by content description, and the first ImageButton with that
    // label is clicked.
    activity.window.decorView.findViewsWithText(views, label, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    views.first { it is ImageButton }.performClick()
  }
}
