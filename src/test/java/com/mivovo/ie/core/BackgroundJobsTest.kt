package com.mivovo.ie.core

import android.net.Network
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.Lifecycle
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import android.app.PendingIntent
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.mivovo.ie.BuildConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Config
import com.mivovo.ie.MainActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import java.time.Duration

/** Robolectric's Network.openConnection resolves through libcore's InetAddress.getAllByNameOnNet, which a JVM lacks. */
@Implements(Network::class)
class JvmNetwork : ShadowNetwork() {
    @Implementation fun openConnection(url: URL): URLConnection = url.openConnection()
}

/** Steps the job tests share: accounts on the sign-in stand-in, LAN device stand-ins, letting the app run, the screens. */
class JobSteps(val rule: AndroidComposeTestRule<*, *>) {
    private val started = mutableListOf<Process>()

    fun email(tag: String) = "$tag-${System.nanoTime()}@test.example"

    /** Lets the app run for [ms]: Compose frames, the main looper's clock and real time for the I/O threads. */
    fun pass(ms: Long) = repeat((ms / 100).toInt().coerceAtLeast(1)) {
        rule.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(40)
    }

    fun waitFor(what: String, ms: Long = 30_000, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > until) {
                val roots = rule.onAllNodes(isRoot())
                throw AssertionError("timed out waiting for $what:\n" +
                    List(roots.fetchSemanticsNodes().size) { roots[it].printToString(60) }.joinToString("\n"))
            }
            pass(200)
        }
    }

    fun has(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    fun shows(text: String, ms: Long = 30_000) = waitFor("\"$text\"", ms) { has(text) }
    fun gone(text: String) = waitFor("\"$text\" gone") { !has(text) }

    fun tap(text: String) {
        shows(text)
        tap(hasText(text) and hasClickAction() and !hasSetTextAction())
    }

    fun tap(node: SemanticsMatcher, i: Int = 0) {
        runCatching {
            val n = rule.onAllNodes(node)[i].performScrollTo()
            // Further up from the bottom edge, as a thumb does, so that the floating bottom bar does not cover it.
            val box = rule.onAllNodes(hasScrollAction() and hasAnyDescendant(node)).onLast()
            val over = n.fetchSemanticsNode().boundsInRoot.bottom - box.fetchSemanticsNode().boundsInRoot.bottom + 150f
            if (over > 0) box.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, over) }
        }
        rule.onAllNodes(node)[i].performClick()
        pass(300)
    }

    fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /** The bottom bar names only the open tab; from Home, [i] 1 is Scenes and 2 is Me. */
    fun tab(i: Int) {
        val tabs = rule.onNode(hasText("Home") and hasClickAction()).onSiblings().fetchSemanticsNodes()
            .filter { SemanticsActions.OnClick in it.config }.sortedBy { it.boundsInRoot.left }
        rule.onNode(SemanticsMatcher("tab $i") { it.id == tabs[i - 1].id }).performClick()
        pass(500)
    }

    /** POST to the sign-in stand-in: the answer. */
    fun signin(action: String, body: JSONObject): JSONObject {
        val c = URL(BuildConfig.IE_API + "/" + action).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body.put("client", BuildConfig.IE_CLIENT).toString().toByteArray()) }
        return JSONObject((if (c.responseCode < 300) c.inputStream else c.errorStream).use { it.readBytes().decodeToString() })
    }

    /** A confirmed account on the sign-in stand-in, with the code it wrote to codes.log. */
    fun account(email: String) {
        signin("signUp", JSONObject().put("email", email).put("password", PW))
        val code = File(stubs, "codes.log").readLines().last { it.startsWith("signup $email ") }.substringAfterLast(' ')
        signin("confirm", JSONObject().put("email", email).put("code", code))
    }

    /** Another person's phone: a fresh account's (uid, access token). */
    fun otherPerson(tag: String): Pair<String, String> {
        val e = email(tag); account(e)
        val s = signin("signIn", JSONObject().put("email", e).put("password", PW))
        return s.getString("sub") to s.getString("access")
    }

    /** The cloud stand-in, called as the person holding [token]. */
    fun cloud(method: String, path: String, token: String, body: JSONObject? = null) =
        runBlocking { CloudApi.raw(method, path, body, token) }

    /** "Beach house", the home of the person holding [token] as her phone keeps it in the cloud (sealed with its
     *  key), and a member invite to it from Bea: the home's id and the invite's code. */
    fun beachHouse(token: String): Pair<String, String> {
        val h = "beach" + System.nanoTime(); val key = CloudCrypto.newKey()
        val json = HomeStore.cloudJson(HomeStore.Data(homeName = "Beach house"), false).toString()
        assertTrue(cloud("POST", "/homes", token, JSONObject().put("id", h).put("v", 4).put("rev", 1)
            .put("k", CloudCrypto.b64(key)).put("blob", CloudCrypto.b64(CloudCrypto.sealHome(key, h, 1, json)))).ok)
        val code = Sharing.newCode()
        assertTrue(cloud("POST", "/invites", token, JSONObject().put("code", code).put("h", h).put("role", "member")
            .put("byName", "Bea").put("home", "Beach house")).ok)
        return h to code
    }

    /**
     * What Android's start of the app does for presence: one Application per process (Robolectric makes one per test,
     * and Cloud keeps the first it saw), and WorkManager set up on it, as the manifest's androidx.startup provider
     * does (Robolectric does not create that provider).
     */
    fun startup() {
        val app = rule.activity.application
        Cloud::class.java.getDeclaredField("app").apply { isAccessible = true }.set(Cloud, app)
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
    }

    /** Signs in a fresh account the way the app does and waits until its home is backed up; its uid. */
    fun signIn(tag: String): String {
        val email = email(tag)
        account(email)
        rule.runOnUiThread { Cloud.signInEmail(email, PW) {} }
        waitFor("sign-in of $email") { Cloud.state.value is Cloud.State.SignedIn && Cloud.signedIn() }
        // The brand intro covers the screens (a tap skips it) until it has run.
        waitFor("the intro") { rule.activity.getSharedPreferences("ui", 0).getInt("introSeen", 0) == 57 }
        return Cloud.signedInUid()!!
    }

    fun lanProcess(b: ProcessBuilder): Process = b.start().also { started += it }

    /** A LAN device stand-in of the test's own (stubs/servers/device.py), id ie-sim-<last octet>, stopped by [stop]. */
    fun lanDevice(ip: String, port: Int = 8080, kind: String = "relay", name: String = "Lamp"): Process {
        val p = lanProcess(ProcessBuilder("python3", "stubs/servers/device.py", "--ip", ip, "--port", "$port", "--kind", kind,
            "--name", name, "--broker", "127.0.0.4:443").redirectErrorStream(true)
            .redirectOutput(File(stubs, "device-$ip.log")))
        val end = System.currentTimeMillis() + 30_000
        while (runCatching { Socket(ip, port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "device stand-in $ip did not start" }
            Thread.sleep(100)
        }
        return p
    }

    /** Saves a LAN device in the home as pairing does (its key, its host). */
    fun save(ip: String, name: String, kind: String = "relay", host: String = "$ip:8080") = HomeStore.addDevice(
        SavedDevice("ie-sim-" + ip.substringAfterLast('.'), name, HomeStore.data.value.rooms.first().id, "IE-SIM", kind,
            "00".repeat(32), host, "1.0.0", System.currentTimeMillis()))

    fun stop() = started.forEach { it.destroy(); it.waitFor() }

    companion object {
        const val PW = "pass-word-1"
        val stubs: File get() = File(System.getProperty("jdk.net.hosts.file")!!).parentFile!!
    }
}

