package com.mivovo.ie.core

import android.app.PendingIntent
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.mivovo.ie.JvmNetwork
import com.mivovo.ie.MainActivity
import com.mivovo.ie.Steps
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Presence (J34): the 15-minute worker, the app's opening and the Wi-Fi receiver, as Android calls them, post arrive and leave to the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JvmNetwork::class])
class BackgroundJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val s = Steps(rule)

    @After fun stop() = s.stop()

    @Test fun presencePostsArriveAndLeave() {
        s.signIn("presence")
        val me = Cloud.signedInUid()!!
        s.startup()
        val app = rule.activity.application
        val h = Cloud.currentHomeId()!!
        // The home's one device answers on port 80, as devices on a home Wi-Fi do.
        var lamp = s.lanDevice("127.0.0.42", port = 80)
        lamp.save("Hall lamp")
        // An arrive-home rule for me: the cloud lists the home to watch, and the app arms the Wi-Fi callback and the worker.
        runBlocking {
            Automations.save(listOf(Automation(Automations.newId(), "When I arrive home", homeEvent = "arrive", homeUser = me,
                then = listOf(AutoAct(deviceId = "ie-sim-42", value = "1")))))
            Cloud.loadHomes()
        }
        val work = WorkManager.getInstance(app)
        fun worker() = OneTimeWorkRequest.Builder(PresenceWorker::class.java).build().also { run ->
            work.enqueue(run)
            s.until("the worker") { work.getWorkInfoById(run.id).get()?.state == WorkInfo.State.SUCCEEDED }
        }
        fun posted() = File(Steps.stubs, "cloud.log").readLines().filter { it.contains("presence $h $me:") }.map { it.substringAfterLast(' ') }
        // The worker finds the device: home, which is only noted, as the first state is.
        worker()
        assertEquals(emptyList<String>(), posted())
        // Away: the device stops answering, and after two more checks the cloud hears "leave".
        lamp.close()
        worker()
        assertEquals(emptyList<String>(), posted())
        // The second check is the one the app makes when it opens.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        s.until("leave", 20_000) { posted() == listOf("leave") }
        // Back: the device answers again, and the Wi-Fi callback the app registered fires its receiver.
        lamp = s.lanDevice("127.0.0.42", port = 80)
        PendingIntent.getBroadcast(app, 7, Intent(app, PresenceReceiver::class.java),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)!!.send()
        s.until("arrive", 20_000) { posted() == listOf("leave", "arrive") }
    }
}
