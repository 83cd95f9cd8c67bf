package com.mivovo.ie

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Presence
import com.mivovo.ie.core.Updates
import com.mivovo.ie.core.Voice
import com.mivovo.ie.core.refreshHome
import com.mivovo.ie.ui.IeTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Single activity hosting the whole app. In-app screens are a plain state-driven
 * [Route] stack.
 */
class MainActivity : ComponentActivity() {
    /**
     * The link that opened the app, if any. Read from `getIntent()` in [onCreate] and
     * from [onNewIntent] while running.
     *
     * [checkOpenedLink] consumes and clears this.
     */
    val link = mutableStateOf<String?>(null)

    /**
     * Pin the app to its design scale regardless of the user's Android **Font size** /
     * **Display size** settings: font scale is forced to 1.0 and density to the device's
     * stable density.
     */
    override fun attachBaseContext(newBase: Context) {
        // Copies the configuration so the one on newBase's resources is not mutated.
        val config = Configuration(newBase.resources.configuration)
        val stableDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
        // Any font scale other than exactly 1.0 is reset to 1.0.
        val fontChanged = config.fontScale != 1.0f
        if (fontChanged) config.fontScale = 1.0f
        // A non-positive stable density leaves density untouched; only a real mismatch changes it.
        val densityChanged = stableDpi > 0 && config.densityDpi != stableDpi
        if (densityChanged) config.densityDpi = stableDpi
        // newBase is passed on unchanged when neither value needed resetting.
        @Suppress("DEPRECATION")
        super.attachBaseContext(
            if (fontChanged || densityChanged) newBase.createConfigurationContext(config) else newBase)
    }

    /** A new link can land while the app is already running. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without data keeps any link still pending.
        intent.data?.toString()?.let { link.value = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Swap to the app theme before anything else.
        setTheme(R.style.Theme_Ie)
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) intent?.data?.toString()?.let { link.value = it }

        // These run before setContent, so they have finished before the first composition.
        HomeStore.init(applicationContext)
        Cloud.init(applicationContext)
        Updates.init(applicationContext)
        enableEdgeToEdge()
        // Drop the window background once the decor view has been laid out.
        window.decorView.post {
            window.setBackgroundDrawable(null)
        }
        setContent {
            IeTheme {
                OnCreateContent(this)()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // `onScreen` tracks which activity is visible by identity; a different, non-zero
        // identity means another MainActivity instance was on screen before this one.
        val otherOnScreen = onScreen != 0 && onScreen != System.identityHashCode(this)
        // Must come after otherOnScreen is computed, or that check would always see this instance.
        onScreen = System.identityHashCode(this)
        DeviceHub.start(lifecycleScope, applicationContext, otherOnScreen)
        // Reassigned on every start, so home switches use the most recently started activity's
        // lifecycleScope.
        Cloud.onSwitched = {
            DeviceHub.start(lifecycleScope, applicationContext, true)
            Voice.homeSwitched()
            lifecycleScope.launch {
                Cloud.currentHomeId()?.let { refreshHome(it) }
            }
        }
        lifecycleScope.launch { pollCloud() }
        lifecycleScope.launch { Presence.onOpen(applicationContext) }
        Updates.checkIfDue()
        Cloud.onForeground()
        Voice.start()
        // Warm up voice in the background.
        // Not tied to lifecycleScope, so warm-up is not cancelled when the activity stops.
        CoroutineScope(Dispatchers.IO).launch {
            Voice.refresh()
        }
    }

    override fun onStop() {
        // If another instance started in between, it owns onScreen and this stop leaves DeviceHub
        // and Cloud running.
        if (onScreen == System.identityHashCode(this)) {
            onScreen = 0
            DeviceHub.stop()
            Cloud.onBackground()
        }
        super.onStop()
    }

    companion object {
        // Identity of the activity that most recently came to the foreground — see onStart.
        @Volatile private var onScreen = 0
    }
}

/** Reads the account's homes, then the automations, each time the app comes to the front. */
private suspend fun pollCloud() {
    loadHomes()
    loadAutomations()
}
