package com.mivovo.ie.ui

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextReplacement
import com.mivovo.ie.BuildConfig
import com.mivovo.ie.MainActivity
import com.mivovo.ie.core.Auth
import com.mivovo.ie.core.CloudApi
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.CloudCrypto
import com.mivovo.ie.core.HomeMerge
import com.mivovo.ie.core.HomeStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

const val PW = "password-123"

/** Steps on the app's screens and on the stand-ins (stubs/README.md), shared by the account tests. */
class Steps(val rule: AndroidComposeTestRule<*, *>) {
    val stubs = File(System.getProperty("jdk.net.hosts.file")!!).parentFile!!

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

    fun cloud(method: String, path: String, token: String, body: JSONObject? = null) =
        runBlocking { CloudApi.raw(method, path, body, token) }

    /** The home document the cloud stand-in holds, opened with its key: (rev, home JSON). */
    fun cloudHome(homeId: String, token: String): Pair<Long, JSONObject>? {
        val r = cloud("GET", "/homes/$homeId", token)
        if (r.code != 200) return null
        val rev = r.body.getLong("rev")
        val key = CloudCrypto.keyFromDoc(r.body.optString("k")) ?: return null
        return rev to JSONObject(CloudCrypto.openHome(key, homeId, rev, CloudCrypto.unb64(r.body.getString("blob"))))
    }

    fun has(text: String, sub: Boolean = true) =
        rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()

    fun await(text: String, ms: Long = 40_000) = try { rule.waitUntil(ms) { has(text) } } catch (e: Throwable) {
        println("not on screen: $text (${Cloud.state.value})"); throw e
    }

