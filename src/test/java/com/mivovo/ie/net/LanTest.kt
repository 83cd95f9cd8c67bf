/*
 * Checks Lan's test for private-network host strings, and its listing of the hosts in the subnet
 * around the phone's own address.
 */
package com.mivovo.ie.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LanTest {
    @Test fun privateRangesAreLocal() {
        // A port suffix is ignored; 172.16 to 172.31 and link-local 169.254 addresses count as
        // local.
        for (h in listOf("10.1.2.3", "192.168.1.5:8080", "172.16.0.1", "172.31.255.1", "169.254.3.4"))
            assertTrue(h, Lan.isLocal(h))
        // Loopback, public, three-part and ble: or cloud: hosts are not local.
        for (h in listOf("172.32.0.1", "192.169.0.1", "127.0.0.10", "8.8.8.8", "10.0.0", "ble:abc", "cloud:ie-1"))
            assertFalse(h, Lan.isLocal(h))
    }

    @Test fun hostsOfSkipsNetworkBroadcastAndSelf() {
        val self = byteArrayOf(192.toByte(), 168.toByte(), 1, 200.toByte())
        val all = Lan.hostsOf(self, 24).map { b -> b.joinToString(".") { (it.toInt() and 0xff).toString() } }
        // A /24 has 256 addresses; dropping the network address, the broadcast address and self
        // leaves 253.
        assertEquals(253, all.size)
        assertEquals("192.168.1.1", all.first()); assertEquals("192.168.1.254", all.last())
        assertFalse("192.168.1.200" in all)
        // The /30 block is .200 to .203. Here .200 is both the network address and self, and .203
        // is the broadcast, leaving .201 and .202.
        assertEquals(listOf("192.168.1.201", "192.168.1.202"), Lan.hostsOf(self, 30).map { b -> b.joinToString(".") { (it.toInt() and 0xff).toString() } })
        // A /23 and a 16-byte address each give an empty list.
        assertEquals(0, Lan.hostsOf(self, 23).size)
        assertEquals(0, Lan.hostsOf(ByteArray(16), 24).size)
    }
}
