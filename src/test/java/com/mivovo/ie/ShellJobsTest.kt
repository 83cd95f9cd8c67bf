package com.mivovo.ie

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.Sharing
import com.mivovo.ie.core.Updates
import com.mivovo.ie.core.Voice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp", shadows = [JvmNetwork::class])
class ShellJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val s = Steps(rule)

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
        val (_, bea) = s.otherPerson("bea")
        val (_, code) = s.beachHouse(bea)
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
            // Turned, the app stays on Home: the link it opened with was used.
            app.recreate(); rule.waitForIdle()
            assertTrue(s.has("  ▾"))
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
