/*
 * Checks AccountRules on fixed inputs: which message problem returns for a bad email or password,
 * the LocalHome verdict from whoseLocalHome and cloudSays, and how packCopy and unpackCopy
 * round-trip. Each test calls the rules directly with no shared state.
 */
package com.mivovo.ie.core

import com.mivovo.ie.core.AccountRules.LocalHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountRulesTest {
    /**
     * Each input passes every earlier check, so the message shows which check fires first.
     */
    @Test fun problemChecksInOrderAndOnlyCreatingNeedsALongPassword() {
        assertEquals("Type your email address.", AccountRules.problem(" ", "x", false))
        assertTrue(AccountRules.problem("añna@mail.com", "x", false)!!.contains("another keyboard"))
        assertEquals("That email address does not look right.", AccountRules.problem("anna@mail", "x", false))
        assertEquals("Type your password.", AccountRules.problem("anna@mail.com", "", false))
        assertNull(AccountRules.problem("anna@mail.com", "short", false))
        // "short" passes when the last argument is false, but fails the length check when it is
        // true.
        assertTrue(AccountRules.problem("anna@mail.com", "short", true)!!.contains("at least 8"))
        assertTrue(AccountRules.problem("anna@mail.com", "pässwort123", true)!!.contains("another keyboard"))
        // The email padded with spaces still passes.
        assertNull(AccountRules.problem(" anna@mail.com ", "longenough", true))
    }

    @Test fun whoseLocalHomeDecidesInOrder() {
        // w fixes the caller as "me", with home "h1" not pristine and no owner, member or cloud
        // homes, so each assert changes one argument.
        fun w(pristine: Boolean = false, owner: String? = null, member: String? = null, home: String? = "h1", on: Set<String> = emptySet()) =
            AccountRules.whoseLocalHome(pristine, owner, member, "me", home, on)
        assertEquals(LocalHome.EMPTY, w(pristine = true, owner = "me"))
        assertEquals(LocalHome.MINE, w(owner = "other", member = "me"))
        assertEquals(LocalHome.FOREIGN, w(owner = "other"))
        assertEquals(LocalHome.MINE, w(home = null))
        assertEquals(LocalHome.MINE, w(on = setOf("h1")))
        // A home missing from the set gives ASK_CLOUD; cloudSays then maps 404 to MINE and 403 to
        // FOREIGN, and 500 to null.
        assertEquals(LocalHome.ASK_CLOUD, w(on = setOf("h2")))
        assertEquals(LocalHome.MINE, AccountRules.cloudSays(404))
        assertEquals(LocalHome.FOREIGN, AccountRules.cloudSays(403))
        assertNull(AccountRules.cloudSays(500))
    }

    @Test fun packedCopiesUnpackToCurrentAndOriginal() {
        assertEquals("a" to "a", AccountRules.unpackCopy(AccountRules.packCopy("a", "a"), 0))
        assertEquals("a" to "b", AccountRules.unpackCopy(AccountRules.packCopy("a", "b"), 0))
        assertEquals("a" to null, AccountRules.unpackCopy(AccountRules.packCopy("a", null), 5))
        // Text that packCopy did not pack unpacks differently: the JSON object gets a null
        // original, while "plain" gets itself.
        assertEquals("{\"x\":1}" to null, AccountRules.unpackCopy("{\"x\":1}", 0))
        assertEquals("plain" to "plain", AccountRules.unpackCopy("plain", 3))
    }
}
