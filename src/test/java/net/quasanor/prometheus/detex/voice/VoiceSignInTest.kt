/*
 * Tests voice sign-in from the screen, credential storage, lists fed by server messages, and
 * reconnection, all against a local voice server. The helpers open the launcher, type into the
 * sign-in fields and read names from the rows on screen. Checks read the controller's
 * connect-status, user and group subjects, the server's list of signed-in logins, and the saved
 * credential preferences. Tests that call the controller directly skip the screens and wait on the
 * status subject instead.
 */
package net.quasanor.prometheus.detex.voice

import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import net.quasanor.prometheus.detex.R
import net.quasanor.prometheus.detex.host.AndroidHost
import net.quasanor.prometheus.detex.ui.LoginActivity
import net.quasanor.prometheus.detex.ui.MainActivity
import net.quasanor.prometheus.detex.ui.SplashScreen
import net.quasanor.prometheus.detex.ui.subscribers.GroupFragment
import net.quasanor.prometheus.detex.ui.subscribers.UserFragment
import net.quasanor.prometheus.detexcore.DeteXService
import net.quasanor.prometheus.detexcore.DeteXService.ConnectStatus
import net.quasanor.prometheus.detexcore.detex.DetexController
import net.quasanor.prometheus.detexcore.detex.Protocol
import net.quasanor.prometheus.detexcore.detex.entity.FleetObject
import net.quasanor.prometheus.detexcore.detex.utils.CredentialManager
import net.quasanor.prometheus.detexcore.detex.utils.DeviceUtils
import net.quasanor.prometheus.stubs.StubServers
import net.quasanor.prometheus.stubs.VoicePeer
import net.quasanor.prometheus.stubs.VoiceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeoutException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/** Voice sign-in, lists, log out and sign-in at start, through the app against the stand-in voice server. */
@RunWith(RobolectricTestRunner::class)
class VoiceSignInTest {

    private val server = VoiceServer(0, 0, StubServers.usersPath()).apply { start() }
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh host and server.
     */
    private val host = AndroidHost()
    private val peers = ArrayList<VoicePeer>()

    @After
    fun stop() {
        host.services.values.forEach { it.destroy() }
        peers.forEach { it.close() }
        server.stop()
    }

    private fun peer(login: String) = VoicePeer("localhost", server.port, login, login + "123").also { peers.add(it) }

    private fun voice() = host.binder().voiceCallController

    /**
     * Current value of the connect-status subject, read without waiting.
     */
    private val status get() = (voice().connectStatus as BehaviorSubject).value

    private fun openSignIn() {
        // Binds the service before opening the launcher, so the sign-in screen has a service to
        // talk to.
        host.service(DeteXService::class.java)
        host.open(host.launcher)
        host.run(10_000) { host.top is LoginActivity }
    }

    private fun type(id: Int, text: String) = host.top!!.findViewById<EditText>(id).setText(text)

    private fun signIn(login: String, password: String) {
        type(R.id.loginField, login)
        type(R.id.passwordField, password)
        type(R.id.dnsField, "server.example:${server.port}")
        host.top!!.findViewById<TextView>(R.id.signInButton).performClick()
        // Stops waiting when the main screen opens or any toast appears, which covers both success
        // and failure.
        host.run(10_000) { host.top is MainActivity || ShadowToast.getLatestToast() != null }
    }

