/*
 * Checks BLE framing. split cuts a message into frames that each start with one header byte
 * carrying a place that wraps, plus the 0x80 last-frame flag. Joiner rebuilds messages from
 * frames, and other tests cover parsing of challenge and reply lines and how bind rewrites a
 * signed query.
 */
package com.mivovo.ie.net

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BleFramesTest {
    private val msg = ByteArray(400) { it.toByte() }

    @Test fun splitMarksPlaceAndLastAndJoinerRejoins() {
        val frames = BleFrames.split(msg)
        // 400 bytes split into payloads of 180, 180 and 40, each with one header byte added.
        assertEquals(listOf(181, 181, 41), frames.map { it.size })
        // The low bits give places 0, 1 and 2; the last frame adds 0x80, giving 0x82.
        assertEquals(listOf(0x00, 0x01, 0x82), frames.map { it[0].toInt() and 0xff })
        val j = BleFrames.Joiner()
        assertNull(j.add(frames[0])); assertNull(j.add(frames[1]))
        assertArrayEquals(msg, j.add(frames[2]))
        // An empty message still yields one frame, holding only a last-frame header.
        assertEquals(listOf(listOf(0x80)), BleFrames.split(ByteArray(0)).map { f -> f.map { it.toInt() and 0xff } })
        assertEquals(400, BleFrames.split(msg, 0).size)     // size 0 becomes 1
        assertEquals(3, BleFrames.split(msg, 1000).size)    // capped at 180
        // The place wraps after 127.
        assertEquals(0x00, BleFrames.split(ByteArray(130), 1)[128][0].toInt() and 0xff)
    }

    @Test fun joinerDropsBrokenOrOversizeMessagesAndRecovers() {
        val frames = BleFrames.split(msg)
        val j = BleFrames.Joiner()
        // A skipped place drops the message, and the next full sequence joins cleanly.
        assertNull(j.add(frames[0])); assertNull(j.add(frames[2]))       // frame 1 lost
        assertArrayEquals(msg, frames.fold(null as ByteArray?) { _, f -> j.add(f) })
        // A new frame 0 restarts a half-joined message.
        assertNull(j.add(frames[0])); assertNull(j.add(frames[0])); assertNull(j.add(frames[1]))
        assertArrayEquals(msg, j.add(frames[2]))
        // A limit of 399 is below the 400-byte message, so it is dropped, yet a following
        // one-frame message still joins.
        val small = BleFrames.Joiner(399)
        assertNull(frames.fold(null as ByteArray?) { _, f -> small.add(f) })
        assertArrayEquals(byteArrayOf(1), small.add(byteArrayOf(0x80.toByte(), 1)))
        // A frame with no header byte yields null.
        assertNull(j.add(ByteArray(0)))
    }

    @Test fun challengeAndReplyLines() {
        // The challenge line needs place 0, CHAL and exactly 16 lowercase hex characters; the
        // trailing newline is allowed.
        assertEquals("0123456789abcdef", BleFrames.parseChallenge("0 CHAL 0123456789abcdef\n"))
        assertNull(BleFrames.parseChallenge("0 CHAL 0123456789ABCDEF"))
        assertNull(BleFrames.parseChallenge("0 CHAL 0123456789abcde"))
        assertNull(BleFrames.parseChallenge("1 CHAL 0123456789abcdef"))
        // A reply is the place, the status, then the rest of the line as text, which may be empty.
        assertEquals(BleFrames.Reply(12, 200, "ok then"), BleFrames.parseReply("12 200 ok then"))
        assertEquals(BleFrames.Reply(3, 404, ""), BleFrames.parseReply("3 404 "))
        assertNull(BleFrames.parseReply("12 200"))
        assertNull(BleFrames.parseReply("x 200 ok"))
        assertNull(BleFrames.parseReply("12 ok ok"))
    }

    @Test fun bindKeepsNonceAndArgsAndReplacesChallengeAndSignature() {
        val q = BleFrames.bind("/ie/set?k=a%20b&&n=N1&s=old&c=oldc&flag", "00", "0123456789abcdef")
        // The path, k and flag (now given an empty value) are kept. The empty segment and the old
        // s and c are dropped, the new challenge goes in as c, and a numeric field, the nonce N1
        // and a final field follow.
        assertTrue(q, Regex("/ie/set\\?k=a%20b&flag=&c=0123456789abcdef&=\\d+&=N1&=.*").matches(q))
    }
}
