package com.mivovo.ie.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class HomeDocTest {
    @Test fun nullIsAbsentAndTypedReadsConvertOrDrop() {
        val d = HomeDoc("h", JSONObject("""{"a":null,"n":"x","t":5,"members":["u1","u2"],"m":{"s":"v","i":2.9,"b":true}}"""))
        assertFalse(d.has("a"))
        assertNull(d.getLong("a"))
        assertEquals(0L, d.getLong("n"))
        assertEquals("5", d.getString("t"))
        assertEquals(listOf("u1", "u2"), d.members())
        assertEquals(mapOf("s" to "v"), d.strings("m"))
        assertEquals(mapOf("i" to 2L), d.longs("m"))
        val gone = HomeDoc("h", null)
        assertFalse(gone.exists())
        assertEquals(emptyList<String>(), gone.members())
        assertNull(gone.getString("t"))
    }
}
