package com.mivovo.ie.core

import android.util.Log
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Account and the site's data in the cloud. */
object Cloud {

    /** False when this build has no account service configured. */
    private var available = false

    /** True while the app is on screen. */
    @Volatile
    internal var foreground = false

    @Volatile
    internal var pendingPassword: String? = null

    /** What the confirm-email screen shows under the code field; null when there is nothing to say. */
    @Volatile
    internal var verifyNote: String? = null

    internal val _state = MutableStateFlow<State>(State.SignedOut())

    private val _welcome = MutableStateFlow(false)

    /**
     * SupervisorJob keeps one failed call from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Serialises the work that runs after a sign-in. */
    internal val lock = Mutex()

    /**
     * Must be set before any call here reads it; lateinit throws otherwise.
     */
    internal lateinit var cfg: Cfg

    private class Offline(what: String) : Exception("no internet while $what")

    /** Asks for a new confirmation code for the account being verified and words the outcome. */
    internal suspend fun sendCode() {
        /**
         * With no account being verified, nothing is sent and the note is left as it was.
         */
        val verifying = cfg.verifying ?: return
        /**
         * Success clears any earlier failure note, so the screen drops the old text.
         */
        verifyNote = try {
            Auth.resendCode(verifying)
            null
        } catch (e: CancellationException) {
            // Kotlin's coroutine CancellationException is this same class on the JVM, so
            // cancelling the scope stops here instead of becoming a message.
            throw e
        } catch (e: Exception) {
            Log.w("ie-cloud", "confirmation code", e)
            // The trailing full stop is trimmed because the sentence adds its own.
            val reason = message(e) ?: e.message ?: ""
            "The code did not go out: " + reason.trimEnd('.') + ". Tap Send the code again."
        }
    }

    fun resendVerification(done: (String) -> Unit) =
        authCall(done) { sendCode() }

    /**
     * Put the cloud's one-time code into the new account.
     */
    fun confirmEmail(code: String, done: (String) -> Unit) =
        authCall(done) {
            // With no account being verified, this returns quietly and done is never called.
            val email = cfg.verifying ?: return@authCall
            Auth.confirm(email, code)
        }

    /** They changed their mind about that email: forget the held sign-in and go back to asking. */
    fun cancelVerify() {
        // The cleared field is saved before the state flips, so a restart does not return to
        // verifying.
        cfg.verifying = null
        saveCfg()
        pendingPassword = null
        verifyNote = null
        _state.value = State.SignedOut()
    }

    fun resetPassword(email: String, done: (String) -> Unit) =
        authCall(done) { Auth.resetPassword(email) }

    fun confirmReset(email: String, code: String, password: String, done: (String) -> Unit) =
        authCall(done) { Auth.confirmReset(email, code, password) }

    /** Runs an account call in the background; a failure is handed to [done] in words. */
    private fun authCall(done: (String) -> Unit, quiet: Boolean = false, block: suspend () -> Unit) {
        // Without accounts, done runs at once on the caller's thread.
        if (!available) {
            done("Accounts are not set up in this build of the app.")
            return
        }
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling a coroutine never reaches done as a failure.
                throw e
            } catch (e: Exception) {
                if (!quiet) Log.w("ie-cloud", "account", e)
                // A cancelled Google sign-in maps to null, so done is not called at all, just as
                // on success.
                val problem = message(e) ?: return@launch
                // done always runs on the main thread from here.
                withContext(Dispatchers.Main) { done(problem) }
            }
        }
    }

    /** What to tell the person about a failed account call; null when there is nothing to say. */
    internal fun message(e: Exception): String? = when (e) {
        is GetCredentialCancellationException -> null
        is NoCredentialException ->
            "There is no Google account on this phone. Add one in the phone's Settings \u203a Passwords & accounts, or continue with email."
        is GetCredentialProviderConfigurationException ->
            "Google sign-in needs Google Play services. Update it from the Play Store, or continue with email."
        is GetCredentialException ->
            "Google sign-in did not finish (" + e.type.substringAfterLast('.') + "). Try again."
        is Offline -> "No internet. Connect and try again."
        is IOException -> "No internet. Connect and try again."
        is Auth.AccountGone -> "You were signed out. Sign in again."
        is Auth.Refused -> when (e.type) {
            "LimitExceededException" -> "Too many tries. Wait a few minutes and try again."
            "InvalidPasswordException" -> "Choose a longer password: at least 8 characters."
            "NotAuthorizedException" ->
                if (e.message?.contains("attempts", ignoreCase = true) == true)
                    "Too many tries. Wait a few minutes and try again."
                else
                    "The email or password is wrong."
            "Mismatch" -> e.message
            "UsernameExistsException" ->
                "There is already an account with this email. Sign in instead \u2014 or use Continue with Google if it was made with Google."
            "UserNotFoundException" -> "No account with this email. Check it, or create an account."
            "TooManyFailedAttemptsException" -> "Too many tries. Wait a few minutes and try again."
            "UserNotConfirmedException" -> "Confirm your email first: type the code we sent."
            "ExpiredCodeException" -> "That code has expired. Ask for a new one."
            "TooManyRequestsException" -> "Too many tries. Wait a few minutes and try again."
            "InvalidParameterException" ->
                if (e.message?.contains("email", ignoreCase = true) == true)
                    "That email address does not look right."
                else
                    "Did not finish: " + e.message
            "CodeMismatchException" -> "That code is not right. Check the email and try again."
            "Google" -> "Google sign-in did not finish: " + e.message
            else -> "Did not finish: " + (e.message ?: e.type)
        }
        else -> "Did not finish: " + (e.message ?: e.javaClass.simpleName)
    }

    /** Records the signed-in account, then runs the after-sign-in work under [lock]. */
    internal suspend fun finishSignIn(user: Auth.User) {
        // A different account than the site's owner or member: what the phone has synced no longer counts.
        if (cfg.owner != null && cfg.owner != user.sub && cfg.member != user.sub) {
            cfg.rev = 0L
        }
        cfg.deleting = false
        cfg.verifying = null
        cfg.uid = user.sub
        cfg.email = user.email
        cfg.welcomed = true
        // Saved before the after-sign-in work, so the account stays recorded even if that work
        // throws.
        saveCfg()
        _welcome.value = false
        // Holding the lock keeps two sign-ins from running afterSignIn at the same time.
        lock.withLock {
            afterSignIn(user.sub)
        }
        // Car.begin runs only while the app is on screen, and on the main thread.
        if (foreground) {
            withContext(Dispatchers.Main) {
                Car.begin()
            }
        }
    }
}
