/*
 * Builds the account sign-in screens in Compose and drives them from the shared Cloud state flow.
 * AccountFlow chooses the page to show. A Working or VerifyEmail cloud state overrides the locally
 * remembered page; otherwise the start or email page is shown. Reaching SignedIn, NeedCode or
 * Unavailable calls onClose. The pages keep their input in MutableState holders and pass these to
 * the top-level submit, forgot and verifyPageConfirm functions, which validate through
 * AccountRules, set a busy flag, start a Cloud call and, in its callback, clear busy and store the
 * error. AccountField is the single-line input shared by both forms.
 */
package com.mivovo.ie.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.ie.core.AccountRules
import com.mivovo.ie.core.Cloud
import kotlinx.coroutines.delay

/**
 * Opened with an ACTION_VIEW intent by openPrivacyPolicy from the start page.
 */
const val PRIVACY_URL = "https://shop.example/app/privacy/"

/**
 * The account screens: a start page with Google and email sign-in, the email form,
 * email confirmation and a busy page. [onClose] runs once the cloud leaves the sign-in
 * states; on the first run, when sign-in is not [required], the user may skip.
 */
@Composable
fun AccountFlow(
    firstRun: Boolean,
    startWithEmail: Boolean = false,
    required: Boolean = false,
    onClose: () -> Unit
) {
    // Collected as Compose state, so each new Cloud state recomposes the flow and re-evaluates
    // finished, shown and the back handler.
    val cloudState by Cloud.state.collectAsState()
    // Opens straight on the email form when asked to, unless sign-in is required.
    var screen by rememberSaveable { mutableStateOf(if (startWithEmail && !required) "email" else "start") }

    // Signed in, or the cloud needs a code or is unavailable: the flow closes.
    val finished = cloudState is Cloud.State.SignedIn
            || cloudState is Cloud.State.NeedCode
            || cloudState is Cloud.State.Unavailable
    // Keyed on the boolean, so onClose runs once when finished turns true, not on every
    // recomposition and not again when the state moves between two finishing states. If the flow
    // is first composed in a finishing state, it closes at once.
    LaunchedEffect(finished) { if (finished) onClose() }

    // Back on the email form returns to the start page, unless the flow opened on it.
    BackHandler(enabled = screen == "email" && (required || !startWithEmail) && cloudState !is Cloud.State.VerifyEmail && cloudState !is Cloud.State.Working) {
        // Only the local page changes and the Cloud state is left alone. The handler is off while
        // VerifyEmail or Working is active because those states would keep hiding the start page.
        screen = "start"
    }

    // The Cloud state wins over the remembered page. For example, with screen "email" and a
    // Working state the busy page is shown; once the state is SignedOut again, the email page
    // comes back.
    val shown = when (cloudState) {
        is Cloud.State.Working -> "busy"
        is Cloud.State.VerifyEmail -> "verify"
        else -> screen
    }
    // Skipping is offered only on a first run where sign-in is optional. Null hides the skip
    // buttons on both the start and verify pages.
    val skip = if (firstRun && !required) onClose else null

    // The empty tap detector consumes taps anywhere in the box, so they do not fall through to
    // whatever is drawn beneath this full-size flow.
    Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onTap = { }) }, contentAlignment = Alignment.TopStart) {
        // Fades between pages keyed by the string in shown. During a fade, s can be the outgoing
        // page while cloudState has already changed, so each branch reads the state with a safe
        // cast and a fallback, such as "One moment…" for the busy text.
        Crossfade(shown, label = "account") { s ->
            when (s) {
                "busy" -> BusyPage((cloudState as? Cloud.State.Working)?.what ?: "One moment…")
                "verify" -> VerifyPage(
                    email = (cloudState as? Cloud.State.VerifyEmail)?.email ?: "",
                    note = (cloudState as? Cloud.State.VerifyEmail)?.note,
                    onSkip = skip
                )
                "email" -> EmailPage(onBack = if (startWithEmail && !required) onClose else { { screen = "start" } })
                else -> StartPage(cloudState, firstRun, required, onEmail = { screen = "email" }, onSkip = skip)
            }
        }
    }
}

// ---- pages ----

