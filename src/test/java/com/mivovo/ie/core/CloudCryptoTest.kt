/*
 * Checks that a sealed home blob opens only with the same key, home id and revision, and that a
 * recovery code wrapping a home key unwraps it for its own home however the code is typed.
 */
package com.mivovo.ie.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CloudCryptoTest {
    @Test fun aHomeBlobOpensOnlyForItsHomeAndRevision() {
        val key = CloudCrypto.newKey()
        val sealed = CloudCrypto.sealHome(key, "h1", 7, """{"name":"Home"}""")
        assertEquals("""{"name":"Home"}""", CloudCrypto.openHome(key, "h1", 7, sealed))
        for (attempt in listOf({ CloudCrypto.openHome(key, "h1", 8, sealed) },
                { CloudCrypto.openHome(key, "h2", 7, sealed) },
                { CloudCrypto.openHome(CloudCrypto.newKey(), "h1", 7, sealed) })) {
            // Each mismatched attempt must throw rather than return other text.
            assertTrue(runCatching(attempt).isFailure)
        }
    }

    @Test fun aRecoveryCodeUnwrapsTheHomeKeyHoweverItIsTyped() {
        val key = CloudCrypto.newKey()
        val code = CloudCrypto.newRecoveryCode()
        val w = CloudCrypto.wrapWithCode(key, "h1", code)
        // Lower case, the letters o and l for the digits 0 and 1, and spaces for dashes must all
        // still unwrap.
        val typed = code.lowercase().replace('0', 'o').replace('1', 'l').replace("-", " ")
        assertArrayEquals(key, CloudCrypto.unwrapWithCode(w, "h1", typed))
        assertNull(CloudCrypto.unwrapWithCode(w, "h2", code))
        assertNull(CloudCrypto.unwrapWithCode(w, "h1", code.reversed()))
        assertNull(CloudCrypto.normaliseCode("UUUU-0000-0000-0000-0000"))
        assertNull(CloudCrypto.keyFromDoc(CloudCrypto.b64(ByteArray(16))))
    }
}
