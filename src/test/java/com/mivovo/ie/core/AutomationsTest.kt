/*
 * Checks that Automations.save refuses to run without a home, then signs up a fresh account,
 * confirms it with the code written to codes.log, signs in, creates a home through CloudApi, saves
 * three automations and compares Automations.state with normalised copies of them.
 * Cloud.cfg.homeId and the Auth session are shared global state, so the finally block puts the old
 * home id back and forgets the session.
 */
package com.mivovo.ie.core

import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutomationsTest {
    private val stubs = File(System.getProperty("jdk.net.hosts.file")).parentFile

    @Test fun triggersConditionsAndActionsSurviveTheCloudRoundTrip() = runBlocking {
        val homeBefore = Cloud.cfg.homeId
        try {
            Cloud.cfg.homeId = null
            // A non-null return is the refusal text; null from the save below means success.
            assertEquals("Sign in to use automations.", Automations.save(emptyList()))
            val email = "auto${System.nanoTime()}@example.com"
            Auth.signUp(email, "Passw0rd!")
            // The code is the last word of the newest "signup <email> " line.
            val code = File(stubs, "codes.log").readLines().last { it.startsWith("signup $email ") }.substringAfterLast(' ')
            Auth.confirm(email, code)
            Auth.signInPassword(email, "Passw0rd!")
            val home = "h" + System.nanoTime()
            CloudApi.post("/homes", JSONObject().put("id", home))
            Cloud.cfg.homeId = home
            val a1 = Automation("a1", "Arrive", trigDev = "d9", homeEvent = "arrive", homeUser = "u1")
            val a2 = Automation("a2", "Off", on = false, trigDev = "d1", trigOn = false, days = 0b0111110, from = 60)
            val a3 = Automation("a3", "Morning", from = 300, to = 600,
                then = listOf(AutoAct(sceneId = "s1"), AutoAct(deviceId = "d1", key = "lvl", value = "40")))
            assertNull(Automations.save(listOf(a1, a2, a3)))
            // A home event outranks a device trigger, a lone bound is dropped, a time rule
            // without a minute runs at 0.
            assertEquals(listOf(a1.copy(trigDev = null), a2.copy(from = null), a3.copy(atMinute = 0)),
                Automations.state.value.list)
        } finally {
            Cloud.cfg.homeId = homeBefore
            Auth.forget()
        }
    }
}
