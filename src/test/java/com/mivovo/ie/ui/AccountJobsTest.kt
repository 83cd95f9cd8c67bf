package com.mivovo.ie.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import com.mivovo.ie.MainActivity
import com.mivovo.ie.PW
import com.mivovo.ie.Steps
import com.mivovo.ie.core.Auth
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.CloudCrypto
import com.mivovo.ie.core.HomeMerge
import com.mivovo.ie.core.HomeStore
import java.io.File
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
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    // Robolectric's framework credential service would take the Google request and never answer.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }).around(compose)
    private val s = Steps(compose)

    private fun type(label: String, value: String) = s.field(label).performTextReplacement(value)

    private fun openMe() { s.tab("Home", 2); s.await("Account & backup") }

    @Before fun start() { s.signedOut(); s.await("Continue with email") }
    @After fun end() { System.clearProperty("ie.stub.google"); AccountUi.confirmDelete = false; s.signedOut() }

    /** J3: create an account, resend the code, use a different email, a wrong code, then the right one. */
    @Test fun createAccountConfirmResendAndDifferentEmail() {
        val first = s.email("first"); val second = s.email("second")
        s.tap("Continue with email"); s.tap("Create account")
        type("Email", first); type("Password", "short")
        s.tap("Create account")
        s.await("at least 8 characters")
        type("Password", PW); s.tap("Create account")
        s.await("We sent a 6-digit code to $first")
        s.tap("Send the code again"); s.await("Sent. Wait a moment")
        assertEquals(2, File(Steps.stubs, "codes.log").readLines().count { it.startsWith("signup $first ") })
        // The form comes back on Sign in, empty.
        s.tap("Wrong email? Type it again"); s.await("With the email and password")
        s.tap("Create account"); type("Email", second); type("Password", PW); s.tap("Create account")
        s.await("We sent a 6-digit code to $second")
        type("Code", "000000".takeIf { it != s.code("signup", second) } ?: "111111"); s.tap("Confirm")
        s.await("That code is not right")
        type("Code", s.code("signup", second)); s.tap("Confirm")
        s.awaitState { it is Cloud.State.SignedIn }
        openMe(); s.await(second)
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
        openMe(); s.await(ok); assertTrue(s.has("Change password"))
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
        openMe(); s.await(email)
        assertFalse(s.has("Change password"))
    }

    /** J6: forgot password while signed out: code by email, a wrong code refused, new password signs in. */
    @Test fun forgotPasswordWhileSignedOut() {
        val email = s.account(s.email("forgot"))
        s.tap("Continue with email"); s.tap("Forgot password?")
        s.await("Type your email above first")
        type("Email", email); s.tap("Forgot password?")
        s.await("a 6-digit code is on its way")
        type("Code from the email", "000000".takeIf { it != s.code("reset", email) } ?: "111111")
        type("New password", "new-password-1"); s.tap("Set new password")
        s.await("That code is not right")
        type("Code from the email", s.code("reset", email)); s.tap("Set new password")
        s.awaitState { it is Cloud.State.SignedIn }
        assertEquals(400, s.signin("signIn", JSONObject().put("email", email).put("password", PW)).first)
        assertEquals(200, s.signin("signIn", JSONObject().put("email", email).put("password", "new-password-1")).first)
    }

    /** J7: change the password while signed in, from the account card. */
    @Test fun changePasswordWhileSignedIn() {
        val email = s.signIn("change")
        openMe(); s.tap("Change password"); s.tap("Email me a code")
        s.await("Reset from email")
        type("Code from the email", s.code("reset", email)); type("New password", "changed-pw-2")
        s.tap("Set password")
        s.await("Your password is changed.")
        assertEquals(200, s.signin("signIn", JSONObject().put("email", email).put("password", "changed-pw-2")).first)
    }

    /** J8: sign out from the account card: the sign-in wall comes back and the home stays on the phone. */
    @Test fun signOut() {
        s.signIn("out")
        HomeStore.setHomeName("Kept home")
        openMe(); s.tap("Sign out"); s.await("Sign out of cloud backup?"); s.tap("Sign out")
        s.awaitState { it is Cloud.State.SignedOut }
        s.await("Continue with email")
        assertEquals("Kept home", HomeStore.data.value.homeName)
    }

    /** J9: delete the account: the password is asked again, a wrong one refused; account and home leave the cloud. */
    @Test fun deleteAccountWithPassword() {
        val email = s.signIn("delete")
        val token = s.token(email)
        val homeId = Cloud.currentHomeId()!!
        openMe(); s.tap("Delete cloud backup"); s.await("Type your password to confirm.")
        type("Password", "wrong-password"); s.tap("Delete")
        s.await("That password is not right.")
        type("Password", PW); s.tap("Delete")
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
        val email = s.signIn("half-delete")
        openMe(); s.tap("Delete cloud backup"); type("Password", PW)
        // The cloud stand-in (one process with the sign-in one) is held still once the password
        // check has answered: Cloud's lock, taken here, keeps the delete waiting until then.
        val pid = File(Steps.stubs, "cloud.pid").readText().trim()
        fun signal(sig: String) = assertEquals(0, ProcessBuilder("sh", "-c", "kill -$sig $pid").start().waitFor())
        val before = Auth.current()
        runBlocking { Cloud.lock.lock() }
        var held = true
        try {
            s.tap("Delete")
            s.until("the password checked") { Auth.current() !== before }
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
        s.tap("Delete cloud backup"); type("Password", PW); s.tap("Delete")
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
