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
private class MainActivityRouteContent(
    private val stack: SnapshotStateList<Route>,
    private val direction: MutableIntState,
) {
    /**
     * Every callback passes `direction` along with `stack`, so each navigation step records its
     * direction for the animated transition together with the stack change.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(top: Route) {
        // Any route not listed here renders nothing.
        when (top) {
            // Home, Scenes and Me take no onBack, unlike the screens pushed above them.
            Route.Home -> HomeScreen(
                onScenes = { stack.forward(Route.Scenes, direction) },
                onDevice = { stack.forward(Route.Device(it), direction) },
                onVoice = { stack.forward(Route.Voice, direction) },
            )
            Route.Scenes -> ScenesScreen(
                onEdit = { id, template -> stack.forward(Route.SceneEdit(id, template), direction) },
            )
            // onInvite opens AddDevice, the same route as onPair from Members and Join, not a
            // separate invite screen.
            Route.Me -> MeScreen(
                onMembers = { stack.forward(Route.Members, direction) },
                onInvite = { stack.forward(Route.AddDevice, direction) },
                onRooms = { stack.forward(Route.Rooms, direction) },
                onAllDevices = { stack.forward(Route.AllDevices, direction) },
                onUpdates = { stack.forward(Route.Updates, direction) },
                onVoice = { stack.forward(Route.Voice, direction) },
                onAccount = { stack.forward(Route.Account, direction) },
            )
            // Voice is reachable from both Home and Me, and backward returns to whichever pushed
            // it.
            Route.Voice -> VoiceScreen(onBack = { stack.backward(direction) })
            Route.Members -> MembersScreen(
                onBack = { stack.backward(direction) },
                onJoin = { stack.forward(Route.Join("join"), direction) },
                onPair = { stack.forward(Route.AddDevice, direction) },
            )
            is Route.Join -> JoinScreen(
                start = top.start,
                onBack = { stack.backward(direction) },
                onJoined = { stack.replaceTop(Route.Me, direction) },
                onPair = { stack.forward(Route.AddDevice, direction) },
            )
            Route.AddDevice -> AddDeviceScreen(
                onBack = { stack.backward(direction) },
                onStart = { stack.forward(Route.Pairing, direction) },
            )
            // Finishing calls replaceTop with the new device id instead of forward, so back from
            // that device screen does not use backward to return to Pairing.
            Route.Pairing -> PairingScreen(
                onBack = { stack.backward(direction) },
                onFinished = { stack.replaceTop(Route.Device(it), direction) },
            )
            is Route.Device -> DeviceScreen(
                id = top.id,
                onBack = { stack.backward(direction) },
                onSchedules = { stack.forward(Route.Schedules(top.id), direction) },
                onSettings = { stack.forward(Route.DeviceSettings(top.id), direction) },
            )
            is Route.DeviceSettings -> DeviceSettingsScreen(
                deviceId = top.id,
                onBack = { stack.backward(direction) },
                onRemoved = { stack.replaceTop(Route.Me, direction) },
            )
            Route.Rooms -> RoomsScreen(onBack = { stack.backward(direction) })
            Route.AllDevices -> AllDevicesScreen(
                onBack = { stack.backward(direction) },
                onDevice = { stack.forward(Route.Device(it), direction) },
            )
            Route.Updates -> UpdatesScreen(onBack = { stack.backward(direction) })
            // Back from the account flow goes through the same `stack.backward` as the other
            // screens.
            Route.Account -> AccountFlow(
                false,
                thisFlowIsOwnedByTheOuterBackHandler = true,
                onBack = { stack.backward(direction) },
            )
            is Route.SceneEdit -> SceneEditor(
                sceneId = top.id,
                template = top.template,
                onDone = { stack.backward(direction) },
            )
            is Route.Schedules -> SchedulesScreen(
                groupId = top.id,
                onBack = { stack.backward(direction) },
            )
            else -> Unit
        }
    }
}