    /** Waits for [ok], letting the main thread run what the app posts to it meanwhile. */
    fun until(ms: Long = 40_000, ok: () -> Boolean) = rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); ok() }

    fun awaitState(ms: Long = 40_000, ok: (Cloud.State) -> Boolean) = until(ms) { ok(Cloud.state.value) }

    fun tap(text: String) {
        val n = rule.onAllNodesWithText(text).onLast()
        // Its action, not a touch: the floating tab bar may lie over a row low on the page.
        n.performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    fun type(label: String, value: String) {
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
    }

    /** From the sign-in wall or the email page: sign in with email and password. */
    fun signInEmail(email: String, pw: String = PW) {
        if (has("Continue with email")) tap("Continue with email")
        type("Email", email); type("Password", pw)
        tap("Sign in")
    }

    /** Signs in a fresh confirmed account through the screens and waits until its home is backed up. */
    fun signedIn(tag: String): String {
        val e = account(email(tag))
        await("Continue with email"); signInEmail(e)
        awaitState { it is Cloud.State.SignedIn && !it.pending }
        return e
    }

    fun openMe() {
        // The bottom bar names only the open tab: Me is its rightmost button.
        val me = rule.onNode(hasText("Home") and hasClickAction()).onSiblings().fetchSemanticsNodes().maxBy { it.boundsInRoot.left }
        rule.onNode(SemanticsMatcher("Me tab") { it.id == me.id }).performClick()
        await("Account & backup")
    }

    /** Starts from the sign-in wall: whatever an earlier test left signed in is signed out. */
    fun signedOut() {
        until(20_000) { Cloud.state.value !is Cloud.State.Working }
        if (Cloud.state.value !is Cloud.State.SignedOut) Cloud.signOut()
        awaitState { it is Cloud.State.SignedOut }
    }
}

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    // Robolectric's framework credential service would take the Google request and never answer.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }).around(compose)
    private val s = Steps(compose)

    @Before fun start() { s.signedOut(); s.await("Continue with email") }
    @After fun end() { System.clearProperty("ie.stub.google"); AccountUi.confirmDelete = false; s.signedOut() }

    /** J3: create an account, resend the code, use a different email, a wrong code, then the right one. */
    @Test fun createAccountConfirmResendAndDifferentEmail() {
        val first = s.email("first"); val second = s.email("second")
        s.tap("Continue with email"); s.tap("Create account")
        s.type("Email", first); s.type("Password", "short")
        s.tap("Create account")
        s.await("at least 8 characters")
        s.type("Password", PW); s.tap("Create account")
        s.await("We sent a 6-digit code to $first")
        s.tap("Send the code again"); s.await("Sent. Wait a moment")
        assertEquals(2, File(s.stubs, "codes.log").readLines().count { it.startsWith("signup $first ") })
        // The form comes back on Sign in, empty.
        s.tap("Wrong email? Type it again"); s.await("With the email and password")
        s.tap("Create account"); s.type("Email", second); s.type("Password", PW); s.tap("Create account")
        s.await("We sent a 6-digit code to $second")
        s.type("Code", "000000".takeIf { it != s.code("signup", second) } ?: "111111"); s.tap("Confirm")
        s.await("That code is not right")
        s.type("Code", s.code("signup", second)); s.tap("Confirm")
        s.awaitState { it is Cloud.State.SignedIn }
        s.openMe(); s.await(second)
        // The first address was never confirmed: it cannot sign in.
        assertEquals("UserNotConfirmedException", s.signin("signIn", JSONObject().put("email", first).put("password", PW)).second.optString("type"))
    }

    /** J4: sign in with email and password; wrong password and unconfirmed account are refused in words. */
    @Test fun signInWithPasswordAndItsErrors() {
        val pending = s.account(s.email("pending"), confirm = false)
        val ok = s.account(s.email("ok"))
        s.signInEmail(pending)
        s.await("We sent a 6-digit code to $pending")
        s.tap("Wrong email? Type it again")
        s.signInEmail(ok, "wrong-password")
        s.await("The email or password is wrong.")
        s.signInEmail(s.email("nobody"))
        s.await("No account with this email.")
        s.signInEmail(ok)
        s.awaitState { it is Cloud.State.SignedIn && !it.pending }
        s.openMe(); s.await(ok); assertTrue(s.has("Change password"))
    }

    /** J5: Google sign-in through Credential Manager and the stand-in provider; no account is reported first. */
    @Test fun signInWithGoogle() {
        System.setProperty("ie.stub.google", "none")
        s.tap("Continue with Google")
        s.await("There is no Google account on this phone")
        val email = s.email("google")
        System.setProperty("ie.stub.google", "ok"); System.setProperty("ie.stub.google.email", email)
        s.tap("Continue with Google")
        s.awaitState { it is Cloud.State.SignedIn && !it.pending }
        s.openMe(); s.await(email)
        assertFalse(s.has("Change password"))
    }

    /** J6: forgot password while signed out: code by email, a wrong code refused, new password signs in. */
    @Test fun forgotPasswordWhileSignedOut() {
        val email = s.account(s.email("forgot"))
        s.tap("Continue with email"); s.tap("Forgot password?")
        s.await("Type your email above first")
        s.type("Email", email); s.tap("Forgot password?")
        s.await("a 6-digit code is on its way")
        s.type("Code from the email", "000000".takeIf { it != s.code("reset", email) } ?: "111111")
        s.type("New password", "new-password-1"); s.tap("Set new password")
        s.await("That code is not right")
        s.type("Code from the email", s.code("reset", email)); s.tap("Set new password")
        s.awaitState { it is Cloud.State.SignedIn }
        assertEquals(400, s.signin("signIn", JSONObject().put("email", email).put("password", PW)).first)
        assertEquals(200, s.signin("signIn", JSONObject().put("email", email).put("password", "new-password-1")).first)
    }

    /** J7: change the password while signed in, from the account card. */
    @Test fun changePasswordWhileSignedIn() {
        val email = s.signedIn("change")
        s.openMe(); s.tap("Change password"); s.tap("Email me a code")
        s.await("Reset from email")
        s.type("Code from the email", s.code("reset", email)); s.type("New password", "changed-pw-2")
        s.tap("Set password")
        s.await("Your password is changed.")
        assertEquals(200, s.signin("signIn", JSONObject().put("email", email).put("password", "changed-pw-2")).first)
    }

    /** J8: sign out from the account card: the sign-in wall comes back and the home stays on the phone. */
    @Test fun signOut() {
        s.signedIn("out")
        HomeStore.setHomeName("Kept home")
        s.openMe(); s.tap("Sign out"); s.await("Sign out of cloud backup?"); s.tap("Sign out")
        s.awaitState { it is Cloud.State.SignedOut }
        s.await("Continue with email")
        assertEquals("Kept home", HomeStore.data.value.homeName)
    }

    /** J9: delete the account: the password is asked again, a wrong one refused; account and home leave the cloud. */
    @Test fun deleteAccountWithPassword() {
        val email = s.signedIn("delete")
        val token = s.token(email)
        val homeId = Cloud.currentHomeId()!!
        s.openMe(); s.tap("Delete cloud backup"); s.await("Type your password to confirm.")
        s.type("Password", "wrong-password"); s.tap("Delete")
        s.await("That password is not right.")
        s.type("Password", PW); s.tap("Delete")
        s.awaitState { it is Cloud.State.SignedOut }
        s.await("Continue with email")
        assertEquals("UserNotFoundException", s.signin("signIn", JSONObject().put("email", email).put("password", PW)).second.optString("type"))
        assertEquals(401, s.cloud("GET", "/homes/$homeId", token).code)
    }

    /**
     * J9: the cloud stops answering in the middle of a delete (after the password is taken): the
     * unfinished delete is reported and the account stays; tapping delete again finishes it.
     */
    @Test fun unfinishedDeleteIsReportedAndFinishedOnRetry() {
        val email = s.signedIn("half-delete")
        s.openMe(); s.tap("Delete cloud backup"); s.type("Password", PW)
        // The cloud stand-in (one process with the sign-in one) is held still once the password
        // check has answered: Cloud's lock, taken here, keeps the delete waiting until then.
        val pid = File(s.stubs, "cloud.pid").readText().trim()
        fun signal(sig: String) = assertEquals(0, ProcessBuilder("sh", "-c", "kill -$sig $pid").start().waitFor())
        val before = Auth.current()
        runBlocking { Cloud.lock.lock() }
        var held = true
        try {
            s.tap("Delete")
            s.until { Auth.current() !== before }
            signal("STOP")
            // A kept-alive connection would carry the DELETE into the stopped process, to be
            // served once it runs on; the JVM drops one idle for 5 s, so the delete opens a new one.
            Thread.sleep(6_500)
            Cloud.lock.unlock(); held = false
            s.await("No internet. Connect and try again.", 60_000) // after the app's 20 s read timeout
        } finally {
            if (held) Cloud.lock.unlock()
            signal("CONT")
        }
        s.tap("Cancel")
        s.await("Your account is not fully deleted yet. Tap Delete cloud backup again.")
        assertEquals(200, s.signin("signIn", JSONObject().put("email", email).put("password", PW)).first)
        s.tap("Delete cloud backup"); s.type("Password", PW); s.tap("Delete")
        s.awaitState { it is Cloud.State.SignedOut }
        assertEquals("UserNotFoundException", s.signin("signIn", JSONObject().put("email", email).put("password", PW)).second.optString("type"))
    }

    /** A home an older app version backed up for [email], whose key only its recovery code opens: the code. */
    private fun oldHome(email: String, name: String): Pair<String, String> {
        val key = CloudCrypto.newKey(); val id = CloudCrypto.newId(); val code = CloudCrypto.newRecoveryCode()
        val w = CloudCrypto.wrapWithCode(key, id, code)
        val canon = HomeMerge.canonical(HomeStore.cloudJson(HomeStore.Data(homeName = name), false))
        val r = s.cloud("POST", "/homes", s.token(email), JSONObject().put("id", id).put("v", 1).put("rev", 1)
            .put("blob", CloudCrypto.b64(CloudCrypto.sealHome(key, id, 1, canon)))
            .put("rec", JSONObject().put("s", w.salt).put("i", w.iter).put("w", w.wrapped)))
        assertEquals(200, r.code)
        return id to code
    }

    private fun typeCode(code: String) = compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(code)

    /** J10: on a second phone the recovery code opens the backed-up home; Not now signs out; start over sticks. */
    @Test fun recoveryCodeOnASecondPhone() {
        HomeStore.replaceAll(HomeStore.Data())
        val email = s.account(s.email("second-phone"))
        val (_, code) = oldHome(email, "Lake house")
        s.signInEmail(email); s.await("Enter this home's code")
        s.tap("Not now")
        s.awaitState { it is Cloud.State.SignedOut }
        s.signInEmail(email); s.await("Enter this home's code")
        typeCode("AAAA-AAAA-AAAA-AAAA-AAAA"); s.tap("Open the home")
        s.await("That code does not open this home")
        typeCode(code.lowercase()); s.tap("Open the home")
        s.awaitState { it is Cloud.State.SignedIn && !it.pending }
        s.await("Lake house")

        // Start over: the old copy goes, a new home is backed up, and the next sign-in asks nothing.
        s.signedOut()
        val other = s.account(s.email("start-over"))
        val (oldId, _) = oldHome(other, "Lost house")
        s.signInEmail(other); s.await("Enter this home's code")
        s.tap("I can't find the code"); s.tap("Start over with a new home")
        s.awaitState { it is Cloud.State.SignedIn && !it.pending }
        assertEquals(404, s.cloud("GET", "/homes/$oldId", s.token(other)).code)
        s.signedOut(); s.signInEmail(other)
        // Not "!pending": the Block Store save the sign-out scheduled (10 min) may still be waiting.
        s.awaitState { it is Cloud.State.SignedIn }
        assertFalse(s.has("Enter this home's code"))
    }
}
