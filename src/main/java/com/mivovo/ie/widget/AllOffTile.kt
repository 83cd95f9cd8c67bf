/*
 * Quick Settings tile that runs one power-off action: onStartListening resets it to inactive, and
 * onClick marks it active, calls QuickControl.power with null and false on an IO coroutine, then
 * returns to the main thread to set it inactive again with the returned text or "All off".
 */
package com.mivovo.ie.widget

import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.mivovo.ie.core.QuickControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Quick Settings tile, every device off.
 */
class AllOffTile : TileService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later clicks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartListening() {
        qsTile?.apply {
            state = Tile.STATE_INACTIVE
            label = "All off"
            note(this, "ie home")
            updateTile()
        }
    }

    override fun onClick() {
        // With no tile bound, the click is ignored.
        val t = qsTile ?: return
        t.state = Tile.STATE_ACTIVE
        note(t, "Switching off…")
        t.updateTile()
        scope.launch {
            val result = QuickControl.power(applicationContext, null, false)
            withContext(Dispatchers.Main) {
                qsTile?.apply {
                    state = Tile.STATE_INACTIVE
                    note(this, result ?: "All off")
                    updateTile()
                }
            }
        }
    }

    private fun note(t: Tile, text: String) {
        // Tile.subtitle exists only from API 29, so older versions show no note.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) t.subtitle = text
    }
}