/** Presence (J34): the 15-minute worker, the app's opening and the Wi-Fi receiver, as Android calls them, post arrive and leave to the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JvmNetwork::class])
class BackgroundJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val s = JobSteps(rule)

    @After fun stop() = s.stop()

    @Test fun presencePostsArriveAndLeave() {
        val me = s.signIn("presence")
        s.startup()
        val app = rule.activity.application
        val h = Cloud.currentHomeId()!!
        // The home's one device answers on port 80, as devices on a home Wi-Fi do.
        var lamp = s.lanDevice("127.0.0.42", port = 80)
        s.save("127.0.0.42", "Hall lamp", host = "127.0.0.42")
        // An arrive-home rule for me: the cloud lists the home to watch, and the app arms the Wi-Fi callback and the worker.
        runBlocking {
            Automations.save(listOf(Automation(Automations.newId(), "When I arrive home", homeEvent = "arrive", homeUser = me,
                then = listOf(AutoAct(deviceId = "ie-sim-42", value = "1")))))
            Cloud.loadHomes()
        }
        val work = WorkManager.getInstance(app)
        fun worker() = OneTimeWorkRequest.Builder(PresenceWorker::class.java).build().also { run ->
            work.enqueue(run)
            s.waitFor("the worker") { work.getWorkInfoById(run.id).get()?.state == WorkInfo.State.SUCCEEDED }
        }
        fun posted() = File(JobSteps.stubs, "cloud.log").readLines().filter { it.contains("presence $h $me:") }.map { it.substringAfterLast(' ') }
        // The worker finds the device: home, which is only noted, as the first state is.
        worker()
        assertEquals(emptyList<String>(), posted())
        // Away: the device stops answering, and after two more runs of the worker the cloud hears "leave".
        lamp.destroy(); lamp.waitFor()
        worker()
        assertEquals(emptyList<String>(), posted())
        // The second miss comes from the check that the app makes when it opens.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        s.waitFor("leave", 20_000) { posted() == listOf("leave") }
        // Back: the device answers again, and the Wi-Fi callback the app registered fires its receiver.
        lamp = s.lanDevice("127.0.0.42", port = 80)
        PendingIntent.getBroadcast(app, 7, Intent(app, PresenceReceiver::class.java),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)!!.send()
        s.waitFor("arrive", 20_000) { posted() == listOf("leave", "arrive") }
    }
}