@Composable
private fun Screen(content: @Composable () -> Unit) {
    // Scrolls vertically so the long forms stay reachable on small screens or with the keyboard
    // open. The trailing 32 dp spacer leaves room below the last item.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) { content(); Spacer(Modifier.height(32.dp)) }
}

@Composable
private fun Badge(icon: ImageVector) {
    // An 84 dp rounded square filled with the pulse colour, with the icon centred at 38 dp and
    // given no content description.
    Box(
        Modifier.size(84.dp).clip(RoundedCornerShape(28.dp)).background(Ie.pulse),
        contentAlignment = Alignment.Center
    ) { Icon(icon, null, Modifier.size(38.dp), tint = Ie.onAccent) }
}

@Composable
private fun StartPage(state: Cloud.State, firstRun: Boolean, required: Boolean, onEmail: () -> Unit, onSkip: (() -> Unit)?) {
    val ctx = LocalContext.current
    Screen {
        Spacer(Modifier.height(18.dp))
        IeMarkHero()
        Spacer(Modifier.height(8.dp))
        // The welcome title appears on a first run or when sign-in is required; in every other
        // case the account and backup title is shown.
        Text(if (firstRun || required) "Welcome to ie" else "Account & backup", style = Ie.hero, color = Ie.text, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Text(
            if (required)
                "Sign in to use ie. Your home is kept safe with your account — every device, name, room and scene."
            else
                "Make an account and your home is kept safe — every device, name, room and scene.",
            style = Ie.text15, color = Ie.dim, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(26.dp))

        Perk(Ico.cloud, "Backed up by itself", "A change is saved a few seconds after you make it.")
        Perk(Ico.refresh, "Back on any phone", "After a reinstall or on a new phone, just sign in and your home comes back.")
        Perk(Ico.lock, "Private", "Stored encrypted and locked to your account.")

        Spacer(Modifier.height(22.dp))

        // Read inside the composable, so a change to Cloud.moved recomposes this page.
        val moved = Cloud.moved.collectAsState()
        val signedOut = state as? Cloud.State.SignedOut
        // Notices appear only in the SignedOut state. The moved notice takes precedence over the
        // restored-offline one, and an error is shown beneath either of them.
        if (signedOut != null) {
            if (moved.value) {
                Notice("ie has a new cloud. Sign in once more to keep your home backed up — your devices are still on this phone and work on your Wi-Fi as before.", good = true)
                Spacer(Modifier.height(10.dp))
            } else if (signedOut.restoredOffline) {
                Notice("Your home came back from this phone's Google backup. Sign in to keep it backed up.", good = true)
                Spacer(Modifier.height(10.dp))
            }
            signedOut.error?.let { Notice(it, bad = true); Spacer(Modifier.height(10.dp)) }
        }

        // SignInAction(ctx) supplies the click handler itself. This page does not switch screens
        // for this path; AccountFlow reacts only through the Cloud state.
        PulseButton("Continue with Google", icon = Ico.me, onClick = SignInAction(ctx))
        Spacer(Modifier.height(10.dp))
        SoftButton("Continue with email", icon = Ico.mail, onClick = onEmail)

        // When skipping is not offered and sign-in is required, the internet note is shown
        // instead. A later, optional visit shows neither.
        if (onSkip != null) {
            Spacer(Modifier.height(6.dp))
            TextButton(onSkip) { Text("Not now — set this up later", color = Ie.cyan) }
            Text(
                "Everything works without an account. You can make one later in Me.",
                style = Ie.small, color = Ie.faint, textAlign = TextAlign.Center
            )
        } else if (required) {
            Spacer(Modifier.height(10.dp))
            Text(
                "The first sign-in needs the internet. After that ie opens without it too.",
                style = Ie.small, color = Ie.faint, textAlign = TextAlign.Center
            )
        }
        TextButton({ openPrivacyPolicy(ctx) }) { Text("Privacy policy", color = Ie.faint) }
    }
}

/**
 * Any failure to start the activity, such as no app able to open the link, is swallowed, so the
 * tap simply does nothing.
 */
fun openPrivacyPolicy(ctx: Context) {
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)))
    }
}

@Composable
private fun Perk(icon: ImageVector, title: String, body: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBubble(icon, Ie.cyan, Ie.cyan.copy(alpha = 0.12f), 40.dp, 13.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(title, style = Ie.head, color = Ie.text)
            Text(body, style = Ie.small, color = Ie.dim)
        }
    }
}

