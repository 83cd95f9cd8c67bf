/*
 * Maps the route on top of the back stack to its screen and wires each screen's callbacks to
 * navigation. Every callback changes the shared stack and direction state, either through push,
 * pop and replaceTop or through the TabHome17, ReplacePairing20 and TabHome27 objects built from
 * that same state, so the next route drawn is whatever ends up on top. Routes that carry arguments
 * pass them on to their screens. Device also passes its id to the Schedules and DeviceSettings
 * routes it pushes, and SchedulesScreen receives that id as groupId.
 */
package com.mivovo.ie

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivovo.ie.ui.AccountFlow
import com.mivovo.ie.ui.AddDeviceScreen
import com.mivovo.ie.ui.AllDevicesScreen
import com.mivovo.ie.ui.DeviceScreen
import com.mivovo.ie.ui.DeviceSettingsScreen
import com.mivovo.ie.ui.HomeScreen
import com.mivovo.ie.ui.JoinScreen
import com.mivovo.ie.ui.MembersScreen
import com.mivovo.ie.ui.MeScreen
import com.mivovo.ie.ui.PairingScreen
import com.mivovo.ie.ui.RoomsScreen
import com.mivovo.ie.ui.SceneEditor
import com.mivovo.ie.ui.SchedulesScreen
import com.mivovo.ie.ui.ScenesScreen
import com.mivovo.ie.ui.UpdatesScreen
import com.mivovo.ie.ui.VoiceScreen

// Shows the screen for the route on top of the back stack.
internal class MainActivityRouteContent(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) {
    /**
     * As an operator extension on AnimatedContentScope, this can only be called from inside that
     * scope, for example as content(top) within an AnimatedContent block.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(top: Route) {
        // Used as a statement: any route not listed below falls to else and draws nothing rather
        // than throwing.
        when (top) {
            // A new scene from Home pushes SceneEdit with both id and template null, while Scenes
            // passes the values its screen supplies.
            Route.Home -> HomeScreen(
                onAdd = { push(stack, direction, Route.AddDevice) },
                onOpen = { push(stack, direction, Route.Device(it)) },
                onNewScene = { push(stack, direction, Route.SceneEdit(null, null)) },
            )
            // No back callback is given here. The SceneEdit route pushed from this screen returns
            // to it through the editor's onDone, which pops.
            Route.Scenes -> ScenesScreen(
                onEdit = { id, template -> push(stack, direction, Route.SceneEdit(id, template)) },
            )
            // Every entry pushes onto the stack, so popping from any of those screens returns to
            // Me.
            Route.Me -> MeScreen(
                onMembers = { push(stack, direction, Route.Members) },
                onJoin = { push(stack, direction, Route.Join(null)) },
                onRooms = { push(stack, direction, Route.Rooms) },
                onDevices = { push(stack, direction, Route.AllDevices) },
                onUpdates = { push(stack, direction, Route.Updates) },
                onVoice = { push(stack, direction, Route.Voice) },
                onAccount = { push(stack, direction, Route.Account) },
            )
            // Voice is reached from Me, and pop returns there.
            Route.Voice -> VoiceScreen(onBack = { pop(stack, direction) })
            // Members opens Join with start "join", while Me opens it with null. JoinScreen
            // receives either value as start.
            Route.Members -> MembersScreen(
                onBack = { pop(stack, direction) },
                onJoin = { push(stack, direction, Route.Join("join")) },
                onPair = { push(stack, direction, Route.AddDevice) },
            )
            is Route.Join -> JoinScreen(
                start = top.start,
                onBack = { pop(stack, direction) },
                onJoined = TabHome17(stack, direction),
                onPair = { push(stack, direction, Route.AddDevice) },
            )
            // onStart is a prebuilt callback object holding this stack and direction, not an
            // inline push like the other callbacks.
            Route.AddDevice -> AddDeviceScreen(
                onBack = { pop(stack, direction) },
                onStart = ReplacePairing20(stack, direction),
            )
            // Finishing calls replaceTop with the new device id instead of push, so back from
            // that device screen does not return to Pairing.
            Route.Pairing -> PairingScreen(
                onBack = { pop(stack, direction) },
                onFinished = { replaceTop(stack, direction, Route.Device(it)) },
            )
            is Route.Device -> DeviceScreen(
                id = top.id,
                onBack = { pop(stack, direction) },
                onSchedules = { push(stack, direction, Route.Schedules(top.id)) },
                onSettings = { push(stack, direction, Route.DeviceSettings(top.id)) },
            )
            is Route.DeviceSettings -> DeviceSettingsScreen(
                id = top.id,
                onBack = { pop(stack, direction) },
                onRemoved = TabHome27(stack, direction),
            )
            // Rooms has no way forward, only back.
            Route.Rooms -> RoomsScreen(onBack = { pop(stack, direction) })
            // Opening a device pushes Device above this list, the same as Home does, so back
            // returns here.
            Route.AllDevices -> AllDevicesScreen(
                onBack = { pop(stack, direction) },
                onOpen = { push(stack, direction, Route.Device(it)) },
            )
            // Updates likewise only pops.
            Route.Updates -> UpdatesScreen(onBack = { pop(stack, direction) })
            // Closing the account flow goes through the same `pop` as the other screens' back.
            Route.Account -> AccountFlow(
                false,
                onClose = { pop(stack, direction) },
            )
            is Route.SceneEdit -> SceneEditor(
                sceneId = top.id,
                template = top.template,
                onDone = { pop(stack, direction) },
            )
            is Route.Schedules -> SchedulesScreen(
                groupId = top.id,
                onBack = { pop(stack, direction) },
            )
            else -> Unit
        }
    }
}
