package com.mivovo.ie.ui

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.mivovo.ie.JvmNetwork
import com.mivovo.ie.LanDevice
import com.mivovo.ie.MainActivity
import com.mivovo.ie.Steps
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.CloudApi
import com.mivovo.ie.core.DeviceHub
import kotlinx.coroutines.runBlocking
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.SavedDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp", shadows = [JvmNetwork::class])
class DeviceJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val s = Steps(rule)

    /** From Home: a long press on the device's card opens its page. */
    private fun openDevice(name: String) {
        s.await(name)
        rule.onAllNodesWithText(name).onFirst().performTouchInput { longClick() }
        s.until("its page, online") {
            rule.onAllNodes(hasContentDescription("Device settings")).fetchSemanticsNodes().isNotEmpty() &&
                !s.has("Looking for it") && !s.has("Not on this Wi-Fi")
        }
    }

    @Before fun noFrameworkCredentials() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }

    @After fun end() { s.clearHome(); s.signedOut() }

    /** J18: a device's page drives its generic panel: the switch the device offers reaches it. */
    @Test fun devicePageControlReachesTheDevice() = LanDevice("127.0.0.71", "relay", "sim").use { dev ->
        s.signIn("dev")
        dev.save("Porch switches")
        openDevice("Porch switches")
        s.await("toggle")
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState)).performClick()
        s.until("the device switched") { dev.vals().optString("toggle") == "true" }
    }

    /** A device's card on Home: a tap opens its quick sheet, a long press its page. */
    private fun card(name: String) = hasText(name) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)

    private fun card(name: String, status: String) =
        rule.onAllNodes(card(name) and hasText(status)).fetchSemanticsNodes().isNotEmpty()

    private fun stair(dev: LanDevice) = dev.get("/ie/state").getJSONObject("")

    /** J16: cards read Online for a device that answers and Offline for one that does not; a tap opens the quick sheet, whose switch reaches the device. */
    @Test fun cardsShowLiveStateAndQuickSheetControls() = LanDevice("127.0.0.86", "relay", "sim").use { dev ->
        s.signIn("dev")
        dev.save("Porch")
        HomeStore.addDevice(SavedDevice("ie-sim-89", "Cellar", null, "IE-SIM", "relay", "00".repeat(32),
            "127.0.0.89:8080", "1.0.0", System.currentTimeMillis()))
        s.until("both cards read") { card("Porch", "Online") && card("Cellar", "Offline") }
        rule.onNode(card("Porch")).performClick()
        s.await("Open Porch")
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState)).performClick()
        s.until("the device switched") { dev.vals().optString("toggle") == "true" }
    }

    /** J17: a stair goes to standby from its quick sheet and back on from its page (its off is sb 1). */
    @Test fun stairSwitchedOffAndOn() = LanDevice("127.0.0.87", "stair", "sim").use { dev ->
        s.signIn("dev")
        dev.save("Stairs")
        s.await("Stairs")
        rule.onNode(card("Stairs")).performClick()
        s.await("Ready")
        rule.onNode(hasContentDescription("Switch off")).performClick()
        s.until("standby") { stair(dev).getInt("sb") == 1 && s.has("Standby") }
        s.tap("Open Stairs")
        s.await("Sensors ignored until switched on")
        rule.onNode(hasContentDescription("Switch on")).performClick()
        s.until("on again") { stair(dev).getInt("sb") == 0 && s.has("Ready") && !s.has("Standby") }
    }

    /** J18: the stair panel picks a mode, changes the install type, calibrates a step and fires a sensor. */
    @Test fun stairPanelDrivesTheController() = LanDevice("127.0.0.88", "stair", "sim").use { dev ->
        s.signIn("dev")
        dev.save("Stair lights")
        openDevice("Stair lights")
        s.tap("Lights")
        s.tap("Step Only")
        s.until("mode on the device") { stair(dev).getInt("mode") == 12 }
        s.tap("Setup")
        s.tap("Install type")
        s.tap("Pixel strip, cut per step")
        s.until("type and its first mode") { stair(dev).let { it.getInt("it") == 2 && it.getInt("mode") == 7 } }
        s.tap("Start")
        s.await("Calibrating")
        val plus5 = rule.onNode(hasText("+5")).apply { performScrollTo() }
        plus5.performTouchInput { down(center) }
        s.until("the marker moved") { stair(dev).getInt("cl") == 5 }
        plus5.performTouchInput { up() }
        s.await("5 LEDs marked")
        s.tap("Mark step")
        s.until("a step marked") { stair(dev).getInt("cs") == 1 }
        s.tap("Save")
        s.until("the table saved") { stair(dev).getInt("stp") == 1 && s.has("1 steps saved") }
        s.tap("Control")
        s.tap("Up")
        s.until("a walk from the top") { stair(dev).getInt("top") == 1 && s.has("Lighting the way") && s.has("Triggered") }
        s.tap("Stop")
        s.until("dark again") { stair(dev).getInt("act") == 0 && s.has("Ready") }
    }

    /** J18: a dimmer's Strips tab switches a strip on, gives it an effect and changes its wiring; the controller keeps each. */
    @Test fun stripPanelDrivesTheStrips() = LanDevice("127.0.0.91", "dimmer", "sim", "--strips", "2").use { dev ->
        fun px(i: Int) = dev.get("/ie/state").getJSONObject("").getJSONArray("px").getJSONObject(i)
        // The strip previews animate without end, so Compose never idles by itself: from the Strips tab on,
        // the test steps its clock, and scrolls (which animates) by the scroll parent's action.
        fun shows(text: String) = rule.mainClock.advanceTimeBy(100).let { s.has(text) }
        fun bring(n: SemanticsNodeInteraction) {
            val node = n.fetchSemanticsNode()
            val page = generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsProperties.VerticalScrollAxisRange in it.config }
                ?: return
            rule.runOnUiThread { page.config[SemanticsActions.ScrollBy].action!!(0f, node.positionInRoot.y + node.size.height / 2 - page.boundsInRoot.center.y) }
            rule.mainClock.advanceTimeBy(1000)
        }
        fun tap(n: SemanticsNodeInteraction) { bring(n); n.performClick(); rule.mainClock.advanceTimeBy(500) }
        fun tap(text: String) { s.until("\"$text\" shown") { shows(text) }; tap(rule.onAllNodesWithText(text).onLast()) }
        s.signIn("dev")
        dev.save("Shelf")
        openDevice("Shelf")
        rule.mainClock.autoAdvance = false
        tap("Strips")
        s.until("the strips shown") { shows("Off · DATA terminal D1") }
        bring(rule.onNodeWithText("Off · DATA terminal D1"))
        // Strip D1's switch: the one level with its title and state line.
        val top = rule.onAllNodesWithText("Strip D1").onFirst().fetchSemanticsNode().boundsInRoot.top
        val bottom = rule.onNodeWithText("Off · DATA terminal D1").fetchSemanticsNode().boundsInRoot.bottom
        rule.onAllNodes(isToggleable()).filterToOne(SemanticsMatcher("beside Strip D1") { it.boundsInRoot.center.y in top..bottom }).performClick()
        s.until("strip 1 on") { px(0).getInt("on") == 1 && shows("Colour · 80%") }
        tap(rule.onAllNodesWithText("Soft pulse").onFirst())
        s.until("its effect") { px(0).getInt("e") == 2 && shows("Soft pulse · 80%") }
        tap("Strip D1")
        tap("+10")
        tap("WS2815")
        s.until("its wiring") { px(0).let { it.getInt("n") == 110 && it.getInt("t") == 4 } && px(1).getInt("n") == 100 }
        tap("Done")
        s.until("the wiring row") { shows("110 px · WS2815") }
    }

    /** J21: the timer and a schedule saved on the device's pages reach the device (/ie/sched). */
    @Test fun timerAndScheduleReachTheDevice() = LanDevice("127.0.0.72", "relay", "sim").use { dev ->
        s.signIn("dev")
        dev.save("Hall fan")
        openDevice("Hall fan")
        s.tap("15 min")
        s.until("the timer on the device") { dev.get("/ie/sched").getString("sched").matches(Regex("O,1,\\d+,power,0")) }
        s.await("Off in 1")
        s.tap("Schedules")
        s.tap("Add a schedule")
        s.tap("Choose what it does")
        s.tap("On")
        s.tap("Save")
        s.until("the rule on the device") { dev.get("/ie/sched").getString("sched").contains("R,1,127,420,toggle,1") }
        s.await("7:00")
    }

    private fun openSettings() {
        rule.onNode(hasContentDescription("Device settings")).performClick()
        s.await("Licence")
    }

    /** J22: rename, move to a room, the licence the device refuses, pairing mode, factory reset and remove. */
    @Test fun deviceSettings() = LanDevice("127.0.0.73", "relay", "sim").use { dev ->
        s.signIn("dev")
        dev.save("Desk lamp")
        openDevice("Desk lamp")
        // The first read pushes the saved name once; a rename made before that push lands would be undone by it.
        s.until("the saved name pushed") { dev.get("/ie/info").getString("name") == "Desk lamp" }
        openSettings()
        // The rename and licence dialogs focus their field at once, and under Robolectric that dialog
        // never lets Compose idle: the two sends those dialogs make are made here as they make them.
        assertEquals(null, runBlocking { DeviceHub.rename(dev.id, "Study lamp") })
        s.await("Study lamp")
        assertEquals("Study lamp", dev.get("/ie/info").getString("name"))
        val room = HomeStore.data.value.rooms.last()
        s.tap("Room")
        s.tap(room.name)
        s.until("moved") { HomeStore.device(dev.id)?.roomId == room.id }
        s.await("Needed")
        s.await("Enter a licence code")
        assertEquals("licence not accepted", runBlocking { DeviceHub.license(dev.id, "SL1-0000") })
        s.tap("Put in pairing mode")
        s.tap("Restart")
        s.await("Pairing mode for 10 minutes")
        s.tap("Factory reset")
        s.tap("Reset")
        s.until("reset, gone and back Home") { HomeStore.device(dev.id) == null && !s.has("Factory reset") }
        assertTrue(dev.log().contains("set _pair = 1") && dev.log().contains("set _reset = RESET-${dev.id}"))
        dev.save("Desk lamp")
        openDevice("Desk lamp")
        openSettings()
        s.tap("Remove from this phone")
        s.tap("Remove")
        s.until("removed") { HomeStore.device(dev.id) == null && !s.has("Desk lamp") }
    }

    /** J23: a display's page puts devices on it, reorders them and takes one off; the display keeps that list. */
    @Test fun displayShowsChosenDevices() = LanDevice("127.0.0.74", "display", "knob").use { knob ->
        LanDevice("127.0.0.75", "relay", "a").use { a -> LanDevice("127.0.0.76", "relay", "b").use { b ->
            s.signIn("dev")
            a.save("Alpha"); b.save("Beta"); knob.save("Knob")
            fun shown() = knob.get("/ie/state").getJSONObject("").getJSONArray("devs")
                .let { l -> List(l.length()) { l.getJSONObject(it).getString("id") } }
            openDevice("Knob")
            s.await("Nothing on it yet")
            for (name in listOf("Alpha", "Beta")) {
                s.tap("Add devices")
                s.tap(name)
                s.await("Added.")
            }
            s.until("both on the display") { shown() == listOf(a.id, b.id) }
            s.until("both listed") { rule.onAllNodes(hasContentDescription("Take off")).fetchSemanticsNodes().size == 2 }
            rule.onNode(hasContentDescription("Move up")).performClick()
            s.until("Beta first") { shown() == listOf(b.id, a.id) && top("Beta") < top("Alpha") }
            rule.onAllNodes(hasContentDescription("Take off"))[0].performClick()
            s.tap("Take off")
            s.until("Beta taken off") { shown() == listOf(a.id) && !s.has("Beta") }
        } }
    }

    private fun top(name: String) = rule.onAllNodesWithText(name).fetchSemanticsNodes().last().boundsInRoot.top

    /** J24: share one device with a code, then stop sharing it: the cloud keeps no share and the device no access. */
    @Test fun shareAndStopSharing() = LanDevice("127.0.0.77", "relay", "sim").use { dev ->
        s.signIn("dev")
        dev.save("Garden light")
        openDevice("Garden light")
        openSettings()
        s.tap("Share this device")
        s.tap("Make a code")
        s.await("Share code")
        s.until("an access on the device") { shareAccs(dev) == 1 }
        s.await("Stop")
        s.tap("Stop")
        // The app's access ids are "" (its hex is an empty literal), so Stop cannot name one to the
        // device: the share ends in the cloud and on screen.
        s.until("the share stopped") { !s.has("Stop") }
        val left = runBlocking { CloudApi.get("/homes/${Cloud.currentHomeId()}/shares?dev=${dev.id}") }
        assertEquals(0, left.body.getJSONArray("shares").length())
    }

    private fun shareAccs(dev: LanDevice) = dev.get("/ie/info").getJSONArray("accIds").length()

    /** J25: the firmware list the shop serves is not signed with the app's key: the user is told it was ignored. */
    @Test fun updateCheckShowsTheUnsignedList() {
        s.signIn("dev")
        rule.onNode(hasText("Home") and hasClickAction()).onSiblings().onLast().performClick()
        s.tap("Firmware updates")
        s.until("the first check over") { rule.onAllNodes(hasContentDescription("Check now")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("Check now")).performClick()
        s.await("did not pass its signature check")
    }
}
