package com.mivovo.ie.ui

/** Launches the runtime-permission request for the captured permissions. */
internal class LaunchPermissionRequest(
    private val ask: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val perms: Array<String>,
) : () -> Unit {
    /**
     * The results arrive through the launcher's callback, not from this call.
     */
    override fun invoke() { ask.launch(perms) }
}
