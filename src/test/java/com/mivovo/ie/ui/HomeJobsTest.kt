package com.mivovo.ie.ui

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.lifecycleScope
import com.mivovo.ie.MainActivity
import com.mivovo.ie.JvmNetwork
import com.mivovo.ie.Steps
import org.robolectric.annotation.Config
import android.net.Uri
import androidx.test.platform.app.InstrumentationRegistry
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.CloudApi
import com.mivovo.ie.core.Sharing
import org.json.JSONObject
import androidx.compose.runtime.mutableStateOf
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import java.time.Duration
import java.io.File
import kotlinx.coroutines.runBlocking
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Scene
import com.mivovo.ie.core.SceneAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp", shadows = [JvmNetwork::class])
class HomeJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val s = Steps(rule)

    /** A device the home holds whose host answers nothing. */
    private fun addGone() = HomeStore.addDevice(SavedDevice(id = "ie-gone-${System.nanoTime()}", name = "Gone lamp", roomId = null,
        model = "d1", kind = "dimmer", key = "00".repeat(32), host = "127.0.0.99:8080", fw = "1.0", addedAt = System.currentTimeMillis()))

    /** The device stand-in, added the way the Developer card adds a simulator by host:port. */
    private fun addHall(host: String = "127.0.0.10:8080"): String? {
        val msg = mutableStateOf<String?>(null)
        DeveloperAddAction(CoroutineScope(Dispatchers.IO), mutableStateOf(host), msg)()
        s.until("the simulator answered", 20_000) { msg.value != null }
        return msg.value
    }

    /** The device stand-in's power as it holds it. */
    private fun power(): String = JSONObject(URL("http://127.0.0.10:8080/ie/state").readText()).getJSONObject("vals").optString("power")

    /** Stops the hub and, once a beacon its listener had taken in is handed on, forgets what it held. */
    private fun hubUnheard() { DeviceHub.stopForSwitch(); Thread.sleep(3_000); DeviceHub.stopForSwitch() }

    /** J19: All on and All off from Home's row and a scene from its Scenes tile, each reaching the stand-in. */
    @Test fun allOnAndScene() {
        s.signUp(); addHall()
        HomeStore.saveScene(Scene("shellsc1", "Film night", "film", 0, listOf(SceneAction(s.hall, "power", "1", "On"))))
        s.await("All on")
        // No capability is keyed "power" (Ie1.parseCaps reads its fields under ""), so All on and All off
        // leave out a device the hub holds online: the hub is stopped, as before it first hears the device.
        hubUnheard()
        s.tap("All on"); s.until("wait", 20_000) { power() == "1" }
        s.until("All on ended") { s.has("All on", sub = false) } // All off is ignored while All on still runs
        s.tap("All off"); s.until("wait", 20_000) { power() == "0" }
        s.tab("Home", 1); s.await("Film night")
        s.tap("Film night"); s.until("wait", 20_000) { power() == "1" }
    }

    /** J26: All devices lists every device; the chips narrow it to online or offline; no update chip without a verified list. */
    @Test fun allDevicesFilters() {
        s.signUp(); addHall(); addGone()
        s.tab("Home", 2); s.tap("All devices"); s.await("All 2")
        s.until("wait", 20_000) { s.has("Online 1") }
        assertTrue(s.has("Hall light") && s.has("Gone lamp"))
        s.tap("Online 1"); s.until("wait", 5_000) { !s.has("Gone lamp") }; assertTrue(s.has("Hall light"))
        s.tap("Offline 1"); s.until("wait", 5_000) { !s.has("Hall light") }; assertTrue(s.has("Gone lamp"))
        s.tap("All 2"); s.await("Hall light")
        assertFalse(s.has("Updates"))
    }

    /** J38: the strangers banner while a device answers that the home lacks; the run banner of a run that missed a device. */
    @Test fun noticesAndBanners() {
        s.signUp()
        s.await("paired with another phone")
        addHall(); addGone()
        s.until("strangers banner gone") { !s.has("paired with another phone") }
        hubUnheard() // the hall light as yet unheard: see allOnAndScene
        // No wait for idle after the tap: the run's banner goes 6 s after the run ends, and a wait for idle may pass it.
        s.await("All on"); rule.onAllNodesWithText("All on").onLast().performClick()
        s.await("All on: 1 of 2 done.", 60_000)
    }

    /** J39: help, privacy and shop rows on Me open their addresses in a viewer. */
    @Test fun helpPrivacyShopLinks() {
        s.signUp(); s.tab("Home", 2)
        val seen = mutableListOf<String>()
        for (row in listOf("Help and support", "Privacy policy", "store.example")) {
            s.tap(row)
            val i = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, i.action); seen += i.dataString!!
        }
        assertEquals(listOf("https://shop.example/app/help/", "https://shop.example/app/privacy/", "https://store.example/"), seen)
    }

    /** J40: the Developer card's actions: add a simulator by host:port, a host with none, the Block Store self-test. */
    @Test fun developerTools() {
        s.signUp()
        assertEquals("No simulator answered at 127.0.0.99:8080", addHall("127.0.0.99:8080"))
        assertEquals("Added Hall light", addHall())
        assertEquals("127.0.0.10:8080", HomeStore.device(s.hall)?.host)
        s.await("Hall light")
        val msg = mutableStateOf<String?>(null)
        rule.runOnUiThread { DeveloperSelfTestAction(rule.activity.lifecycleScope, msg)() }
        s.until("wait", 20_000) { msg.value != null }
        assertTrue(msg.value, msg.value!!.startsWith("OK: "))
    }

    /**
     * A tap, then frames by hand with the main looper turning between them. A focused field's cursor blinks for ever
     * on the test clock (a delay loop), so while a dialog's field has focus the clock does not advance by itself.
     */
    private fun press(text: String, sub: Boolean = false) {
        s.await(text); rule.onAllNodesWithText(text, substring = sub).onLast().performClick()
        repeat(30) { rule.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    /** J13: Me's home card opens the rename; the new name is stored and heads Home and Me. */
    @Test fun renameHome() {
        s.signUp(); s.tab("Home", 2)
        rule.mainClock.autoAdvance = false
        press("tap to rename", sub = true)
        rule.onNode(hasSetTextAction()).performTextReplacement("Lake house")
        press("Save")
        rule.mainClock.autoAdvance = true
        assertEquals("Lake house", HomeStore.data.value.homeName)
        s.await("Lake house"); s.tab("Me", 0); s.await("Lake house  ▾")
    }

    /** J14: the switcher makes a second home, opens the first again, then deletes the second in the cloud. */
    @Test fun switchCreateDeleteHomes() {
        s.signUp()
        val first = Cloud.currentHomeId()!!; val name = HomeStore.data.value.homeName
        s.tap("$name  ▾"); s.tap("New home")
        rule.onNode(hasSetTextAction()).performTextReplacement("Cabin")
        s.tap("Make it")
        s.until("Cabin made and open") { s.has("Cabin  ▾") && !s.has("Your homes") }
        val cabin = Cloud.currentHomeId()!!
        assertEquals(setOf(first, cabin), Cloud.homes.value.map { it.id }.toSet())
        s.tap("Cabin  ▾"); s.tap(name)
        s.until("the first home open again") { s.has("$name  ▾") && !s.has("Your homes") }
        assertEquals(first, Cloud.currentHomeId())
        s.tap("$name  ▾"); s.tap("Delete"); s.tap("Delete")
        s.until("Cabin deleted") { Cloud.homes.value.map { it.id } == listOf(first) && !s.has("Cabin") }
        assertEquals(404, runBlocking { CloudApi.get("/homes/$cabin") }.code)
    }

    /** J15: rooms added, renamed and deleted on Me; Home's chips narrow the cards to one room. */
    @Test fun roomsAndFilter() {
        s.signUp(); addHall()
        s.tab("Home", 2); s.tap("Home and rooms")
        rule.mainClock.autoAdvance = false
        press("Add room")
        rule.onNode(hasSetTextAction()).performTextReplacement("Attic")
        press("Add")
        press("Attic")
        rule.onNode(hasSetTextAction()).performTextReplacement("Loft")
        press("Save")
        val loft = HomeStore.data.value.rooms.single { it.name == "Loft" }
        HomeStore.moveDevice(s.hall, loft.id)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.mainClock.autoAdvance = true
        s.tab("Me", 0)
        rule.onNode(hasText("Bedroom") and hasClickAction()).performClick()
        s.await("No devices in this room yet."); assertFalse(s.has("Hall light"))
        rule.onNode(hasText("Loft") and hasClickAction()).performClick()
        s.await("Hall light")
        s.tab("Home", 2); s.tap("Home and rooms")
        rule.mainClock.autoAdvance = false
        press("Loft")
        press("Delete")
        rule.mainClock.autoAdvance = true
        s.tap("Delete")
        s.until("Loft deleted") { HomeStore.data.value.rooms.none { it.id == loft.id } && !s.has("Loft") }
        assertEquals(null, HomeStore.device(s.hall)?.roomId)
        // A room named like the section of devices in no room: All lists both.
        addGone(); HomeStore.moveDevice(HomeStore.data.value.devices.single { it.name == "Gone lamp" }.id, HomeStore.addRoom("Other")!!.id)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        s.tab("Me", 0); s.tap("All")
        s.await("Gone lamp"); s.await("Hall light")
    }

    /** J38: the owner of a joined home removes this phone's person: Home says so, and a tap on the notice clears it. */
    @Test fun removedNoticeDismissed() {
        val (_, bea) = s.otherPerson("bea")
        val (h, code) = s.beachHouse(bea)
        s.signUp()
        rule.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity,
                Intent(Intent.ACTION_VIEW, Uri.parse(Sharing.linkFor(code))))
        }
        s.await("invited by Bea"); s.tap("Join")
        val me = Cloud.signedInUid()
        // The app hears the home's notices once its live link has subscribed to them.
        s.until("listening in the joined home") { s.has("Beach house  ▾") &&
            File(Steps.stubs, "cloud.log").readLines().any { "subscribed" in it && "ie/h/$h/n" in it && "ie/u/$me/n" in it } }
        val t0 = System.currentTimeMillis()
        assertTrue(s.cloud("POST", "/homes/$h/remove", bea, JSONObject().put("uid", me)).ok)
        // The app backs up a fresh home of its own meanwhile, behind the sign-in wall's busy page, which takes a tap.
        s.until("the notice, the wall gone") { s.has("You are no longer in \"Beach house\"") &&
            (Cloud.state.value as? Cloud.State.SignedIn)?.let { !it.pending && it.lastSync >= t0 } == true && !s.has("Backing up") }
        s.tap("You are no longer in", sub = true)
        s.until("notice gone") { !s.has("You are no longer in") }
        assertEquals(null, Cloud.notice.value)
    }
}
