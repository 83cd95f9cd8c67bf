package com.mivovo.ie.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.mivovo.ie.JvmNetwork
import com.mivovo.ie.LanDevice
import com.mivovo.ie.MainActivity
import com.mivovo.ie.Steps
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.CloudApi
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Sharing
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Scenes, people, joining, voice and automations (J20, J30-J33) from MainActivity, on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JvmNetwork::class])
class PeopleJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val s = Steps(rule)

    @After fun stop() { s.stop(); GmsBarcodeScanning.text = null }

    /** Signs in with one LAN device stand-in at [ip] saved in the home as [name], once the app has heard it. */
    private fun homeWithDevice(tag: String, ip: String, name: String, kind: String = "relay"): LanDevice {
        s.signIn(tag)
        val dev = s.lanDevice(ip, kind).also { it.save(name) }
        s.until("$name heard") { DeviceHub.live.value[dev.id]?.caps?.isNotEmpty() == true }
        return dev
    }

    private fun tap(node: SemanticsMatcher, i: Int = 0) {
        rule.onAllNodes(node)[i].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun mine(path: String) = runBlocking { CloudApi.get("/homes/${Cloud.currentHomeId()}$path") }.body

    /** J20: a new scene with one action, renamed, then deleted, on the Scenes tab. */
    @Test fun createsEditsAndDeletesAScene() {
        val id = homeWithDevice("scene", "127.0.0.41", "Desk lamp").id
        s.tab("Home", 1)
        s.tap("New scene")
        s.field("Name").performTextReplacement("Evening")
        s.tap("Add an action")
        s.tap("Desk lamp")
        s.tap("On")
        s.await("Desk lamp")
        s.tap("Save")
        s.await("Evening")
        val scene = HomeStore.data.value.scenes.single()
        assertEquals("Evening" to listOf(id), scene.name to scene.actions.map { it.deviceId })
        rule.onNodeWithContentDescription("Edit").performClick()
        s.await("Edit scene")
        s.field("Name").performTextReplacement("Late evening")
        s.tap("Save")
        s.await("Late evening")
        assertEquals(listOf(scene.copy(name = "Late evening")), HomeStore.data.value.scenes)
        rule.onNodeWithContentDescription("Edit").performClick()
        s.tap("Delete scene")
        s.tap("Delete")
        s.gone("Late evening")
        assertTrue(HomeStore.data.value.scenes.isEmpty())
    }

    /** J30: invite by link with a role, cancel an invite, change a role, remove a person, hand the home over, leave it. */
    @Test fun membersOfTheHome() {
        s.signIn("owner"); val me = Cloud.signedInUid()!!
        val h = Cloud.currentHomeId()!!
        s.tab("Home", 2)
        s.tap("Home members")
        fun invite(role: String): String {
            val before = Sharing.state.value.invites.map { it.code }
            s.tap("Invite someone"); s.tap(role); s.tap("Make the invite")
            s.await("Send this link")
            return Sharing.state.value.invites.map { it.code }.single { it !in before }
        }
        val bea = invite("Member")
        s.tap("Send the link")
        val sent = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Sharing.linkFor(bea), sent.getStringExtra(Intent.EXTRA_TEXT))
        s.tap("Done")
        val cal = invite("Member"); s.tap("Done")
        val dropped = invite("Admin"); s.tap("Done")
        s.await("${dropped.chunked(4).joinToString(" ")} · Admin")
        tap(hasText("Cancel") and hasClickAction(), 2)
        s.gone(dropped.chunked(4).joinToString(" "))
        val (_, owner) = s.otherPerson("x")
        assertEquals(404, s.cloud("GET", "/invites/$dropped", owner).code)

        val (beaId, beaToken) = s.otherPerson("bea")
        val (_, calToken) = s.otherPerson("cal")
        // They join while the app is in the background: the two joins' notices would each have the app read the
        // home, and the older read can land last. Back in the app, People lists them.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(s.cloud("POST", "/join", beaToken, JSONObject().put("code", bea).put("name", "Bea")).ok)
        assertTrue(s.cloud("POST", "/join", calToken, JSONObject().put("code", cal).put("name", "Cal")).ok)
        fun doc() = s.cloud("GET", "/homes/$h", beaToken).body
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        s.await("Cal")
        s.tap("Cal"); s.tap("Remove from home"); s.tap("Remove")
        s.await("Cal was removed.")
        s.until("Cal out of the home") { doc().getJSONArray("members").let { a -> List(a.length()) { a.getString(it) } } == listOf(beaId) }
        s.tap("Bea"); s.tap("Make admin")
        s.await("Bea is an admin now.") // the dialog closes once the app has the cloud's answer
        s.until("Bea an admin") { doc().getJSONObject("roles").optString(beaId) == "admin" }
        s.tap("Bea"); s.tap("Hand the home over"); s.tap("Hand over")
        s.until("Bea the owner") { doc().getString("owner") == beaId }
        s.tap("Leave this home"); s.tap("Leave")
        s.until("me out of the home") { me !in doc().getJSONArray("members").toString() }
        // The app then backs up a fresh home of its own.
        s.until("a home of my own again") { Cloud.currentHomeId() != h && Cloud.signedIn() && Cloud.state.value is Cloud.State.SignedIn }
    }

    /** J31: join another person's home from a scanned invite link; a typed text that is no code is refused. */
    @Test fun joinsAHomeFromAnInvite() {
        val (beaId, bea) = s.otherPerson("host")
        // Bea's home in the cloud as her phone keeps it, and an invite to it.
        val (h, code) = s.beachHouse(bea)
        s.signIn("joiner"); val me = Cloud.signedInUid()!!
        s.tab("Home", 2)
        s.tap("Join a home")
        s.field("Invite code or link").performTextReplacement("hello there")
        s.tap("Continue")
        s.await("That is not an ie invite code or link.")
        GmsBarcodeScanning.text = Sharing.linkFor(code)
        s.tap("Scan the QR code")
        s.await("Join \"Beach house\"")
        s.await("as member, invited by Bea")
        s.tap("Join")
        s.until("the joined home") { Cloud.currentHomeId() == h }
        s.await("Beach house")
        val doc = s.cloud("GET", "/homes/$h", bea).body
        assertEquals(beaId to "[\"$me\"]", doc.getString("owner") to doc.getJSONArray("members").toString())
    }

    /** J31 + J24: a device shared by another person is claimed from its typed link on Join, shows on Home, then is left for good. */
    @Test fun claimsASharedDeviceAndLeavesIt() {
        val (_, bea) = s.otherPerson("sharer")
        // Bea's phone shares its device: her home in the cloud and a share row for one device, as Sharing.shareDevice makes it.
        val h = "shed" + System.nanoTime()
        assertTrue(s.cloud("POST", "/homes", bea, JSONObject().put("id", h)).ok)
        val code = Sharing.newCode()
        assertTrue(s.cloud("POST", "/shares", bea, JSONObject().put("code", code).put("h", h).put("byName", "Bea")
            .put("dev", JSONObject().put("id", "ie-sim-46").put("name", "Shed light").put("model", "IE-SIM").put("kind", "relay"))
            .put("until", 0).put("acc", "a1b2c3d4").put("key", "11".repeat(32))).ok)
        s.signIn("claimer"); val me = Cloud.signedInUid()!!
        s.tab("Home", 2)
        s.tap("Join a home")
        s.field("Invite code or link").performTextReplacement(Sharing.linkFor(code, true))
        s.tap("Continue")
        s.await("A device shared with you")
        s.tap("Add it")
        s.until("the device in the home") { HomeStore.device("ie-sim-46") != null }
        assertEquals(me, s.cloud("GET", "/shares/$code", bea).body.getString("to"))
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("ie-sim-46")
        s.await("SHARED WITH ME")
        val d = HomeStore.device("ie-sim-46")!!
        assertEquals(listOf(code, "a1b2c3d4", "11".repeat(32)), listOf(d.share, d.acc, d.key))
        s.tap("Shed light")
        rule.onNodeWithContentDescription("Device settings").performClick()
        s.tap("Leave this device")
        s.gone("Shed light")
        assertEquals(null, HomeStore.device("ie-sim-46"))
        assertEquals(404, s.cloud("GET", "/shares/$code", bea).code)
        // The left share is over: its link no longer adds the device.
        s.tab("Home", 2)
        s.tap("Join a home")
        s.field("Invite code or link").performTextReplacement(Sharing.linkFor(code, true))
        s.tap("Continue")
        s.tap("Add it")
        s.await("This link is not valid any more")
        assertEquals(null, HomeStore.device("ie-sim-46"))
    }

    /** J32: Remote & Voice on gives the device a cloud access and tells the cloud; the assistant app opens; off takes it back. */
    @Test fun voiceOnAndOff() {
        val dev = homeWithDevice("voice", "127.0.0.44", "Hall lamp", "dimmer")
        val id = dev.id
        s.tab("Home", 2)
        s.tap("Remote & Voice")
        tap(isToggleable())
        s.await("Open Alexa app")
        assertEquals(true, mine("/voice").optBoolean("on"))
        assertTrue(mine("/voice").getJSONObject("ids").has(id))
        assertTrue(dev.log().contains("set _acc = add:"))
        s.tap("Open Alexa app")
        assertEquals("https://play.google.com/store/apps/details?id=com.amazon.dee.app",
            shadowOf(rule.activity).nextStartedActivity.dataString)
        tap(isToggleable())
        s.gone("Open Alexa app")
        assertEquals(false, mine("/voice").optBoolean("on"))
        assertTrue(dev.log().contains("set _acc = del:"))
    }

    /** J33: an arrive-home automation made on the Scenes tab, switched off, changed to a time of day, then deleted. */
    @Test fun automations() {
        val id = homeWithDevice("auto", "127.0.0.45", "Porch light").id
        fun rules() = mine("/automations").getJSONArray("list")
        s.startup()
        s.tab("Home", 1)
        s.tap("New automation")
        s.tap("I arrive home")
        s.tap("Porch light")
        s.tap("Save")
        s.await("When I arrive home")
        val made = rules().getJSONObject(0)
        assertEquals("home arrive ${Cloud.signedInUid()} $id 1", made.getJSONObject("when").let { "${it["t"]} ${it["e"]} ${it["u"]}" } +
            made.getJSONArray("then").getJSONObject(0).let { " ${it["d"]} ${it["v"]}" })
        tap(isToggleable())
        s.until("the rule off") { !rules().getJSONObject(0).getBoolean("on") }
        s.tap("When I arrive home")
        s.tap("At a time")
        s.tap("Save")
        s.until("the rule at a time") { rules().getJSONObject(0).getJSONObject("when").optString("t") == "time" }
        assertEquals(18 * 60 + 30, rules().getJSONObject(0).getJSONObject("when").getInt("m"))
        val name = rules().getJSONObject(0).getString("name")
        s.tap(name)
        s.tap("Delete automation")
        s.gone(name)
        assertEquals(0, rules().length())
    }
}
