package com.mivovo.ie.core

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.mivovo.ie.MainActivity
import com.mivovo.ie.Steps
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val s = Steps(compose)

    @Before fun start() { s.signedOut(); s.await("Continue with email") }
    @After fun end() = s.signedOut()

    /** Another phone of the account writes the next revision of the home, changed by [change]. */
    private fun otherPhonePushes(id: String, token: String, change: (HomeStore.Data) -> HomeStore.Data) {
        repeat(5) {
            val doc = s.cloud("GET", "/homes/$id", token).body
            val key = CloudCrypto.keyFromDoc(doc.getString("k"))!!
            val (rev, home) = cloudHome(id, token)!!
            val canon = HomeMerge.canonical(HomeStore.cloudJson(change(HomeStore.parse(home)), false))
            val r = s.cloud("POST", "/homes/$id", token, JSONObject().put("rev", rev + 1).put("by", "other-phone")
                .put("blob", CloudCrypto.b64(CloudCrypto.sealHome(key, id, rev + 1, canon))))
            if (r.code == 200) return
        }
        error("the other phone's push kept colliding")
    }

    /** The home document the cloud stand-in holds, opened with its key: (rev, home JSON). */
    private fun cloudHome(homeId: String, token: String): Pair<Long, JSONObject>? {
        val r = s.cloud("GET", "/homes/$homeId", token)
        if (r.code != 200) return null
        val rev = r.body.getLong("rev")
        val key = CloudCrypto.keyFromDoc(r.body.optString("k")) ?: return null
        return rev to JSONObject(CloudCrypto.openHome(key, homeId, rev, CloudCrypto.unb64(r.body.getString("blob"))))
    }

    private fun rooms(home: JSONObject?) = home?.let { HomeStore.parse(it).rooms.map { r -> r.name } }.orEmpty()

    /** A new install on this machine: the app's files and objects start empty; Block Store's copy is kept when [restore]. */
    private fun newInstall(restore: Boolean) {
        Cloud.foreground = false; Cloud.stopListening(); Cloud.timer?.cancel()
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }
        val old = (field(Cloud, "app").get(Cloud) as Context).filesDir
        val now = ApplicationProvider.getApplicationContext<Context>().filesDir
        val kept = (File(old, "blockstore").listFiles().orEmpty().takeIf { restore } ?: emptyArray()).associate { it.name to it.readBytes() }
        for (dir in setOf(old, now)) dir.listFiles()?.forEach { it.deleteRecursively() }
        kept.forEach { (k, v) -> File(now, "blockstore/$k").apply { parentFile!!.mkdirs() }.writeBytes(v) }
        field(Cloud, "app").set(Cloud, null); field(Auth, "file").set(Auth, null); field(Auth, "session").set(Auth, null)
        field(HomeStore, "file").set(HomeStore, null); HomeStore.replaceAll(HomeStore.Data())
        Cloud.cfg = Cloud.Cfg(); Cloud._state.value = Cloud.State.SignedOut()
        compose.activityRule.scenario.recreate()
    }

    /** J11: a local edit is uploaded, another phone's change is pulled and merged, Block Store keeps a copy, a new install restores. */
    @Test fun backupSyncAndRestoreOnNewInstall() {
        newInstall(false)
        s.await("Continue with email")
        val email = s.signIn("backup"); val token = s.token(email)
        val id = Cloud.currentHomeId()!!
        HomeStore.setHomeName("Cabin backup")
        s.until("the name backed up", 40_000) { cloudHome(id, token)?.second?.let { HomeStore.parse(it).homeName } == "Cabin backup" }

        otherPhonePushes(id, token) { it.copy(rooms = it.rooms + Room("rattic001", "Attic")) }
        HomeStore.addRoom("Cellar")
        s.until("both rooms in the cloud", 60_000) { rooms(cloudHome(id, token)?.second).containsAll(listOf("Attic", "Cellar")) }
        s.until("both rooms here", 20_000) { HomeStore.data.value.rooms.map { it.name }.containsAll(listOf("Attic", "Cellar")) }
        s.until("the Block Store copy", 20_000) { runBlocking { Cloud.blockStoreSelfTest() }.let { "\"Cabin backup\"" in it && "6 rooms" in it } }

        newInstall(true)
        s.await("Your home came back from this phone's Google backup")
        assertEquals("Cabin backup", HomeStore.data.value.homeName)
        s.signInEmail(email)
        s.awaitState { it is Cloud.State.SignedIn && !it.pending && it.error == null }
        assertEquals(id, Cloud.currentHomeId())
        assertTrue(HomeStore.data.value.rooms.map { it.name }.containsAll(listOf("Attic", "Cellar")))
    }

    /** J12: in the foreground the live link connects to the broker, and the cloud's notice of another phone's change reaches the screen. */
    @Test fun liveLinkBringsTheCloudsNotices() {
        val email = s.signIn("live"); val token = s.token(email)
        s.until("the live link", 30_000) { LiveLink.connected.value }
        val id = Cloud.currentHomeId()!!
        otherPhonePushes(id, token) { it.copy(homeName = "Lodge by the lake") }
        s.await("Lodge by the lake", 20_000)

        // Bea joins while the link is down; back up, with the home last read over a minute ago, the app reads it again.
        val code = "LIVE" + System.nanoTime()
        assertTrue(s.cloud("POST", "/invites", token, JSONObject().put("h", id).put("code", code)).ok)
        compose.runOnUiThread { Cloud.stopListening() }
        s.until("the link down") { !LiveLink.connected.value }
        assertTrue(s.cloud("POST", "/join", s.otherPerson("bea").second, JSONObject().put("code", code).put("name", "Bea")).ok)
        Cloud.homeReadAt = 0
        compose.runOnUiThread { Cloud.listen() }
        s.until("Bea among the people", 30_000) { Sharing.state.value.people.any { it.name == "Bea" } }
    }
}
