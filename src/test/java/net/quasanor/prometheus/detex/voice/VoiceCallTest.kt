/*
 * Drives the real screens and the core service against a local voice server and scripted peers.
 * signIn logs anna in through the service binder, opens the main screen and waits for the list
 * rows. Dialog, touch and broadcast helpers then act like a user or a hardware push-to-talk key.
 * Results are read from three places: the controller's active-call subject, the messages each peer
 * has recorded, and the MediaPlayer instances caught by a create listener. stop() reads host, so
 * every test must call signIn before it ends.
 */
package net.quasanor.prometheus.detex.voice

import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import io.reactivex.subjects.BehaviorSubject
import net.quasanor.prometheus.detex.R
import net.quasanor.prometheus.detex.host.AndroidHost
import net.quasanor.prometheus.detex.ui.MainActivity
import net.quasanor.prometheus.detex.ui.adapters.UserAdapter
import net.quasanor.prometheus.detex.ui.subscribers.GroupFragment
import net.quasanor.prometheus.detex.ui.subscribers.SubscribersFragment
import net.quasanor.prometheus.detex.ui.subscribers.UserFragment
import net.quasanor.prometheus.detexcore.DeteXService
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall.CallState
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall.CallTypes
import net.quasanor.prometheus.detexcore.detex.voip.VoIP
import net.quasanor.prometheus.stubs.StubServers
import net.quasanor.prometheus.stubs.VoicePeer
import net.quasanor.prometheus.stubs.VoiceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import net.quasanor.prometheus.detexcore.R as CoreR