@Composable
private fun EmailPage(onBack: () -> Unit) {
    // Mode, email and the reset flag use rememberSaveable and survive recreation of the activity.
    // Password, code, busy and the messages use plain remember and start over empty when the page
    // is recreated.
    val creatingS = rememberSaveable { mutableStateOf(false) }; var creating by creatingS
    val emailS = rememberSaveable { mutableStateOf("") }; var email by emailS
    val passwordS = remember { mutableStateOf("") }; var password by passwordS
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    val errorS = remember { mutableStateOf<String?>(null) }; var error by errorS
    val infoS = remember { mutableStateOf<String?>(null) }; var info by infoS
    val resettingS = rememberSaveable { mutableStateOf(false) }; var resetting by resettingS
    val codeS = remember { mutableStateOf("") }; var code by codeS

    // These local wrappers pass the state holders themselves rather than their values, so the
    // top-level functions and their asynchronous callbacks write straight back into this page's
    // state.
    fun submit(): Unit = submit(busyS, resettingS, codeS, errorS, emailS, passwordS, infoS, creatingS)
    fun forgot(): Unit = forgot(busyS, emailS, errorS, infoS, resettingS, passwordS, codeS)

    Screen {
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            CircleAction(Ico.back, "Back", onClick = onBack)
        }
        Spacer(Modifier.height(14.dp))
        Badge(Ico.mail)
        Spacer(Modifier.height(18.dp))
        Text(if (resetting) "New password" else if (creating) "Create an account" else "Sign in",
            style = Ie.hero, color = Ie.text, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(
            if (resetting) "Type the code we emailed to ${email.trim()} and choose a new password."
            else if (creating) "Use an email you can open on this phone: we send a 6-digit code to confirm it."
            else "With the email and password of your ie account.",
            style = Ie.text15, color = Ie.dim, textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(18.dp))
        // The mode chips are hidden during a reset, so the mode cannot change mid-reset; Cancel is
        // the way out.
        if (!resetting) {
            // Two clear segments, so it is obvious which one you are in.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Switching mode clears both messages, so an error from the other mode is not left
                // on screen.
                Chip("Sign in", !creating) { creating = false; error = null; info = null }
                Chip("Create account", creating) { creating = true; error = null; info = null }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The email is locked while resetting, because the reset code was requested for the
        // address already typed.
        AccountField(email, { email = it; error = null }, "Email", KeyboardType.Email, ImeAction.Next, enabled = !busy && !resetting)
        if (resetting) {
            Spacer(Modifier.height(10.dp))
            AccountField(code, { code = it; error = null }, "Code from the email", KeyboardType.NumberPassword, ImeAction.Next, enabled = !busy)
        }
        Spacer(Modifier.height(10.dp))
        // Done on the password field calls submit, the same as the main button.
        AccountField(password, { password = it; error = null }, if (resetting) "New password" else "Password",
            KeyboardType.Password, ImeAction.Done, secret = true, onIme = ::submit, enabled = !busy)
        // The length hint appears only where AccountRules.problem is called with the creating
        // rules: in create mode and for a new password during a reset.
        if (creating || resetting) {
            Text("At least 8 characters.", style = Ie.small, color = Ie.faint,
                modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp))
        }
        Spacer(Modifier.height(14.dp))
        error?.let { Notice(it, bad = true); Spacer(Modifier.height(10.dp)) }
        info?.let { Notice(it, good = true); Spacer(Modifier.height(10.dp)) }
        PulseButton(
            if (busy) "Please wait…" else if (resetting) "Set new password" else if (creating) "Create account" else "Sign in",
            enabled = !busy, onClick = ::submit
        )
        if (resetting) {
            Spacer(Modifier.height(4.dp))
            // Leaving a reset clears the code and both messages and keeps the password field.
            // Because creating is unchanged, the page returns to the mode it was in before.
            TextButton({ resetting = false; error = null; info = null; code = "" }) {
                Text("Cancel", color = Ie.faint)
            }
        } else if (!creating) {
            Spacer(Modifier.height(4.dp))
            // Offered only in sign-in mode, since forgot works from the email already typed.
            TextButton(onClick = ::forgot) { Text("Forgot password?", color = Ie.cyan) }
        }
    }
}

