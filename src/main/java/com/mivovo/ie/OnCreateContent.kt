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
import com.mivovo.ie.ui.BrandIntro
import com.mivovo.ie.ui.CloudDialogs
import com.mivovo.ie.ui.IeBackground

/**
 * Root Compose content for the activity, with screen navigation kept as a back stack of routes.
 */
class OnCreateContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // The stack is never empty: pop keeps the last entry and tab adds right after clearing, so
        // stack.last() is always valid.
        val stack = remember { mutableStateListOf<Route>(Route.Home) }
        val direction = remember { mutableIntStateOf(0) }

        // direction: 1 = forward, -1 = back, 0 = tab switch
        fun push(route: Route) {
            // Set direction before changing the stack so the transition for this change reads the
            // new value.
            direction.intValue = 1
            stack.add(route)
        }

        fun pop() {
            // With one entry left, back does nothing here and falls through to the activity.
            if (stack.size > 1) {
                direction.intValue = -1
                stack.removeAt(stack.lastIndex)
            }
        }

        // A tab switch drops the whole history, so back never returns to the previous tab.
        fun tab(route: Route) {
            direction.intValue = 0
            stack.clear()
            stack.add(route)
        }

        // Enabled only while there is something to pop.
        BackHandler(stack.size > 1) {
            pop()
        }
        // Re-runs whenever the activity receives a new link.
        val link by activity.link
        // A null link starts nothing.
        LaunchedEffect(link) {
            link?.let { Cloud.signIn(it) }
        }
        // Shown on every launch; `seen` tells the intro whether it ran before.
        var intro by rememberSaveable { mutableStateOf(true) }
        val welcome by Cloud.welcome.collectAsState()
        val state by Cloud.state.collectAsState()
        // Any state other than these three shows the sign-in wall.
        val mustSignIn = state !is Cloud.State.SignedIn &&
            state !is Cloud.State.NeedCode && state !is Cloud.State.Unavailable
        IeBackground {
        Box(Modifier.fillMaxSize().safeDrawingPadding()) {
            val current = stack.last()
            AnimatedContent(
                targetState = current,
                transitionSpec = {
                    if (direction.intValue != 0) {
                        // Forward with width 400: new screen enters from 400, old leaves to -200.
                        // Back mirrors this.
                        val forward = direction.intValue > 0
                        (slideInHorizontally(tween(260)) { if (forward) it else -it / 2 } + fadeIn(tween(260)))
                            .togetherWith(
                                slideOutHorizontally(tween(260)) { if (forward) -it / 2 else it }
                                    + fadeOut(tween(180))
                            )
                    } else {
                        (slideInHorizontally(tween(240)) { it / 4 } + fadeIn(tween(200)) +
                            scaleIn(tween(240), initialScale = .96f))
                            .togetherWith(
                                slideOutHorizontally(tween(200)) { -it / 4 } + fadeOut(tween(120)) +
                                    scaleOut(tween(200), targetScale = 1.04f)
                            )
                    }
                },
                modifier = Modifier.align(Alignment.TopCenter) then COLUMN,
                label = "screens",
            ) { route ->
                when (route) {
                    Route.Home -> HomeScreen(
                        onCamera = { push(Route.Camera) },
                        onInfo = { push(Route.Info) },
                    )
                    Route.Sensors -> SensorsScreen()
                    Route.Automations -> AutomationsScreen()
                    Route.History -> HistoryScreen(onCamera = { push(Route.Camera) })
                    Route.Settings -> SettingsScreen()
                    Route.Camera -> CameraScreen(
                        onBack = { pop() }
                    )
                    Route.Info -> InfoScreen(
                        onBack = { pop() }
                    )
                }
            }

            // The bottom bar shows only on tab routes, so pushed screens hide it.
            AnimatedVisibility(
                visible = current in TABS,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                BottomNav(
                selected = current,
                onSelect = {
                    tab(it)
                },
                )
            }
        }
        // Sign-in wall or welcome screen, each on its own background over the app.
        if (!intro && (mustSignIn || welcome)) IeBackground {
            // Sign-in takes precedence over the welcome screen.
            when {
                mustSignIn -> SignInWall()
                else -> WelcomeScreen(onContinue = { Cloud.markWelcomed() })
            }
        }
        // Dialogs stay hidden until the intro has finished.
        if (!intro) CloudDialogs()
        // Brand intro, emitted last so it covers everything; records in prefs that it was seen.
        if (intro) {
            val prefs = remember { activity.getSharedPreferences("ui", Context.MODE_PRIVATE) }
            // A missing key reads as 0, which counts as not seen.
            val seen = remember { prefs.getInt("introSeen", 0) == 57 }
            BrandIntro(seen) {
                intro = false
                // apply() writes in the background, so the flag is not stored yet when this
                // returns.
                prefs.edit().putInt("introSeen", 57).apply()
            }
        }
        }
    }
}
