/*
 * Shows three setup steps for linking the ie account to a voice assistant, then a button that
 * opens that assistant's app. The asst value picks the branch. The Google branch also adds a note
 * that scenes run only from ie and Alexa.
 */
package com.mivovo.ie.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.VoiceStepsContent(asst: MutableState<Int>, ctx: Context) {
    // Only 0 selects the Alexa steps; any other value shows the Google Home steps.
    if (asst.value == 0) {
        Step(1, "Open the Alexa app", "On this phone, or any phone signed in to your Amazon account")
        StepLine()
        Step(2, "Enable the ie Home skill", "More → Skills & Games → search \"ie Home\" → Enable to use")
        StepLine()
        Step(3, "Sign in with this ie account", "Alexa then finds your devices, the dimmer channels you named, and your scenes")
        Spacer(Modifier.height(14.dp))
        // openAlexaApp runs during composition, and its result becomes the click handler, bound to
        // the ctx given at that time.
        PulseButton("Open Alexa app", icon = Ico.link, onClick = openAlexaApp(ctx))
    } else {
        Step(1, "Open the Google Home app", "On this phone, or any phone signed in to your Google account")
        StepLine()
        Step(2, "Add ie Home", "+ → Link app or service → Works with Google → search \"ie Home\"")
        StepLine()
        Step(3, "Sign in with this ie account", "Google then finds your devices and the dimmer channels you named")
        // This gap is smaller than the Alexa branch's because the scenes note follows before the
        // usual 14 dp gap above the button.
        Spacer(Modifier.height(10.dp))
        Text("Scenes run from the ie app and Alexa; Google Home gets your devices.", style = Ie.small, color = Ie.faint)
        Spacer(Modifier.height(14.dp))
        PulseButton("Open Google Home", icon = Ico.link, onClick = openGoogleHome(ctx))
    }
}
