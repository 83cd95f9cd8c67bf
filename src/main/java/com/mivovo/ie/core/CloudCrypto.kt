package com.mivovo.ie.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end crypto for the cloud sync, built on standard-JDK primitives.
 *
 *   • AES-256-GCM with a 12-byte random IV; the AAD binds a blob to its own home (and revision)
 *     so a copied ciphertext can't decrypt under another home.
 *   • The home JSON is gzipped before sealing.
 *   • A recovery code unwraps the same home key via PBKDF2(code, salt, iter) → AES-GCM link.
 */
object CloudCrypto {

    private val rng = SecureRandom()
    private const val GCM_BITS = 128
    private const val IV_LEN = 12
    const val PBKDF2_ITER = 120_000

    fun newKey(): ByteArray = ByteArray(32).also(rng::nextBytes)

    fun newId(bytes: Int = 12): String {
        val a = ByteArray(bytes).also(rng::nextBytes)
        return a.joinToString("") { "%02x".format(it) }
    }

    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

    fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    // ---------------------------------------------------------------- AAD

    private fun aadHome(homeId: String, rev: Long): ByteArray = "ie-home-v1|$homeId|$rev".toByteArray()
    /**
     * The two AAD prefixes differ, so a recovery wrap can never be opened as a home blob, or the
     * reverse.
     */
    private fun aadRec(homeId: String): ByteArray = "ie-rec-v1|$homeId".toByteArray()

    // ---------------------------------------------------------------- AES-GCM

    /** `iv || ciphertext||tag`. */
    private fun seal(key: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
        val iv = ByteArray(IV_LEN).also(rng::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_BITS, iv))
        c.updateAAD(aad)
        // Every call draws a fresh IV; reusing one under the same key would break GCM's
        // guarantees.
        return iv + c.doFinal(plain)
    }

    private fun open(key: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray {
        // 28 is the 12-byte IV plus the 16-byte tag, so anything that short holds no ciphertext.
        // Output from sealHome and wrapWithCode is always longer, because gzip output and 32-byte
        // keys are never empty.
        require(sealed.size > IV_LEN + GCM_BITS / 8) { "too short" }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(GCM_BITS, sealed, 0, IV_LEN),
        )
        c.updateAAD(aad)
        // A wrong key, homeId or revision makes doFinal throw instead of returning data.
        return c.doFinal(sealed, IV_LEN, sealed.size - IV_LEN)
    }

    // ---------------------------------------------------------------- gzip helpers

    private fun gzip(s: String): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(s.toByteArray()) }
        return out.toByteArray()
    }

    private fun gunzip(b: ByteArray): String =
        GZIPInputStream(ByteArrayInputStream(b)).use { it.readBytes().decodeToString() }

    // ---------------------------------------------------------------- home blob

    /** Parses a base64 32-byte key, or null if absent/malformed. */
    fun keyFromDoc(k: String?): ByteArray? =
        k?.let { runCatching { unb64(it) }.getOrNull() }?.takeIf { it.size == 32 }

    /**
     * Seals the whole home: gzip → AES-GCM(AAD bound to homeId + revision).
     * `rev` is part of the AAD so the GCM tag authenticates the blob to a specific revision.
     */
    fun sealHome(key: ByteArray, homeId: String, rev: Long, json: String): ByteArray =
        seal(key, gzip(json), aadHome(homeId, rev))

    /**
     * rev must equal the value passed to sealHome, or this throws.
     */
    fun openHome(key: ByteArray, homeId: String, rev: Long, sealed: ByteArray): String =
        gunzip(open(key, sealed, aadHome(homeId, rev)))

    // ---------------------------------------------------------------- recovery code

    /** Crockford-style base32 (no I/L/O/U) — keeps a written/typed code unambiguous. */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /**
     * 100 bits of entropy, displayed grouped as 5×4 with dashes. Normalised uppercase,
     * dashes/whitespace stripped, ambiguous characters folded — so transcribing
     * `a3K7-pq9m-ZB2d-9qr5-tw8y` works.
     */
    fun newRecoveryCode(): String {
        val sb = StringBuilder()
        for (i in 0 until 20) {
            // A dash goes before characters 5, 9, 13 and 17, giving 5 groups of 4 and 24
            // characters in total.
            if (i > 0 && i % 4 == 0) sb.append('-')
            sb.append(ALPHABET[rng.nextInt(ALPHABET.length)])
        }
        return sb.toString()
    }

    fun normaliseCode(typed: String): String? {
        val c = typed.uppercase()
            .filter { !it.isWhitespace() && it != '-' }
            .map {
                when (it) {
                    'O' -> '0'
                    'I', 'L' -> '1'
                    else -> it
                }
            }
            .joinToString("")
        // Rejects U and any other character outside the alphabet, so "o1-l" normalises to "011"
        // and then fails the length check.
        if (c.length != 20 || c.any { it !in ALPHABET }) return null
        return c
    }

    data class Wrapped(val salt: String, val iter: Int, val wrapped: String)

    private fun codeKey(code: String, salt: ByteArray, iter: Int): ByteArray {
        /**
         * Normalising first means dashed, lowercase or O/I/L-confused input derives the same key.
         * A malformed code throws here, and unwrapWithCode turns that into null.
         */
        val norm = normaliseCode(code) ?: error("bad code")
        val spec = PBEKeySpec(norm.toCharArray(), salt, iter, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    fun wrapWithCode(homeKey: ByteArray, homeId: String, code: String): Wrapped {
        val salt = ByteArray(16).also(rng::nextBytes)
        val link = codeKey(code, salt, PBKDF2_ITER)
        // The iteration count is stored with the wrap, so unwrapping uses the stored count even if
        // PBKDF2_ITER later changes.
        return Wrapped(b64(salt), PBKDF2_ITER, b64(seal(link, homeKey, aadRec(homeId))))
    }

    /** The home key, or null if the code is wrong or malformed. */
    fun unwrapWithCode(w: Wrapped, homeId: String, code: String): ByteArray? {
        val key = runCatching {
            val link = codeKey(code, unb64(w.salt), w.iter)
            open(link, unb64(w.wrapped), aadRec(homeId))
        }.getOrNull()
        // Anything other than a 32-byte AES-256 key is treated as a failure.
        return key?.takeIf { it.size == 32 }
    }
}