@Composable
private fun VerifyPage(email: String, note: String?, onSkip: (() -> Unit)?) {
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    val errorS = remember { mutableStateOf<String?>(null) }; var error by errorS
    val infoS = remember { mutableStateOf<String?>(null) }; var info by infoS
    // Seconds left before another resend is allowed; zero means a resend is allowed now.
    var wait by remember { mutableIntStateOf(0) }
    val codeS = remember { mutableStateOf("") }; var code by codeS
    // Counts the resend wait down by one second at a time.
    LaunchedEffect(wait) { if (wait > 0) { delay(1000); wait -= 1 } }

    fun confirm(): Unit = verifyPageConfirm(busyS, codeS, errorS, infoS)

    Screen {
        Spacer(Modifier.height(56.dp))
        Badge(Ico.mail)
        Spacer(Modifier.height(22.dp))
        Text("Confirm your email", style = Ie.hero, color = Ie.text, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Text(
            if (note != null) "We could not send the code to $email yet. Tap Send the code again."
            else "We sent a 6-digit code to $email. Type it here.",
            style = Ie.text15, color = Ie.dim, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(6.dp))
        Text("Not in the inbox? Look in Spam or Promotions.",
            style = Ie.small, color = Ie.faint, textAlign = TextAlign.Center)
        Spacer(Modifier.height(18.dp))
        AccountField(code, { code = it; error = null }, "Code", KeyboardType.NumberPassword, ImeAction.Done, onIme = ::confirm, enabled = !busy)
        Spacer(Modifier.height(14.dp))
        (error ?: if (info != null) null else note)?.let { Notice(it, bad = true); Spacer(Modifier.height(10.dp)) }
        info?.let { Notice(it, good = true); Spacer(Modifier.height(10.dp)) }
        PulseButton(if (busy) "Checking…" else "Confirm", enabled = !busy, onClick = ::confirm)
        Spacer(Modifier.height(10.dp))
        SoftButton(
            if (wait > 0) "Send the code again (${wait}s)" else "Send the code again",
            icon = Ico.mail
        ) {
            // Resends are blocked while confirming or during the countdown. The wait is set to 60
            // before the call, so even a failed send holds the button for a full minute.
            if (busy || wait > 0) return@SoftButton
            wait = 60; error = null; info = null
            Cloud.resendVerification { err ->
                if (err == null) info = "Sent. Wait a moment for the email to arrive."
                else error = err
            }
        }
        Spacer(Modifier.height(6.dp))
        // This only asks the Cloud to cancel. The page leaves once the state is no longer
        // VerifyEmail, because AccountFlow then falls back to its remembered page.
        TextButton({ Cloud.cancelVerify() }) { Text("Wrong email? Type it again", color = Ie.cyan) }
        if (onSkip != null) {
            TextButton(onSkip) { Text("Use ie without an account for now", color = Ie.cyan) }
        }
    }
}

/**
 * Runs the email form's main action, and a second call while busy is ignored. In reset mode it
 * requires at least six characters after trimming (" 12345 " trims to five and is rejected), then
 * checks email and new password with the creating rules and calls confirmReset; success leaves
 * reset mode. Otherwise it validates with the current mode's rules and calls createAccount or
 * signInEmail, whose shared callback clears busy and stores the error, which is null on success.
 */
internal fun submit(
    busyS: MutableState<Boolean>, resettingS: MutableState<Boolean>, codeS: MutableState<String>,
    errorS: MutableState<String?>, emailS: MutableState<String>, passwordS: MutableState<String>,
    infoS: MutableState<String?>, creatingS: MutableState<Boolean>
) {
    var busy by busyS; var resetting by resettingS; var code by codeS; var error by errorS
    var email by emailS; var password by passwordS; var info by infoS; val creating by creatingS
    if (busy) return
    if (resetting) {
        if (code.trim().length < 6) { error = "Type the 6-digit code from the email."; return }
        val why = AccountRules.problem(email, password, true)
        if (why != null) { error = why; return }
        busy = true; error = null; info = null
        Cloud.confirmReset(email, code, password) { err -> busy = false; error = err; if (err == null) resetting = false }
        return
    }
    val why = AccountRules.problem(email, password, creating)
    if (why != null) { error = why; info = null; return }
    busy = true; error = null; info = null
    val done: (String?) -> Unit = { err -> busy = false; error = err }
    if (creating) Cloud.createAccount(email, password, done) else Cloud.signInEmail(email, password, done)
}

/**
 * Starts a password reset for the typed email. It does nothing while busy and refuses any address
 * that AccountRules.looksLikeEmail rejects. On success it enters reset mode and empties password
 * and code, so the next submit sends a freshly typed code and new password to confirmReset. On
 * failure only the error is set.
 */
internal fun forgot(
    busyS: MutableState<Boolean>, emailS: MutableState<String>, errorS: MutableState<String?>,
    infoS: MutableState<String?>, resettingS: MutableState<Boolean>, passwordS: MutableState<String>,
    codeS: MutableState<String>
) {
    var busy by busyS; val email by emailS; var error by errorS; var info by infoS
    var resetting by resettingS; var password by passwordS; var code by codeS
    if (busy) return
    if (!AccountRules.looksLikeEmail(email)) {
        error = "Type your email above first, then tap Forgot password."; info = null; return
    }
    busy = true; error = null; info = null
    Cloud.resetPassword(email) { err ->
        busy = false
        if (err == null) {
            info = "If there is an account for ${email.trim()}, a 6-digit code is on its way. Type it below with a new password. Look in Spam too."
            resetting = true; password = ""; code = ""
        } else error = err
    }
}

/**
 * Confirms the emailed code with the same busy guard and six-character trimmed minimum as submit.
 * Success needs no handling here: a null error just clears the flags, and the page changes when
 * the Cloud state moves.
 */
internal fun verifyPageConfirm(
    busyS: MutableState<Boolean>, codeS: MutableState<String>, errorS: MutableState<String?>,
    infoS: MutableState<String?>
) {
    var busy by busyS; val code by codeS; var error by errorS; var info by infoS
    if (busy) return
    if (code.trim().length < 6) { error = "Type the 6-digit code from the email."; return }
    busy = true; error = null; info = null
    Cloud.confirmEmail(code) { err -> busy = false; error = err }
}

@Composable
private fun BusyPage(what: String) {
    // A centred spinner over the text taken from the Working state, or the fallback passed in by
    // AccountFlow.
    Column(
        Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(color = Ie.cyan, strokeWidth = 3.dp)
        Spacer(Modifier.height(18.dp))
        Text(what, style = Ie.head, color = Ie.text, textAlign = TextAlign.Center)
    }
}

// ---- shared field: password eye, keyboard actions ----

@Composable
fun AccountField(
    value: String, onChange: (String) -> Unit, label: String, keyboard: KeyboardType,
    ime: ImeAction = ImeAction.Next, secret: Boolean = false, onIme: () -> Unit = {},
    enabled: Boolean = true
) {
    // Each field has its own show-password toggle. It uses plain remember, so the field goes back
    // to hidden once it leaves composition.
    val reveal = remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    val ksc = LocalSoftwareKeyboardController.current
    // Input is cut to 120 characters before it reaches onChange, so neither the state nor the
    // validation ever sees longer text. Done hides the keyboard and then runs onIme; Next moves
    // focus to the field below, which is how the email field leads to the code or password field.
    OutlinedTextField(
        value = value, onValueChange = { onChange(it.take(120)) }, enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = Ie.text15.copy(color = Ie.text, fontSize = 16.sp),
        label = { Text(label) },
        trailingIcon = if (secret) ({
            IconButton(onClick = { reveal.value = !reveal.value }) {
                Icon(if (reveal.value) Ico.eyeOff else Ico.eye, null, tint = Ie.dim)
            }
        }) else null,
        visualTransformation = if (secret && !reveal.value) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboard, imeAction = ime,
            autoCorrect = false, capitalization = KeyboardCapitalization.None
        ),
        keyboardActions = KeyboardActions(
            onDone = { ksc?.hide(); onIme() },
            onNext = { focus.moveFocus(FocusDirection.Down) }
        ),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = Ie.cyan,
            focusedBorderColor = Ie.cyan, unfocusedBorderColor = Ie.line,
            focusedLabelColor = Ie.cyan, unfocusedLabelColor = Ie.dim
        ),
        shape = RoundedCornerShape(14.dp)
    )
}
