package com.mivovo.ie.net

import java.io.ByteArrayOutputStream
import java.net.URLDecoder

/** Splits messages into BLE-sized frames and joins them back.
 *
 *  Each frame starts with a header byte: the low seven bits hold the
 *  frame's place, `0` opens a message, and the top bit marks the
 *  last frame of a message. */
object BleFrames {
    /**
     * Payload bytes per frame; with the header byte a frame is at most 181 bytes.
     */
    const val PIECE = 180
    data class Reply(val rid: Int, val code: Int, val body: String)

    fun split(msg: ByteArray, piece: Int = PIECE): List<ByteArray> {
        /**
         * Zero or negative sizes become 1, and larger ones become 180.
         */
        val max = piece.coerceIn(1, PIECE)
        if (msg.isEmpty()) return listOf(byteArrayOf(0x80.toByte()))   // a single empty last frame
        /**
         * 400 bytes at 180 give (400 + 179) / 180 = 3 frames of 180, 180 and 40.
         */
        val out = ArrayList<ByteArray>((msg.size + max - 1) / max)
        var off = 0; var seq = 0
        while (off < msg.size) {
            val take = minOf(max, msg.size - off)
            val last = off + take >= msg.size
            // The place is seven bits, so 127 wraps back to 0.
            val head = ((if (last) 0x80 else 0x00) or (seq and 0x7f)).toByte()
            out.add(ByteArray(take + 1).also { it[0] = head; System.arraycopy(msg, off, it, 1, take) })
            off += take; seq = (seq + 1) and 0x7f
        }
        return out
    }

    /** Rejoins pieces as they arrive, returning the whole message at
     *  the last, or null meanwhile and when any have been lost. */
    class Joiner(private val max: Int = 16 * 1024) {
        private val buf = ByteArrayOutputStream()
        private var next = 0; private var broken = false
        fun add(p: ByteArray): ByteArray? {
            if (p.isEmpty()) return null
            val head = p[0].toInt()
            val seq = head and 0x7f
            // Frame 0 always restarts the join, discarding any partial message.
            if (seq == 0) { buf.reset(); next = 0; broken = false }
            // The size limit counts payload bytes only, not header bytes.
            if (seq != next || broken || buf.size() + p.size - 1 > max) {
                // Out of order, after a loss or too large: drop the
                // message being joined.
                broken = true
                // Its last frame ends the broken message; start over clean.
                if (head and 0x80 != 0) { buf.reset(); next = 0; broken = false }
                return null
            }
            buf.write(p, 1, p.size - 1); next = (seq + 1) and 0x7f
            if (head and 0x80 == 0) return null
            return buf.toByteArray().also { buf.reset(); next = 0 }
        }
    }

    /** `request`/`lease` spell out the messages. */
    fun lease(rid: Int, keyHex: String, chal: String, acc: String = ""): String {
        val n = Ie1.nonce()
        val sig = Ie1.hmac(keyHex, "LIVE\nc=$chal\nn=$n\n")
        return "$rid LIVE c=$chal&n=$n&s=$sig" + (if (acc.isNotEmpty()) "&a=$acc" else "")
    }

    /** Reads the 16 lowercase hex digit challenge out of a `0 CHAL`
     *  line, or null. */
    fun parseChallenge(s: String): String? {
        if (!s.startsWith("0 CHAL ")) return null
        // Uppercase hex or any other length is rejected.
        val c = s.substring(7).trim()
        return if (c.length == 16 && c.all { it in '0'..'9' || it in 'a'..'f' }) c else null
    }

    fun request(rid: Int, pathAndQuery: String) = "$rid GET $pathAndQuery"

    /** Everything but the signature having been decided, this signs
     *  it to `keyHex` and the challenge the far end offered. */
    fun bind(pathAndQuery: String, keyHex: String, chal: String): String {
        val path = pathAndQuery.substringBefore('?')
        val q = pathAndQuery.substringAfter('?', "")
        // Empty pieces are skipped, and a name without '=' gets an empty value.
        val args = if (q.isEmpty()) emptyList() else q.split('&').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                   URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        // A nonce already in the query is kept; otherwise a new one is drawn.
        val nonce = args.firstOrNull { it.first == "n" }?.second
            ?: Ie1.nonce()
        // Any old challenge and signature are dropped, so signing covers chal alone.
        val rest = args.filter { it.first != "n" && it.first != "s" && it.first != "c" }
        return Ie1.signed(keyHex, path, rest + ("c" to chal), nonce)
    }

    /**
     * "12 200 ok" gives Reply(12, 200, "ok"); fewer than two spaces or non-numeric fields give
     * null.
     */
    fun parseReply(s: String): Reply? {
        val a = s.indexOf(' '); if (a < 0) return null
        val b = s.indexOf(' ', a + 1); if (b < 0) return null
        return Reply(s.substring(0, a).toIntOrNull() ?: return null,
                     s.substring(a + 1, b).toIntOrNull() ?: return null,
                     s.substring(b + 1))
    }
}
