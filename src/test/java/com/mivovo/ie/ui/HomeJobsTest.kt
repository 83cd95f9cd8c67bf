package com.mivovo.ie.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.lifecycleScope
import com.mivovo.ie.MainActivity
import com.mivovo.ie.PlainNetwork
import com.mivovo.ie.Shell
import org.robolectric.annotation.Config
import com.mivovo.ie.core.Cloud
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
@Config(qualifiers = "w400dp-h900dp", shadows = [PlainNetwork::class])
class HomeJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val s = Shell(rule)

    /** A device the home holds whose host answers nothing. */
    private fun addGone() = HomeStore.addDevice(SavedDevice(id = "ie-gone-${System.nanoTime()}", name = "Gone lamp", roomId = null,
        model = "d1", kind = "dimmer", key = "00".repeat(32), host = "127.0.0.99:8080", fw = "1.0", addedAt = System.currentTimeMillis()))

    /** J19: All on from Home's row and a scene from its Scenes tile, each reaching the stand-in. */
    @Test fun allOnAndScene() {
        s.signUp(); s.addHall()
        HomeStore.saveScene(Scene("shellsc1", "Film night", "film", 0, listOf(SceneAction(s.hall, "power", "0", "Off"))))
        s.await("All on")
        s.tap("All on"); s.until("wait", 20_000) { s.power() == "1" }
        s.tab("Home", 1); s.await("Film night")
        s.tap("Film night"); s.until("wait", 20_000) { s.power() == "0" }
    }

    /** J26: All devices lists every device; the chips narrow it to online or offline; no update chip without a verified list. */
    @Test fun allDevicesFilters() {
        s.signUp(); s.addHall(); addGone()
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
        s.addHall(); addGone()
        s.until("strangers banner gone") { !s.has("paired with another phone") }
        s.tap("All on"); s.await("All on: 1 of 2 done.", 60_000)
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
        assertEquals("No simulator answered at 127.0.0.99:8080", s.addHall("127.0.0.99:8080"))
        assertEquals("Added Hall light", s.addHall())
        assertEquals("127.0.0.10:8080", HomeStore.device(s.hall)?.host)
        s.await("Hall light")
        val msg = androidx.compose.runtime.mutableStateOf<String?>(null)
        rule.runOnUiThread { DeveloperSelfTestAction(rule.activity.lifecycleScope, msg)() }
        s.until("wait", 20_000) { msg.value != null }
        assertTrue(msg.value, msg.value!!.startsWith("OK: ") || msg.value!!.startsWith("No Block Store copy yet"))
    }
}