    /** Names on the rows of the users or groups page. */
    private fun rows(page: Class<out Fragment>): List<String> {
        val navHost = (host.top as FragmentActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        val subscribers = navHost.childFragmentManager.fragments.first()
        val recycler = subscribers.childFragmentManager.fragments.first { page.isInstance(it) }.requireView().findViewById<RecyclerView>(R.id.recycler)
        // Only child views attached to the RecyclerView count, so these are the rows laid out on
        // screen.
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.name_text_view).text.toString() }
    }

    private fun waitRows(page: Class<out Fragment>, names: List<String>) {
        host.run(5_000) { rows(page) == names }
        // Asserts again after waiting, so a list that never matches fails here.
        assertEquals(names, rows(page))
    }

    @Test
    fun signInOpensMainWithOtherSignedInDevicesAndOwnGroups() {
        peer("boris")
        openSignIn()
        signIn("anna", "anna123")
        assertTrue(host.top is MainActivity)
        waitRows(UserFragment::class.java, listOf("Boris"))
        waitRows(GroupFragment::class.java, listOf("Dispatch", "Patrol"))
        // boris comes first because his peer signed in before anna.
        assertEquals(listOf("boris", "anna"), server.signedIn())
    }

    @Test
    fun emptyFieldSendsNothingAndWrongPasswordShowsServerReason() {
        openSignIn()
        // A password of spaces counts as empty: a toast appears, nothing is saved and the
        // controller stays disconnected.
        signIn("anna", "  ")
        assertEquals("Fields can't be empty", ShadowToast.getTextOfLatestToast())
        assertEquals(null, CredentialManager(host.app).loadLogin())
        assertEquals(ConnectStatus.DISCONNECTED, status)

        ShadowToast.reset()
        signIn("anna", "wrong")
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast())
        assertTrue(host.top is LoginActivity)
        // A wrong password leaves the server with no one signed in and the sign-in screen open.
        assertEquals(emptyList<String>(), server.signedIn())
    }

    @Test
    fun eyeImageShowsAndHidesPassword() {
        openSignIn()
        val password = host.top!!.findViewById<EditText>(R.id.passwordField)
        val eye = host.top!!.findViewById<ImageView>(R.id.passVisibleTogler)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        eye.performClick()
        assertTrue(password.transformationMethod !is PasswordTransformationMethod)
        // Drawable level 1 marks a visible password and level 0 a hidden one.
        assertEquals(1, eye.drawable.level)
        eye.performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        assertEquals(0, eye.drawable.level)
    }

    @Test
    fun logoutForgetsPasswordClosesSocketAndOpensSignIn() {
        openSignIn()
        signIn("anna", "anna123")
        shadowOf(host.top!!).clickMenuItem(R.id.menu_item_logout)
        host.run(5_000) { host.top is LoginActivity && server.signedIn().isEmpty() }
        assertTrue(host.top is LoginActivity)
        assertEquals(emptyList<String>(), server.signedIn())
        val saved = CredentialManager(host.app)
        // Logout keeps the login and the host but clears the password.
        assertEquals(listOf("anna", null, "server.example:${server.port}"), listOf(saved.loadLogin(), saved.loadPass(), saved.loadDns()))
        // Started again with no new credentials, the voice controller signs no one in.
        val service = host.service(DeteXService::class.java)
        (DeteXService::class.java.getDeclaredField("dataxController").apply { isAccessible = true }.get(service) as DetexController).start()
        // This wait normally runs out its whole limit, because the check passes only if no one
        // ever signs in.
        host.run(3_000) { server.signedIn().isNotEmpty() }
        assertEquals(emptyList<String>(), server.signedIn())
    }

    @Test
    fun eachSavedValueHasItsOwnIvAndValuesSavedUnderTheStoredIvStillRead() {
        val saved = CredentialManager(host.app)
        saved.saveLogin("anna")
        saved.saveDns("anna")
        val prefs = host.app.getSharedPreferences("crsp", 0)
        // Saving the same text under two keys gives two different stored values, so each save uses
        // its own IV.
        assertNotEquals(prefs.getString("LGN", null), prefs.getString("DNS", null))
        assertEquals(listOf("anna", "anna"), listOf(saved.loadLogin(), saved.loadDns()))
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey("EnctiptorAlias", null)
        val storedIv = Base64.decode(host.app.getSharedPreferences("kssp", 0).getString("iv_k", null), Base64.DEFAULT)
        // Encrypts the password with the keystore key and the IV kept in the separate preference
        // file, using AES-GCM with a 128-bit tag.
        val old = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, storedIv)) }.doFinal("anna123".toByteArray())
        prefs.edit().putString("PSK", Base64.encodeToString(old, Base64.DEFAULT)).commit()
        // A value stored under that shared IV must still decrypt to the password.
        assertEquals("anna123", saved.loadPass())
    }

    @Test
    fun startAgainWithSavedCredentialsGoesFromSplashToMain() {
        openSignIn()
        signIn("anna", "anna123")
        // The app closes and its service ends; the restore start brings the service back, which
        // signs in with the credentials it reads back.
        host.activities.forEach { it.get().finish() }
        // Removed from the host's map first, so stop() doesn't destroy the service a second time.
        host.services.remove(DeteXService::class.java.name)!!.destroy()
        // Waits until the server no longer lists anna, so the next sign-in is a new session.
        host.run(5_000) { server.signedIn().isEmpty() }
        // The restart flag makes the service sign in with the credentials it has saved.
        host.app.startService(Intent(host.app, DeteXService::class.java).putExtra(DeteXService.FLAG_RESTART_SERVICE, true))
        host.run(10_000) { status == ConnectStatus.LOGIN_COMPETE }
        val before = host.activities.size
        host.open(host.launcher)
        host.run(5_000) { host.top is MainActivity }
        // drop(before) keeps only the activities opened by this launch: the splash screen, then
        // main.
        assertEquals(listOf(SplashScreen::class.java, MainActivity::class.java), host.activities.drop(before).map { it.get().javaClass })
        assertEquals(listOf("anna"), server.signedIn())
    }

    @Test
    fun otherDevicesSigningInRenamedAndSigningOutChangeTheListOnScreen() {
        openSignIn()
        signIn("anna", "anna123")
        // The list must start empty so each later change is seen on its own.
        waitRows(UserFragment::class.java, emptyList())
        val clara = peer("clara")
        waitRows(UserFragment::class.java, listOf("Clara"))
        server.renameUser("clara", "Clara K")
        waitRows(UserFragment::class.java, listOf("Clara K"))
        clara.close()
        waitRows(UserFragment::class.java, emptyList())
    }

    @Test
    fun dataexOperationsOnUsersAndGroupsLeaveOutOwnDevice() {
        voice().login("anna", "anna123", "server.example:${server.port}")
        host.run(10_000) { status == ConnectStatus.LOGIN_COMPETE }
        // Builds the app's own ID the same way as the server: the device UUID as bytes, Base64
        // without line breaks.
        val own = Base64.encodeToString(Protocol.uuidToBytes(DeviceUtils.GetDeviceID(host.app)), Base64.NO_WRAP)
        // Each call sends one DATAEX message to every client; type 10 feeds the users subject and
        // type 12 the groups subject.
        fun send(type: Int, op: Int, vararg objects: String) =
            server.sendToAll("""{"MessageID":"DATAEX","DataType":$type,"Operation":$op,"DataObjects":[${objects.joinToString(",")}]}""")
        fun user(id: String, name: String) = """{"ID":"$id","UserName":"$name","UserID":"${name.lowercase()}"}"""
        fun group(id: String, name: String) = """{"ID":"$id","Name":"$name","Priority":1}"""
        fun expect(list: Observable<List<FleetObject>>, names: String) {
            val subject = list as BehaviorSubject
            host.run(5_000) { subject.value?.joinToString { it.objectName } == names }
            assertEquals(names, subject.value!!.joinToString { it.objectName })
        }
        val users = voice().userObservable
        val groups = voice().groupObservable
        // Operation 0 replaces the whole list; anna's own entry is dropped.
        send(10, 0, user(own, "Anna"), user("B", "Boris"), user("C", "Clara"))
        expect(users, "Boris, Clara")
        val held = (users as BehaviorSubject).value!!
        send(10, 1, user(own, "Anna"), user("D", "Dan"))
        expect(users, "Boris, Clara, Dan")
        // The earlier list is unchanged, so an update emits a new list instead of changing the old
        // one.
        assertEquals("Boris, Clara", held.joinToString { it.objectName })
        // Operation 3 renames by ID in place, and an unknown ID is ignored.
        send(10, 3, user("B", "Bob"), user("X", "Nobody"))
        expect(users, "Bob, Clara, Dan")
        // Operation 2 removes by ID.
        send(10, 2, user("C", "Clara"))
        expect(users, "Bob, Dan")
        // A second operation 0 drops every earlier entry.
        send(10, 0, user("E", "Eve"))
        expect(users, "Eve")

        send(12, 0, group("G1", "Dispatch"), group("G2", "Patrol"))
        expect(groups, "Dispatch, Patrol")
        // Operation 1 appends after the existing groups.
        send(12, 1, group("G3", "Night"))
        expect(groups, "Dispatch, Patrol, Night")
        send(12, 3, group("G2", "Patrol 2"))
        expect(groups, "Dispatch, Patrol 2, Night")
        send(12, 2, group("G1", "Dispatch"))
        expect(groups, "Patrol 2, Night")
    }

    @Test
    fun silentServerIsDroppedByPingWatchdogAndSignedInAgain() {
        server.setPingTimeout(6000)
        voice().login("anna", "anna123", "server.example:${server.port}")
        host.run(10_000) { status == ConnectStatus.LOGIN_COMPETE }
        val errors = CopyOnWriteArrayList<Throwable>()
        // Called on the watchdog's thread, before the reconnect is scheduled.
        voice().errorObservable.subscribe { errors.add(it); server.setSilent(false) }
        server.setSilent(true)
        host.run(20_000) { errors.isNotEmpty() }
        // Exactly one TimeoutException must arrive; the subscriber turns silence off, so the
        // reconnect that follows can succeed.
        assertTrue(errors.single() is TimeoutException)
        host.run(10_000) { status == ConnectStatus.LOGIN_COMPETE }
        assertEquals(ConnectStatus.LOGIN_COMPETE, status)
        // After the reconnect the server lists anna once, so the old session is gone.
        assertEquals(listOf("anna"), server.signedIn())
    }
}
