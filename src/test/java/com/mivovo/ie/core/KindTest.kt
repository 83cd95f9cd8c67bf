/*
 * Kind.of matches ids case-sensitively, so Relay, empty and null all fall to OTHER.
 */
package com.mivovo.ie.core

import org.junit.Assert.assertEquals
import org.junit.Test

class KindTest {
    @Test fun unknownEmptyOrNullIdIsOther() {
        assertEquals(Kind.DISPLAY, Kind.of("display"))
        assertEquals(listOf(Kind.OTHER, Kind.OTHER, Kind.OTHER), listOf(Kind.of(null), Kind.of(""), Kind.of("Relay")))
    }
}
