package com.mivovo.ie.net

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Local-network transport: UDP discovery (a broadcast listener and a per-host sweep),
 * UDP sends through the discovery socket, and plain HTTP GET / multipart POST over Wi-Fi.
 *
 * Network failures come back as `false`, `null` or a `-1` reply rather than exceptions.
 */
object Lan {

    /** The live [listen] socket; [sweep] and [sendUdp] send through it. */
    @Volatile private var active: DatagramSocket? = null
    /**
     * Starts at 0, so the first sweep is never rate-limited.
     */
    @Volatile private var sweepAt = 0L

    /**
     * Listen for UDP packets on [port] until the calling coroutine is cancelled, broadcasting
     * [probe] every few seconds so devices on the LAN answer.
     *
     * [onPacket] receives each datagram as (payload text, sender's IP address).
     */
    suspend fun listen(ctx: Context, port: Int, probe: String, onPacket: (String, String) -> Unit) = withContext(Dispatchers.IO) {
        WifiNet.start(ctx)

        // Packets addressed to a broadcast IP are filtered unless a MulticastLock is held.
        val lock = (ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createMulticastLock("ie-discovery")
            ?.apply { setReferenceCounted(false); runCatching { acquire() } }

        // Reopen the socket whenever the network changes or the socket dies.
        try {
            while (isActive) {
                // A true return (network change) reopens immediately. Only a failed open or a dead
                // socket waits.
                if (!listenOnce(port, probe, onPacket)) delay(500) // backstop: don't spin if the socket won't open
            }
        } finally { runCatching { lock?.release() } }
    }

    /**
     * Send a datagram to [host]:[port] out of the live [listen] socket, which is bound to
     * Wi-Fi when it is opened.
     *
     * `false` for BLE and cloud hosts, when no socket is open, or when the send failed —
     * never a verdict on the host being silent: a UDP send says nothing about whether
     * anything received it.
     */
    suspend fun sendUdp(host: String, port: Int, text: String): Boolean = withContext(Dispatchers.IO) {
        if (host == "ble" || Ble.isBle(host) || CloudLink.isCloud(host)) return@withContext false
        val s = active
        if (s == null) { Log.i(TAG, "udp send to $host: no socket"); return@withContext false }
        val ok = runCatching {
            val bytes = text.toByteArray()
            s.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(host), port))
        }
        ok.onFailure {
            // Rate-limited to one line per host per minute.
            val now = System.currentTimeMillis()
            // A host with no entry counts as 0, so its first failure is always logged.
            if (now - (failLogged[host] ?: 0L) > 60_000) {
                failLogged[host] = now
                Log.i(TAG, "udp send to $host failed: $it")
            }
        }
        ok.isSuccess
    }

    private val failLogged = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * One socket lifetime. `true` when the network changed or the coroutine was cancelled,
     * `false` when the socket failed to open or died.
     */
    private suspend fun listenOnce(port: Int, probe: String, onPacket: (String, String) -> Unit): Boolean {
        // Created unbound so reuseAddress can be set before binding; kept here so
        // `finally` can close it.
        var socket: DatagramSocket? = null
        return try {
            val s = DatagramSocket(null)
            socket = s
            s.apply {
                reuseAddress = true
                broadcast = true
                // receive() returns at least every 400 ms, so the generation check and
                // cancellation are seen promptly.
                soTimeout = 400   // short, so the outer loop can notice it's gone
                bind(InetSocketAddress(port))
            }
            WifiNet.bind(s)
            val gen = WifiNet.gen
            // Published only after binding to Wi-Fi, so sendUdp and sweep never send through a
            // socket that is not yet on the network.
            active = s
            Log.i(TAG, "udp socket up gen=$gen on=${WifiNet.network}")
            // Datagrams longer than 1400 bytes are truncated to the buffer size.
            val buf = ByteArray(1400)
            var lastBroadcast = 0L
            while (currentCoroutineContext().isActive) {
                // The network changed: reopen the socket on the new one.
                if (WifiNet.gen != gen) return true
                val now = System.currentTimeMillis()
                // lastBroadcast starts at 0, so the first probe goes out as soon as the socket is
                // up.
                if (now - lastBroadcast > 4000) {
                    // Re-broadcast the probe on every broadcast address we have.
                    val p = probe.toByteArray()
                    broadcastAddresses().forEach { addr ->
                        runCatching { s.send(DatagramPacket(p, p.size, addr, port)) }
                    }
                    lastBroadcast = now
                }
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    s.receive(pkt)
                    // A packet whose sender has no textual address is dropped. The payload is
                    // decoded with the platform default charset.
                    pkt.address.hostAddress?.let { onPacket(String(pkt.data, 0, pkt.length), it) }
                } catch (_: SocketTimeoutException) { /* idle 400ms — loop */ }
            }
            true
        } catch (e: Exception) {
            // The socket couldn't be opened or failed; the caller waits before retrying.
            Log.i(TAG, "udp socket died: $e")
            false
        } finally {
            // Clears the shared slot only while it still holds this socket, so a socket that
            // another listen call has since published is not dropped.
            if (active === socket) active = null
            runCatching { socket?.close() }
        }
    }

    /**
     * Unicast [probe] to every host on the Wi-Fi subnets we hold, out of the [listen]
     * socket so replies arrive there.
     *
     * Rate-limited to one pass per [SWEEP_GAP_MS]. `false` when skipped or when no
     * socket is open.
     */
    suspend fun sweep(port: Int, probe: String): Boolean = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Skipped calls leave sweepAt alone, so the gap counts from the last pass that actually
        // sent. It is not started when no socket is open.
        if (now - sweepAt < SWEEP_GAP_MS) return@withContext false
        val s = active ?: return@withContext false   // listen() owns the socket
        sweepAt = now
        val payload = probe.toByteArray()
        var sent = 0
        // With a /24 that is 253 packets, so about 7 pauses of 15 ms each.
        wifiHosts().forEach { ip ->
            runCatching { s.send(DatagramPacket(payload, payload.size, ip, port)) }
            // Pause briefly after every 32 packets to pace the burst.
            if (++sent % 32 == 0) kotlinx.coroutines.delay(15)
        }
        true
    }

    /**
     * Our IPv4 address on a Wi-Fi or Ethernet interface whose subnet (a /8 to /30) also
     * holds [device], or `null` when there is none. Never throws.
     */
    fun myAddressNear(device: String): String? = runCatching {
        // A hostname is resolved here. A non-IPv4 or unresolvable device gives null.
        val want = (InetAddress.getByName(device) as? Inet4Address)?.address ?: return null
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && (it.name.startsWith("wlan") || it.name.startsWith("eth")) }
            .flatMap { it.interfaceAddresses }
            .firstNotNullOfOrNull { ia ->
                val me = ia.address as? Inet4Address ?: return@firstNotNullOfOrNull null
                val bits = ia.networkPrefixLength.toInt()
                if (bits !in 8..30) return@firstNotNullOfOrNull null
                // The 8..30 check above keeps this shift in range: a JVM Int shift uses only the
                // low 5 bits, so a /0 would shift by 32, wrongly giving a full mask. /24 gives
                // 0xFFFFFF00.
                val mask = -1 shl (32 - bits)
                if (ipToInt(me.address) and mask == ipToInt(want) and mask) me.hostAddress else null
            }
    }.getOrNull()

    private fun ipToInt(b: ByteArray) =
        ((b[0].toInt() and 0xFF) shl 24) or ((b[1].toInt() and 0xFF) shl 16) or
        ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)

    /**
     * Every host address on the IPv4 subnets of our Wi-Fi and Ethernet interfaces, as
     * enumerated by [hostsOf]. Whatever was collected before an error is returned.
     */
    private fun wifiHosts(): List<InetAddress> {
        val out = mutableListOf<InetAddress>()
        runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback && (it.name.startsWith("wlan") || it.name.startsWith("eth")) }
                .forEach { ni ->
                    ni.interfaceAddresses.forEach { ia ->
                        val ip = ia.address as? Inet4Address ?: return@forEach
                        // Subnets outside /24 to /30 contribute nothing.
                        hostsOf(ip.address, ia.networkPrefixLength.toInt()).forEach { out.add(InetAddress.getByAddress(it)) }
                    }
                }
        }
        return out
    }

    /**
     * The hosts of the subnet containing [self], without the network address, the
     * broadcast address and [self] itself. Empty unless [self] is IPv4 and the prefix
     * is a /24 to /30.
     */
    internal fun hostsOf(self: ByteArray, prefix: Int): List<ByteArray> {
        if (self.size != 4 || prefix !in 24..30) return emptyList()
        val ip = ipToInt(self)
        val total = 1 shl (32 - prefix)
        val net = ip and (-1 shl (32 - prefix))
        val out = ArrayList<ByteArray>(total)
        for (i in 1 until total - 1) {   // skip network (i=0) and broadcast (i=total-1)
            val h = net + i
            if (h == ip) continue
            // toByte keeps only the low 8 bits of each shifted value.
            out.add(byteArrayOf((h ushr 24).toByte(), (h ushr 16).toByte(), (h ushr 8).toByte(), h.toByte()))
        }
        return out
    }

    /** Broadcast targets for the probe: the limited broadcast plus every interface's own subnet broadcast. */
    private fun broadcastAddresses(): List<InetAddress> {
        val out = mutableListOf<InetAddress>()
        // The limited broadcast comes first. distinct() drops interfaces that report the same
        // broadcast address.
        runCatching { out.add(InetAddress.getByName("255.255.255.255")) }
        runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .forEach { ni ->
                    ni.interfaceAddresses.forEach { ia ->
                        ia.broadcast?.let { out.add(it) }
                    }
                }
        }
        return out.distinct()
    }

    /** An HTTP status [code] (-1 on a network error) and the response [body], if any. */
    data class Reply(val code: Int, val body: String?)

    /**
     * POST [file] to `http://host path` as multipart/form-data with a single "file"
     * part named [fileName], plus the extra [headers].
     *
     * Streamed from disk in 8 KiB chunks with a fixed-length body (part header + file +
     * closing boundary); [onProgress] gets the fraction of the file sent so far.
     * The connect timeout is 3 s and [readMs] is the read timeout.
     * The reply's code is -1 on a network error.
     */
    suspend fun postFile(
        host: String,
        path: String,
        headers: Map<String, String>,
        file: File,
        fileName: String,
        onProgress: (Float) -> Unit,
        readMs: Int = 30_000,
    ): Reply = withContext(Dispatchers.IO) {
        /**
         * The boundary varies per call because it is derived from nanoTime.
         */
        val boundary = "ie${java.lang.Long.toHexString(System.nanoTime())}"
        val head = ("--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n").toByteArray()
        val tail = "\r\n--$boundary--\r\n".toByteArray()
        val size = file.length()
        val conn = try {
            (WifiNet.open(URL("http://$host$path")) as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 3_000
                this.readTimeout = readMs
                useCaches = false
                // The declared length must match the bytes written exactly. If the file changes
                // size during the upload, the write fails and the reply is -1.
                setFixedLengthStreamingMode(head.size + size + tail.size)
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("Connection", "close")
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
        } catch (e: Exception) {
            // Fails before any byte is sent, so onProgress is never called.
            return@withContext Reply(-1, null)
        }
        try {
            conn.outputStream.use { out ->
                out.write(head)
                var sent = 0L
                file.inputStream().use { inp ->
                    val buf = ByteArray(8 * 1024)
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        sent += n
                        // An empty file ends the loop before this line, so onProgress is never
                        // called and there is no division by zero.
                        onProgress(sent.toFloat() / size)
                    }
                }
                out.write(tail)
            }
            val status = conn.responseCode
            // errorStream can be null, in which case the body is null.
            val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            Reply(status, body)
        } catch (e: Exception) {
            Reply(-1, null)
        } finally {
            conn.disconnect()
        }
    }

    // Connections [get] currently has open, so [abortAll] can cut them off.
    private val inFlight = java.util.concurrent.ConcurrentHashMap.newKeySet<HttpURLConnection>()

    /**
     * Disconnect every [get] request still in flight; an interrupted request comes back
     * as a -1 reply.
     */
    fun abortAll() {
        // Iterates a snapshot, so get() removing entries concurrently does not affect the pass.
        inFlight.toList().forEach { runCatching { it.disconnect() } }
    }

    fun isLocal(host: String): Boolean {
        val o = host.substringBefore(':').split('.').mapNotNull { it.toIntOrNull() }
        if (o.size != 4) return false
        // Covers 10/8, 192.168/16, 172.16/12 and link-local 169.254/16.
        return o[0] == 10 || (o[0] == 192 && o[1] == 168) ||
                (o[0] == 172 && o[1] in 16..31) || (o[0] == 169 && o[1] == 254)
    }

    /**
     * GET [pathAndQuery] from [host] with the given connect and read timeouts.
     * BLE and cloud hosts are routed to [Ble] and [CloudLink]. Returns the status
     * (-1 on any network error) and body.
     */
    suspend fun get(host: String, pathAndQuery: String, connectMs: Int = 2_000, readMs: Int = 3_000): Reply {
        // BLE gets a single overall budget of connectMs + readMs (5 s by default). Cloud gets 2 s
        // more (7 s).
        if (Ble.isBle(host)) return Ble.get(host, pathAndQuery, (connectMs + readMs).toLong())
        if (CloudLink.isCloud(host)) return CloudLink.get(host, pathAndQuery, (connectMs + readMs + 2_000).toLong())
        // Without a Wi-Fi network a LAN address isn't reached on this path.
        if (WifiNet.network == null && isLocal(host)) return Reply(-1, null)
        return withContext(Dispatchers.IO) {
            val conn = try {
                (WifiNet.open(URL("http://$host$pathAndQuery")) as HttpURLConnection).apply {
                    this.connectTimeout = connectMs
                    this.readTimeout = readMs
                    useCaches = false
                    setRequestProperty("Connection", "close")
                }
            } catch (e: Exception) {
                return@withContext Reply(-1, null)
            }
            try {
                // Registered before responseCode, which is where the connect happens, so abortAll
                // can cut off a connect still pending.
                inFlight.add(conn)
                val status = conn.responseCode
                val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }
                Reply(status, body)
            } catch (e: Exception) {
                Reply(-1, null)
            } finally {
                inFlight.remove(conn)
                conn.disconnect()
            }
        }
    }

    /** Minimum time between two [sweep] passes. */
    private const val SWEEP_GAP_MS = 30_000L

    private const val TAG = "ie-net"
}
