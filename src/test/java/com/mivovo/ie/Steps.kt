package com.mivovo.ie

import android.net.Network
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.CloudApi
import com.mivovo.ie.core.CloudCrypto
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Sharing
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

const val PW = "password-123"

/** Robolectric's Network.openConnection resolves names through libcore's InetAddress.getAllByNameOnNet, which a JVM lacks. */
@Implements(Network::class)
class JvmNetwork : ShadowNetwork() {
    @Implementation fun openConnection(url: URL): URLConnection = url.openConnection()
}

/** Steps the job tests share, on the app's screens and on the stand-ins (stubs/README.md). */
class Steps(val rule: AndroidComposeTestRule<*, *>) {
    val hall = "ie-sim-10"
    private val started = mutableListOf<Closeable>()

    fun email(tag: String) = "$tag-${System.nanoTime()}@mail.example"

    /** The latest email code of [kind] (signup, reset) the sign-in stand-in sent to [email]. */
    fun code(kind: String, email: String) =
        File(stubs, "codes.log").readLines().last { it.startsWith("$kind $email ") }.substringAfterLast(' ')

    /** One call to the sign-in stand-in: (HTTP code, answer). */
    fun signin(action: String, body: JSONObject): Pair<Int, JSONObject> {
        val c = URL(BuildConfig.IE_API + "/" + action).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val text = (if (c.responseCode < 300) c.inputStream else c.errorStream).use { it.readBytes().decodeToString() }
        return c.responseCode to JSONObject(text)
    }

    /** A confirmed (or, with [confirm] false, unconfirmed) account made at the sign-in stand-in. */
    fun account(email: String, pw: String = PW, confirm: Boolean = true): String {
        signin("signUp", JSONObject().put("email", email).put("password", pw))
        if (confirm) signin("confirm", JSONObject().put("email", email).put("code", code("signup", email)))
        return email
    }

    /** An access token of the account, for reading the cloud stand-in as that account. */
    fun token(email: String, pw: String = PW) =
        signin("signIn", JSONObject().put("email", email).put("password", pw)).second.getString("access")

