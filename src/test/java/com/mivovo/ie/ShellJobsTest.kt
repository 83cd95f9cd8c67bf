package com.mivovo.ie

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Sharing
import com.mivovo.ie.core.Updates
import com.mivovo.ie.core.Voice
import com.mivovo.ie.core.JobSteps
import com.mivovo.ie.ui.DeveloperAddAction
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import android.net.Network
import java.net.URLConnection

/** Robolectric's Network.openConnection needs libcore's InetAddress.getAllByNameOnNet, which this JVM lacks. */
@Implements(Network::class)
class PlainNetwork : ShadowNetwork() {
    @Implementation fun openConnection(url: URL): URLConnection = url.openConnection()
}

/** Steps on the app's screens and on the stand-ins (stubs/README.md) for the shell and home tests. */
class Shell(val rule: AndroidComposeTestRule<*, *>) {
    val stubs = File(System.getProperty("jdk.net.hosts.file")!!).parentFile!!
    val hall = "ie-sim-10"

    fun has(text: String, sub: Boolean = true) =
        rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()

    // Work on the app's main thread (delays included) runs while this waits.
    fun until(what: String, ms: Long = 30_000, ok: () -> Boolean) = try {
        rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); ok() }
    } catch (e: Throwable) {
        val roots = rule.onAllNodes(isRoot())
        throw AssertionError("$what did not happen:\n" +
            List(roots.fetchSemanticsNodes().size) { roots[it].printToString(60) }.joinToString("\n"), e)
    }

    fun await(text: String, ms: Long = 30_000) = until("\"$text\" shown", ms) { has(text) }

    fun tap(text: String, sub: Boolean = false) {
        await(text, 10_000)
        val n = rule.onAllNodesWithText(text, substring = sub).onLast()
        runCatching { n.performScrollTo() }
        n.performClick(); rule.waitForIdle()
    }

    /** The bottom-bar button [to] (0 Home, 1 Scenes, 2 Me), found beside the open tab [from]. */
    fun tab(from: String, to: Int) {
        rule.onNode(hasText(from, substring = false) and hasClickAction()).onParent().onChildren()
            .filter(hasClickAction())[to].performClick()
        rule.waitForIdle()
    }

    fun signedOut() {
        until("sign-in settled") { Cloud.state.value !is Cloud.State.Working }
        if (Cloud.state.value !is Cloud.State.SignedOut) Cloud.signOut()
        until("signed out") { Cloud.state.value is Cloud.State.SignedOut }
    }

    /** A fresh account made through Cloud's own sign-up and email code; backed up, and on Home unless [home] is false. */
    fun signUp(home: Boolean = true): String {
        signedOut(); await("Continue with email")           // the wall: the brand intro is over
        val t0 = System.currentTimeMillis()
        HomeStore.replaceAll(HomeStore.Data())              // as on a fresh install: an empty home
        val email = "shell-${System.nanoTime()}@mail.example"
        Cloud.createAccount(email, "password-123") {}
        until("the code asked") { Cloud.state.value is Cloud.State.VerifyEmail }
        val code = File(stubs, "codes.log").readLines().last { it.startsWith("signup $email ") }.substringAfterLast(' ')
        Cloud.confirmEmail(code) {}
        // Backed up since this sign-up; a Block Store save that an earlier sign-out left waiting may keep it pending.
        until("signed in and backed up", 60_000) {
            (Cloud.state.value as? Cloud.State.SignedIn)?.let { !it.pending || it.lastSync >= t0 } == true }
        if (home) await("  ▾")
        return email
    }

    /** Runs an app call off the main thread (the test's own), the main looper turning meanwhile. */
    fun <T> io(block: suspend () -> T): T {
        var r: Result<T>? = null
        CoroutineScope(Dispatchers.IO).launch { r = runCatching { block() } }
        until("the call's end", 60_000) { r != null }
        return r!!.getOrThrow()
    }

    /** The device stand-in, added the way the Developer card adds a simulator by host:port. */
    fun addHall(host: String = "127.0.0.10:8080"): String? {
        val msg = mutableStateOf<String?>(null)
        DeveloperAddAction(CoroutineScope(Dispatchers.IO), mutableStateOf(host), msg)()
        until("the simulator answered", 20_000) { msg.value != null }
        return msg.value
    }

    /** The device stand-in's power as it holds it. */
    fun power(): String = JSONObject(URL("http://127.0.0.10:8080/ie/state").readText()).getJSONObject("vals").optString("power")
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp", shadows = [PlainNetwork::class])
class ShellJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val s = Shell(rule)

    /** J0: the tabs, onStart's hub / voice / update check, onStop stopping them, back popping a route. */
    @Test fun startTabsLifecycleAndBack() {
        s.signUp()
        // DeviceHub, started by onStart, hears the stand-in's beacon: a device not in this home.
        s.await("paired with another phone")
        // onStart's update check: the shop stand-in's list never verifies.
        s.until("the update check") { Updates.catalog.value.error == "The update list did not pass its signature check, so it was ignored." }
        s.tab("Home", 1); s.await("Back on, as they were")
        s.tab("Scenes", 2); s.await("tap to rename")
        s.tap("All devices"); s.await("No devices yet")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        s.await("tap to rename"); assertFalse(s.has("No devices yet"))
        // onStop stops the hub (no beacon is heard any more) and the cloud's foreground work.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(Cloud.foreground)
        // A beacon already taken in before the stop is still handed on: the listener sees the cancel within 400 ms (3 s allowed under load).
        Thread.sleep(3_000)
        val heard = DeviceHub.strangers.value[s.hall]!!.second
        Thread.sleep(7_000); assertEquals(heard, DeviceHub.strangers.value[s.hall]!!.second)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        s.until("hub and voice restarted") { DeviceHub.strangers.value[s.hall]!!.second > heard && Voice.state.value.loaded }
        assertTrue(Cloud.foreground)
    }

    /** J1: the app opened from a join link while signed out shows that invite on the Join screen once signed in. */
    @Test fun openedJoinLinkShowsJoin() {
        val j = JobSteps(rule)
        val (_, bea) = j.otherPerson("bea")
        val (_, code) = j.beachHouse(bea)
        s.signedOut()
        // The app starts again, this time from the link: the rule's activity is closed first, so one screen is up.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(Sharing.linkFor(code)), rule.activity.application, MainActivity::class.java)
        rule.activityRule.scenario.close()
        ActivityScenario.launch<MainActivity>(link).use { app ->
            s.signUp(home = false)
            s.await("Join \"Beach house\"")
            s.await("as member, invited by Bea")
            assertFalse(s.has("Could not read the invite"))
            app.onActivity { assertNull(it.link.value) }
            // Back leaves the Join screen for Home.
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            s.await("  ▾")
        }
    }

    /** J2: signed out, the sign-in wall covers the app with no way past it; signing in lifts it for good. */
    @Test fun firstRunWallUntilSignedIn() {
        s.signedOut()
        s.await("Sign in to use ie")
        assertFalse(s.has("Not now"))
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle(); assertTrue(s.has("Sign in to use ie"))
        s.signUp()
        assertFalse(Cloud.welcome.value)
        assertFalse(s.has("Welcome to ie")); assertFalse(s.has("Continue with email"))
    }
}
