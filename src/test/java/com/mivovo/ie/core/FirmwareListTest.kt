/*
 * Checks that FirmwareList.parse accepts a list only when its payload has a valid ECDSA signature
 * under the given public key and format version 1, mapping each good entry to its model with a
 * full URL and a lower-case SHA-256. Also checks how newer compares version strings.
 */
package com.mivovo.ie.core

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

class FirmwareListTest {
    // A key made here for the test only; the app's own list key is not involved.
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val pub = Base64.getEncoder().encodeToString(keys.public.encoded)
    /**
     * 64 hex characters, the length of a SHA-256 digest.
     */
    private val sha = "ab".repeat(32)

    /**
     * Wraps the payload and a base64 SHA256withECDSA signature over its bytes in the JSON the
     * parser reads.
     */
    private fun signed(payload: String) = JSONObject().put("payload", payload).put("sig",
        Base64.getEncoder().encodeToString(Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private); update(payload.toByteArray()); sign()
        })).toString()

    private fun payload(v: Int, vararg fw: JSONObject) =
        JSONObject().put("v", v).put("fw", JSONArray(fw.toList())).toString()

    @Test fun parseVerifiesThenMapsModelsSkippingBadEntries() {
        // The dimmer entry has a two-character hash and is dropped; stair's upper-case hash is
        // accepted.
        val text = signed(payload(1,
            JSONObject().put("model", "stair").put("file", "stair-1.2.bin").put("sha256", sha.uppercase()).put("version", "1.2"),
            JSONObject().put("model", "dimmer").put("file", "d.bin").put("sha256", "12"),
            JSONObject().put("model", "relay").put("file", "https://cdn.example/r.bin").put("sha256", sha)))
        val map = FirmwareList.parse(text, pub, "https://fw.example/ie/")!!
        assertEquals(setOf("stair", "relay"), map.keys)
        // A bare file name is joined onto the base URL; relay's absolute URL is kept as given.
        assertEquals("https://fw.example/ie/stair-1.2.bin", map["stair"]!!.url)
        assertEquals(sha, map["stair"]!!.sha256)
        assertEquals("https://cdn.example/r.bin", map["relay"]!!.url)
    }

    @Test fun parseRefusesUnsignedTamperedOrUnknownFormats() {
        val good = JSONObject(signed(payload(1)))
        // Swapping in another payload after signing breaks the signature.
        assertNull(FirmwareList.parse(good.put("payload", payload(1, JSONObject())).toString(), pub, "https://fw.example/"))
        // Version 2 is refused even when properly signed.
        assertNull(FirmwareList.parse(signed(payload(2)), pub, "https://fw.example/"))
        assertNull(FirmwareList.parse("not json", pub, "https://fw.example/"))
        val other = Base64.getEncoder().encodeToString(
            KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public.encoded)
        assertNull(FirmwareList.parse(signed(payload(1)), other, "https://fw.example/"))
    }

    @Test fun newerComparesNumericSegments() {
        assertTrue(FirmwareList.newer("1.10", "1.9"))
        assertFalse(FirmwareList.newer("1.2", "1.2.0"))
        assertFalse(FirmwareList.newer("v2", "1.0"))
        assertTrue(FirmwareList.newer("0.1", "beta"))
        // Segments compare as numbers, so 1.10 beats 1.9, and an -rc suffix does not stop it
        // beating 1.9.9.
        assertTrue(FirmwareList.newer("1.10-rc", "1.9.9"))
    }
}