    /** Another person's phone: a fresh account's (uid, access token). */
    fun otherPerson(tag: String): Pair<String, String> {
        val e = account(email(tag))
        val s = signin("signIn", JSONObject().put("email", e).put("password", PW)).second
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

    fun has(text: String, sub: Boolean = true) =
        rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()

    // Work on the app's main thread runs while this waits, its clock keeping up with real time.
    fun until(what: String, ms: Long = 40_000, ok: () -> Boolean) = try {
        rule.waitUntil(ms) { turn(); ok() }
    } catch (e: Throwable) {
        val roots = rule.onAllNodes(isRoot())
        throw AssertionError("$what did not happen (${Cloud.state.value}):\n" +
            List(roots.fetchSemanticsNodes().size) { roots[it].printToString(60) }.joinToString("\n"), e)
    }

    private var turned = System.nanoTime()

    /** Runs what the app's main thread has due, its clock moved on by the real time since the last turn. */
    private fun turn() {
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - turned))
        turned = now
    }

    fun await(text: String, ms: Long = 40_000) = until("\"$text\" shown", ms) { has(text) }

    fun gone(text: String) = until("\"$text\" gone") { !has(text) }

    fun awaitState(ms: Long = 40_000, ok: (Cloud.State) -> Boolean) = until("the state", ms) { ok(Cloud.state.value) }

    /** The last button or row reading [text], by its action: the floating tab bar may lie over a row low on the page. */
    fun tap(text: String, sub: Boolean = false) {
        await(text)
        rule.onAllNodes(hasText(text, substring = sub) and hasClickAction() and !hasSetTextAction()).onLast()
            .performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /** The bottom-bar button [to] (0 Home, 1 Scenes, 2 Me), found beside the open tab [from]. */
    fun tab(from: String, to: Int) {
        rule.onNode(hasText(from, substring = false) and hasClickAction()).onParent().onChildren()
            .filter(hasClickAction())[to].performClick()
        rule.waitForIdle()
    }

    /** From the sign-in wall or the email page: sign in with email and password. */
    fun signInEmail(email: String, pw: String = PW) {
        if (has("Continue with email")) tap("Continue with email")
        field("Email").performTextReplacement(email); field("Password").performTextReplacement(pw)
        tap("Sign in")
    }

    /** Starts from the sign-in wall: whatever an earlier test left signed in is signed out. */
    fun signedOut() {
        until("sign-in settled") { Cloud.state.value !is Cloud.State.Working }
        if (Cloud.state.value !is Cloud.State.SignedOut) Cloud.signOut()
        until("signed out") { Cloud.state.value is Cloud.State.SignedOut }
    }

    /** A fresh account made through Cloud's own sign-up and email code; backed up, and on Home unless [home] is false. */
    fun signUp(home: Boolean = true): String {
        val email = email("shell")
        fromTheWall {
            Cloud.createAccount(email, PW) {}
            until("the code asked") { Cloud.state.value is Cloud.State.VerifyEmail }
            Cloud.confirmEmail(code("signup", email)) {}
        }
        if (home) await("  ▾")
        return email
    }

    /** A fresh confirmed account at the sign-in stand-in, signed in by the app: its email. */
    fun signIn(tag: String): String {
        val email = account(email(tag))
        fromTheWall { rule.runOnUiThread { Cloud.signInEmail(email, PW) {} } }
        if (Cloud.welcome.value) Cloud.dismissWelcome()
        rule.waitForIdle()
        return email
    }

    /** From the sign-in wall and an empty home, as on a fresh install, [start] signs in; then waits until that is backed up. */
    private fun fromTheWall(start: () -> Unit) {
        signedOut(); await("Continue with email")           // the wall: the brand intro is over
        HomeStore.replaceAll(HomeStore.Data())
        val t0 = System.currentTimeMillis()
        start()
        // Backed up since this sign-in; a Block Store save that an earlier sign-out left waiting may keep it pending.
        until("signed in and backed up", 60_000) {
            (Cloud.state.value as? Cloud.State.SignedIn)?.let { !it.pending || it.lastSync >= t0 } == true && Cloud.signedIn() }
    }

    /** Takes every device off the home, so each test starts from its own. */
    fun clearHome() = HomeStore.data.value.devices.forEach { HomeStore.removeDevice(it.id) }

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

    /** A device stand-in that [stop] stops. */
    fun lanDevice(ip: String, kind: String = "relay", port: Int = 8080) = LanDevice(ip, kind, "Lamp", port = port).also { started += it }

    fun stop() = started.forEach { it.close() }

    companion object {
        val stubs: File get() = File(System.getProperty("jdk.net.hosts.file")!!).parentFile!!
    }
}

/** A device stand-in (stubs/servers/device.py) of the test's own, on [ip]:[port]; its id is ie-sim-<last octet>. */
class LanDevice(val ip: String, kind: String, name: String, vararg more: String, port: Int = 8080) : Closeable {
    val id = "ie-sim-" + ip.substringAfterLast('.')
    val host = "$ip:$port"
    fun log() = File(Steps.stubs, "device-$ip.log").readText()
    private val p = ProcessBuilder(listOf("python3", "stubs/servers/device.py", "--ip", ip, "--port", "$port", "--kind", kind,
        "--name", name, "--broker", "127.0.0.4:443") + more)
        .redirectErrorStream(true).redirectOutput(File(Steps.stubs, "device-$ip.log")).start()

    init {
        val end = System.currentTimeMillis() + 30_000
        while (runCatching { Socket(ip, port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "stand-in $ip did not start" }
            Thread.sleep(100)
        }
    }

    fun get(path: String): JSONObject {
        val c = URL("http://$host$path").openConnection() as HttpURLConnection
        return JSONObject(c.inputStream.use { it.readBytes().decodeToString() })
    }

    /** The values the device holds (what the app set on it). */
    fun vals(): JSONObject = get("/ie/state").getJSONObject("vals")

    /** Saves it in the home as pairing does (a full key, its LAN host). */
    fun save(name: String) = HomeStore.addDevice(SavedDevice(id, name, HomeStore.data.value.rooms.firstOrNull()?.id,
        "IE-SIM", get("/ie/info").getString("kind"), "00".repeat(32), host, "1.0.0", System.currentTimeMillis()))

    override fun close() { p.destroy(); p.waitFor() }
}
