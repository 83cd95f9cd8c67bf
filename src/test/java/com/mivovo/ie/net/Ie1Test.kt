/*
 * Checks Ie1's parsing and signing. It covers how HTTP refusals become results, reading discovery
 * beacons, reading device state with its capability list, and the order and percent-encoding of
 * signed query parameters.
 */
package com.mivovo.ie.net

import com.mivovo.ie.core.Capability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class Ie1Test {
    @Test fun refusalMapsClockNotPairedDeviceErrorAndStatus() {
        // A 401 with this err maps to CLOCK_OFF; a 401 with no body means NotPaired; another
        // status with an err gives that text; an unreadable body gives "HTTP" and the code.
        assertEquals(Ie1.Result.Refused(Ie1.CLOCK_OFF), Ie1.refusal(401, """{"err":"Clock differs from the PHONE"}"""))
        assertEquals(Ie1.Result.NotPaired, Ie1.refusal(401, null))
        assertEquals(Ie1.Result.Refused("busy"), Ie1.refusal(403, """{"err":"busy"}"""))
        assertEquals(Ie1.Result.Refused("HTTP 500"), Ie1.refusal(500, "<html>"))
    }

    @Test fun beaconNeedsIdAndAddsANonDefaultPort() {
        // A port other than 80 is appended to the sender address, and the udp field is taken as
        // given.
        val b = Ie1.parseBeacon("""ie1:{"":"ie-1","kind":"relay","port":8080,"udp":5000}""", "10.0.0.5")!!
        assertEquals(listOf("ie-1", "relay", "10.0.0.5:8080", "5000"), listOf(b.id, b.kind, b.host, b.udp.toString()))
        val d = Ie1.parseBeacon("""ie1:{"":"ie-2","port":80}""", "10.0.0.6")!!
        // Port 80 leaves the host bare, and udp falls back to Ie1.PORT.
        assertEquals("10.0.0.6" to Ie1.PORT, d.host to d.udp)
        assertNull(Ie1.parseBeacon("""ie1:{"kind":"relay"}""", "10.0.0.5"))
        assertNull(Ie1.parseBeacon("ie1:not json", "10.0.0.5"))
    }

    @Test fun stateKeepsKnownCapsAndSkipsTheRest() {
        assertNull(Ie1.parseState("nope"))
        // The colour and dimmer kinds, the empty object and the bare number are skipped; level's
        // missing max defaults to 100.
        val body = """{"name":"Hall","caps":[{"":"level","min":5},{"":"colour"},{"":"dimmer"},{},3,
            {"":"toggle"},{"":"action"}]}"""
        val s = Ie1.parseState(body)!!
        assertEquals("Hall", s.name)
        assertEquals(body, s.raw)
        assertEquals(3, s.me)
        assertEquals(listOf("Level", "Toggle", "Action"), s.caps.map { it::class.simpleName })
        val level = s.caps[0] as Capability.Level
        assertEquals(5 to 100, level.min to level.max)
        assertEquals(emptyList<Capability>(), Ie1.parseCaps(null))
    }

    @Test fun signedQueryOrderAndEncoding() {
        val q = Ie1.signed("00", "/ie/x", listOf("k" to "a+b c/é"), n = "N", acc = "A1")
        // The access parameter comes first, then the given parameters, a 10-digit timestamp, the
        // nonce and a final field. +, space, / and é are percent-encoded, é as its UTF-8 bytes.
        assertTrue(q, Regex("/ie/x\\?=A1&k=a%2Bb%20c%2F%C3%A9&=\\d{10}&=N&=.*").matches(q))
        // Parameters that already carry the timestamp/access name get neither added.
        assertTrue(Regex("/p\\?=v&=N&=.*").matches(Ie1.signed("00", "/p", listOf("" to "v"), "N", "A1")))
    }
}
