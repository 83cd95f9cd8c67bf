/*
 * Builds the activity's whole Compose UI: a back stack of routes whose last entry is animated into
 * a column at most 640dp wide, a bottom tab bar shown only while a tab route is on top, and
 * overlays for sign-in, welcome, cloud dialogs and a brand intro. One stack and one direction
 * counter are created and handed to the route renderer, back handler, link check and tab
 * selection, so they all act on the same navigation state. Once the intro finishes, Cloud's state
 * and welcome flows decide which overlay covers the app. The intro is emitted last, so it draws
 * above everything else.
 */
package com.mivovo.ie

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.mivovo.ie.core.Cloud
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mivovo.ie.ui.AccountFlow
import com.mivovo.ie.ui.BrandIntro
import com.mivovo.ie.ui.Ico
import com.mivovo.ie.ui.Ie
import com.mivovo.ie.ui.pressable
import com.mivovo.ie.ui.CloudDialogs
import com.mivovo.ie.ui.IeBackground

/** The routes shown as bottom-bar tabs, in order. */
private val TABS = listOf(Route.Home, Route.Scenes, Route.Me)

/** Base column: full height, at most 640dp wide. */
private val COLUMN = Modifier.fillMaxHeight().widthIn(max = 640.dp)

/**
 * Holds the activity so its content can be called as a composable through invoke; it reads the
 * activity's link state and shared preferences.
 */
class OnCreateContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // Starts with only Home; stack.last() below picks the visible screen, so the stack must
        // keep at least one entry.
        val stack = remember { mutableStateListOf<Route>(Route.Home) }
        // Starts at 0 and is shared by the transition spec, back handler, link check and tab
        // selection.
        val direction = remember { mutableIntStateOf(0) }
        val routes = remember { MainActivityRouteContent(stack, direction) }

        // Back is intercepted only while more than one route is stacked; with a single route the
        // handler is disabled and the system handles back.
        BackHandler(stack.size > 1, PopRoute(stack, direction))
        // Re-runs whenever the activity receives a new link.
        val link by activity.link
        // Keyed on the link value, but the state object itself is passed, so the check reads
        // whatever value it holds when it runs.
        LaunchedEffect(link) {
            checkOpenedLink(activity.link, activity, stack, direction)
        }
        // Shown on every launch; `seen` tells the intro whether it ran before.
        var intro by rememberSaveable { mutableStateOf(true) }
        val welcome by Cloud.welcome.collectAsState()
        val state by Cloud.state.collectAsState()
        // The wall is needed in every state except SignedIn, NeedCode and Unavailable; in
        // NeedCode, for example, the app stays reachable.
        val mustSignIn = state !is Cloud.State.SignedIn &&
            state !is Cloud.State.NeedCode && state !is Cloud.State.Unavailable
        IeBackground {
        Box(Modifier.fillMaxSize().safeDrawingPadding()) {
            val current = stack.last()
            // The transition is chosen from the shared direction each time the top route changes.
            AnimatedContent(
                targetState = current,
                transitionSpec = RouteTransition(direction),
                modifier = Modifier.align(Alignment.TopCenter) then COLUMN,
                label = "screens",
            ) { route ->
                with(routes) { invoke(route) }
            }

            // The lambda offsets by the bar's full height, so it slides in from just below the
            // screen edge.
            AnimatedVisibility(
                visible = current in TABS,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                BottomNav(
                selected = current,
                onSelect = {
                    tab(stack, direction, it)
                },
                )
            }
        }
        // Sign-in wall or welcome screen, each on its own background over the app.
        if (!intro && (mustSignIn || welcome)) IeBackground {
            // Sign-in wins over welcome: with mustSignIn and welcome both true, only SignInWall is
            // shown.
            when {
                mustSignIn -> SignInWall()
                else -> WelcomeScreen(onContinue = { Cloud.dismissWelcome() })
            }
        }
        // Emitted after the overlays so the dialogs draw above them, and only once the intro is
        // gone.
        if (!intro) CloudDialogs()
        // Brand intro, emitted last so it covers everything; records in prefs that it was seen.
        if (intro) {
            val prefs = remember { activity.getSharedPreferences("ui", Context.MODE_PRIVATE) }
            // True only if the stored value is 57; a missing key reads as 0 and gives false.
            val seen = remember { prefs.getInt("introSeen", 0) == 57 }
            BrandIntro(seen) {
                intro = false
                // Setting intro to false removes this branch on the next recomposition.
                // rememberSaveable keeps it false across configuration changes, but a fresh launch
                // starts at true again.
                prefs.edit().putInt("introSeen", 57).apply()
            }
        }
        }
    }
}

/** The bottom bar: one button per tab in [TABS], the [selected] one highlighted. */
@Composable
private fun BottomNav(selected: Route, onSelect: (Route) -> Unit) {
    Row(
        Modifier.navigationBarsPadding().padding(bottom = 12.dp).clip(RoundedCornerShape(28.dp))
            .background(Ie.navGlass).padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The order of TABS gives the order of the buttons.
        for (t in TABS) {
            val on = t == selected
            Row(
                Modifier.clip(RoundedCornerShape(22.dp)).background(if (on) Ie.navSel else Color.Transparent)
                    .pressable { onSelect(t) }.padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Home falls to the else branch, which also covers any route outside TABS.
                val (icon, label) = when (t) {
                    Route.Scenes -> Ico.scenes to "Scenes"
                    Route.Me -> Ico.me to "Me"
                    else -> Ico.home to "Home"
                }
                Icon(icon, null, Modifier.size(20.dp), tint = if (on) Ie.text else Ie.dim)
                // Only the selected tab shows its label; the others show just a dimmed icon.
                if (on) Text(label, Modifier.padding(start = 8.dp), style = Ie.small, color = Ie.text)
            }
        }
    }
}

/** The account screens while sign-in is required; they close by themselves once signed in. */
@Composable
private fun SignInWall() {
    // Closing does nothing here; the wall disappears only when mustSignIn turns false and the
    // caller stops composing it.
    AccountFlow(firstRun = true, required = true, onClose = {})
}

/** First-run welcome: the account screens with a skip; [onContinue] runs when they close. */
@Composable
private fun WelcomeScreen(onContinue: () -> Unit) {
    // This AccountFlow is not marked as required, unlike the sign-in wall.
    AccountFlow(firstRun = true, onClose = onContinue)
}
