/*
 * Checks Sticker.parse on a bare code, a Wi-Fi QR and JSON. Each form must yield an eight-digit
 * code, with any dash and surrounding spaces dropped.
 */
package com.mivovo.ie.pair

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StickerTest {
    @Test fun parsesEachFormOfTheCode() {
        assertEquals(Sticker(null, "12345678"), Sticker.parse(" 1234-5678 "))
        val wifi = Sticker.parse("WIFI:T:WPA;S:ie-plug-mini-A1B2;P:87654321;;")!!
        assertEquals("87654321", wifi.code)
        // From "ie-plug-mini-A1B2", the model is the part between "ie-" and the last dash-part,
        // and the tail is lowercased.
        assertEquals("plug-mini", wifi.model)
        assertEquals("a1b2", wifi.idTail)
        assertEquals(Sticker("ie-stair-9f", "11112222"), Sticker.parse("""{"name":"ie-stair-9f","pop":"1111-2222"}"""))
        // A name without the "ie-" prefix becomes null while the code is kept.
        assertEquals(Sticker(null, "11112222"), Sticker.parse("""{"name":"stair","pop":"11112222"}"""))
        // A backslash-escaped semicolon stays in the name.
        assertEquals("a;b", Sticker.parse("WIFI:S:ie-x-a\\;b;P:11112222;")!!.name!!.substringAfter("ie-x-"))
    }

    @Test fun refusesCodesThatAreNotEightDigits() {
        assertNull(Sticker.parse("1234567"))
        assertNull(Sticker.parse("WIFI:S:ie-a-b;P:1234abcd;"))
        assertNull(Sticker.parse("""{"pop":"123"}"""))
        assertNull(Sticker.parse("hello"))
    }
}
