package com.mivovo.ie.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Presence trigger: when the phone joins a Wi-Fi network, run the presence handling in the
 *  background and finish the broadcast once it is done. */
class PresenceReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, until finish is called.
        val pend = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // finally calls finish even if the presence handling throws, so the broadcast is
            // always released.
            try { Presence.wifiCame(ctx.applicationContext) } finally { pend.finish() }
        }
    }
}