/** Push-to-talk calls, busy, incoming calls and the microphone permission: the app (anna) and peers of the stand-in voice server. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {

    /**
     * The server starts when the test instance is built, so each test gets its own server.
     */
    private val server = VoiceServer(0, 0, StubServers.usersPath()).apply { start() }
    private lateinit var host: AndroidHost
    private lateinit var main: MainActivity
    private val peers = ArrayList<VoicePeer>()
    /**
     * Copy-on-write because the create listener can add players while a test's condition is
     * iterating the list.
     */
    private val sounds = CopyOnWriteArrayList<ShadowMediaPlayer>()

    @After
    fun stop() {
        host.services.values.forEach { it.destroy() }
        peers.forEach { it.close() }
        server.stop()
    }

    /**
     * Each peer's password is its login followed by 123, the same pattern anna uses.
     */
    private fun peer(login: String) = VoicePeer("localhost", server.port, login, login + "123").also { peers.add(it) }

    /** anna signs in through the service's binder; the main screen lists the others. */
    private fun signIn(grant: Boolean = true, users: Int = 1) {
        host = AndroidHost(grant)
        // Records every MediaPlayer the app creates, so played() can match one by its raw resource
        // id.
        ShadowMediaPlayer.setCreateListener { _, player -> sounds.add(player) }
        // Logs in through the controller directly, skipping the sign-in screen.
        host.binder().voiceCallController
            .login("anna", "anna123", "server.example:${server.port}")
        main = host.open(Intent(host.app, MainActivity::class.java)) as MainActivity
        // The users page has to show the expected number of rows and the groups page two rows
        // before a test goes on.
        until { recycler(UserFragment::class.java).childCount == users && recycler(GroupFragment::class.java).childCount == 2 }
    }

    private fun until(condition: () -> Boolean) {
        host.run(10_000, condition)
        // Asserts again after running, so a condition still false when the limit runs out fails
        // the test instead of letting it continue.
        assertTrue(condition())
    }

    /**
     * The subscribers fragment is the first child of the navigation host; its own children are the
     * users and groups pages.
     */
    private val subscribers: Fragment
        get() = (main as FragmentActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.first()

    private fun recycler(page: Class<out Fragment>) = subscribers.childFragmentManager.fragments.first { page.isInstance(it) }
        .requireView().findViewById<RecyclerView>(R.id.recycler)

    private fun voiceButton(page: Class<out Fragment>, row: Int) {
        recycler(page).getChildAt(row).findViewById<View>(R.id.action_voice_call).performClick()
        // Waits up to the given limit for the call dialog; if the dialog never shows, later
        // dialog() calls see no dialog.
        host.run(2_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    private fun dialog(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    /**
     * Sends one MotionEvent with the current uptime to the dialog button, so down and up are
     * separate calls and a test can check state between them.
     */
    private fun touch(action: Int) = SystemClock.uptimeMillis().let { dialog(R.id.dialog_button).dispatchTouchEvent(MotionEvent.obtain(it, it, action, 1f, 1f, 0)) }

    private fun buttonColor() = (dialog(R.id.dialog_button).background as ColorDrawable).color

    private fun color(id: Int) = ContextCompat.getColor(host.app, id)

    /**
     * Current value of the controller's active-call subject; it is null until a call exists.
     */
    private val call: ActiveCall?
        get() = (host.binder().voiceCallController.activeCallObservable as BehaviorSubject).value

    /**
     * True when the peer has recorded any call message with this Control value from the given
     * source; the source defaults to the app's display name.
     */
    private fun VoicePeer.got(control: Int, source: String = "Anna") =
        calls.any { it.get("Control")?.asInt == control && it.get("SourceName").asString == source }

    private fun played(raw: Int) = sounds.any { it.sourceResId == raw }

    @Test
    fun privateCallFromUsersListSendsMicrophoneAudioToTheOtherDevice() {
        val boris = peer("boris")
        signIn()
        voiceButton(UserFragment::class.java, 0)
        assertEquals("Boris", (dialog(R.id.userNameView) as TextView).text)

        touch(MotionEvent.ACTION_DOWN)
        // Pressing must start a transmit call that boris sees with Control 2, and his audio
        // counter must reach at least ten.
        until { call?.state == CallState.STATE_PRESSED && boris.got(2) && boris.audio.get() >= 10 }
        assertEquals(CallTypes.STATE_TX, call!!.callType)
        assertEquals(View.VISIBLE, dialog(R.id.timerView).visibility)
        assertEquals(color(R.color.voiceCallButtonActive), buttonColor())
        assertTrue(played(CoreR.raw.tx_start))

        touch(MotionEvent.ACTION_UP)
        until { call?.state == CallState.STATE_FINISHED && boris.got(4) }
        // Releasing ends the call: boris gets Control 3 and 4, and the stop sound plays.
        assertTrue(boris.got(3) && played(CoreR.raw.tx_stop))
        assertEquals(View.GONE, dialog(R.id.timerView).visibility)
    }

    @Test
    fun rowTapGivesItsIdAndCancelledPressOrPausedDialogEndsTheCallAndItsTimer() {
        val boris = peer("boris")
        signIn()
        val tapped = ArrayList<String>()
        val groups = recycler(GroupFragment::class.java)
        val adapter = groups.adapter as UserAdapter
        adapter.selectionChangeListener = object : UserAdapter.OnSelectionChangeListener {
            override fun onSelectionChange(id: String) { tapped.add(id) }
        }
        groups.getChildAt(1).performClick()
        // Tapping the second group row reports an id that the adapter maps back to position 1.
        assertEquals(listOf(1), tapped.map { adapter.getPositionById(it) })

        voiceButton(UserFragment::class.java, 0)
        touch(MotionEvent.ACTION_DOWN)
        until { boris.got(2) }
        // A cancelled touch ends the call just as a release does.
        touch(MotionEvent.ACTION_CANCEL)
        until { call?.state == CallState.STATE_FINISHED && boris.got(4) }

        touch(MotionEvent.ACTION_DOWN)
        until { call?.state == CallState.STATE_PRESSED && dialog(R.id.timerView).visibility == View.VISIBLE }
        val timer = dialog(R.id.timerView) as TextView
        host.background()
        // After the dialog is backgrounded, the timer text is read once and must not change over
        // the next 2,100 of run time, which shows the timer stopped.
        host.run(200)
        val shown = timer.text.toString()
        host.run(2_100)
        assertEquals(shown, timer.text.toString())
    }

    @Test
    fun groupCallFromGroupsTabAndHardwarePttCallSelectedTargetElsePriorityFiveGroup() {
        val boris = peer("boris")
        signIn()
        voiceButton(GroupFragment::class.java, 1)
        assertEquals("Patrol", (dialog(R.id.userNameView) as TextView).text)
        touch(MotionEvent.ACTION_DOWN)
        // A group call from the groups tab reaches boris with Control 12 and at least five audio
        // units.
        until { boris.got(12) && boris.audio.get() >= 5 }
        assertEquals("Patrol", boris.calls.last().get("TargetName").asString)
        touch(MotionEvent.ACTION_UP)
        until { boris.got(14) }
        dialog(R.id.action_cancel).performClick()

        // Clears the recorded messages so the next checks see only the new call.
        boris.calls.clear()
        // With no dialog open, the hardware key calls the Dispatch group.
        host.app.sendBroadcast(Intent(SubscribersFragment.ACTION_PPT_DOWN))
        until { boris.got(12) }
        assertEquals("Dispatch", boris.calls.last().get("TargetName").asString)
        host.app.sendBroadcast(Intent(SubscribersFragment.ACTION_PPT_UP))
        until { boris.got(14) && call?.state == CallState.STATE_FINISHED }

        boris.calls.clear()
        // With Boris's dialog open, the same key makes a private call to Boris instead.
        voiceButton(UserFragment::class.java, 0)
        host.app.sendBroadcast(Intent(SubscribersFragment.ACTION_PPT_DOWN))
        until { boris.got(2) }
        assertEquals("Boris", boris.calls.last().get("TargetName").asString)
        host.app.sendBroadcast(Intent(SubscribersFragment.ACTION_PPT_UP))
        until { boris.got(4) }
    }

    @Test
    fun pressTowardsPartyInAnotherCallPlaysBusyToneAndDialogShowsIt() {
        val boris = peer("boris")
        // clara talks to boris before anna signs in, so boris is already in a call; users = 2
        // because both are listed.
        peer("clara").press("boris")
        signIn(users = 2)
        until { boris.got(2, "Clara") }
        voiceButton(UserFragment::class.java, 0)
        touch(MotionEvent.ACTION_DOWN)
        until { played(CoreR.raw.tx_busy) }
        assertTrue(call!!.isBuzy)
        assertEquals(color(R.color.voiceCallBusy), buttonColor())
        // A busy press must send boris nothing from Anna.
        assertTrue(boris.calls.none { it.get("SourceName").asString == "Anna" })
    }

    @Test
    fun incomingCallPlaysAudioUpdatesDialogAndNotifiesWhileListHidden() {
        val written = AtomicInteger()
        // Counts only non-silent buffers written to AudioTrack, so audio made entirely of zero
        // bytes doesn't count as played.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> if (data.any { it != 0.toByte() }) written.addAndGet(data.size) }
        val boris = peer("boris")
        signIn()
        voiceButton(UserFragment::class.java, 0)
        boris.press("anna")
        // More than 16,000 non-silent bytes must be written while the incoming call is pressed.
        until { call?.state == CallState.STATE_PRESSED && written.get() > 16_000 }
        assertEquals(CallTypes.STATE_RX, call!!.callType)
        assertEquals(color(R.color.voiceCallButtonDisable), buttonColor())
        assertTrue(played(CoreR.raw.rx_start))
        val calls = shadowOf(host.app).broadcastIntents.filter { it.action == DeteXService.CALL_ACTION }
        // Every call broadcast the service sends is limited to the app's own package.
        assertTrue(calls.isNotEmpty() && calls.all { it.`package` == host.app.packageName })
        boris.release()
        until { call?.state == CallState.STATE_FINISHED }
        dialog(R.id.action_cancel).performClick()

        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        // Page 1 of the pager hides the users list, so the next incoming call has to show a
        // notification naming Boris.
        subscribers.requireView().findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        boris.press("anna")
        until { notifications.allNotifications.any { it.extras.getCharSequence("android.text")?.toString() == "Boris" } }
        val activities = host.activities.size
        host.app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        // User-present starts one more activity and brings MainActivity to the top.
        until { host.activities.size == activities + 1 && host.top is MainActivity }
        boris.release()
        until { notifications.allNotifications.none { it.extras.getCharSequence("android.text")?.toString() == "Boris" } }
    }

    @Test
    fun voiceButtonWithoutMicrophonePermissionAsksForItThenGrantReinitsAudio() {
        peer("boris")
        signIn(grant = false)
        // Keeps the current recorder so the test can check that granting the permission replaces
        // it.
        val record = VoIP.record
        voiceButton(UserFragment::class.java, 0)
        // Without the permission no dialog opens; the activity asks for RECORD_AUDIO alone
        // instead.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(listOf(android.Manifest.permission.RECORD_AUDIO), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())

        host.allowPermissions(main)
        // Granting makes VoIP.record a new object.
        assertNotSame(record, VoIP.record)
        voiceButton(UserFragment::class.java, 0)
        assertEquals("Boris", (dialog(R.id.userNameView) as TextView).text)
    }
}
