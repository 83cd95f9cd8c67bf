package com.mivovo.ie.core

import android.os.Build
import android.util.Log
import com.mivovo.ie.net.CloudLink
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.coroutineContext
import org.json.JSONObject

/**
 * Direct MQTT 3.1.1 over TLS on port 443 (ALPN "mqtt") to the IoT broker,
 * keeping state live.
 *
 * One connection carries all of the user's topics. Device envelopes are
 * handed to CloudLink as received; messages on other topics go to [onNotice].
 *
 * The broker's custom authorizer is named in the user name field and gets the
 * access token in the password field.
 */
object LiveLink {

    private const val TAG = "ie-live"
    private const val KEEPALIVE = 120
    private val _connected = MutableStateFlow(false)
    /** True while the link is up. */
    val connected: StateFlow<Boolean> = _connected

    /** True while connected and [topic] is among the topics subscribed on this link. */
    fun hears(topic: String): Boolean = _connected.value && topic in topics.toList().take(MAX_SUBS)

    /** Receives messages on topics that are not device topics. */
    @Volatile var onNotice: ((String, JSONObject) -> Unit)? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    @Volatile private var socket: SSLSocket? = null
    @Volatile private var output: OutputStream? = null
    @Volatile private var topics: Set<String> = emptySet()
    @Volatile private var clientId = ""
    @Volatile private var wake = CompletableDeferred<Unit>()

    /** Skip the rest of any backoff and reconnect now. */
    fun kick() { wake.complete(Unit) }

    /** Open the link for these topics. Restarts only if they or the account changed. */
    @Synchronized
    fun start(sub: String, install: String, want: Set<String>) {
        if ("live-broker.iot.example".isEmpty()) return
        val id = "app-$sub-$install"
        val current = job
        // The same topics and client id on a running job leave the link alone.
        if (current != null && current.isActive && want == topics && id == clientId) return
        stop()
        topics = want
        clientId = id
        job = scope.launch { loop() }
    }

    @Synchronized
    fun stop() {
        job?.cancel(); job = null
        runCatching { socket?.close() }
        socket = null; output = null
        _connected.value = false
        CloudLink.linkDown()
    }

    /**
     * Publish over the live connection with QoS 0. Returns false when the
     * link is down or the write fails.
     */
    fun publish(topic: String, payload: String): Boolean {
        val out = output ?: return false
        if (!_connected.value) return false
        val body = ByteArrayOutputStream().apply {
            str(this, topic)
            write(payload.toByteArray())
        }.toByteArray()
        return runCatching { send(out, 0x30, body) }
            .onFailure { Log.w(TAG, "publish: $it") }.isSuccess
    }

    private suspend fun loop() {
        val me = coroutineContext[Job]
        var backoff = 2_000L
        var gotSomething = 0L
        while (scope.isActive && job?.isActive != false) {
            gotSomething = System.currentTimeMillis()
            try {
                session()
            } catch (e: CancellationException) {
                // Cancellation from stop() must end the coroutine, not count as a dropped link.
                throw e
            } catch (_: Auth.AccountGone) {
                Log.i(TAG, "signed out: live link stops")
                _connected.value = false
                return
            } catch (_: NoAlpn) {
                Log.w(TAG, "no ALPN on this Android: live link off, the app reads on its own")
                _connected.value = false
                return
            } catch (e: Exception) {
                if (job?.isActive == true) Log.i(TAG, "link dropped: ${e.javaClass.simpleName} ${e.message ?: ""}")
            }
            synchronized(this) {
                if (me?.isActive != false) {
                    _connected.value = false
                    output = null
                    CloudLink.linkDown()
                    runCatching { socket?.close() }; socket = null
                }
            }
            // A session that ran long before it died resets the backoff: only
            // immediate failures should ratchet it up.
            if (System.currentTimeMillis() - gotSomething > 60_000) backoff = 2_000
            // Wait for the backoff, with jitter, or for a kick.
            val cut = wake
            // With a backoff of 2000 ms, the wait falls between 2000 and 3000 ms.
            val went = withTimeoutOrNull(backoff + (Math.random() * backoff / 2).toLong()) { cut.await() }
            // The deferred is replaced only once it has completed. A kick that came during the
            // session therefore still ends the next wait at once.
            if (cut.isCompleted) wake = CompletableDeferred()
            if (went != null) {
                // A short random delay spreads out reconnects after a kick.
                delay((Math.random() * 400).toLong())
                backoff = 2_000
            } else {
                // Successive failures wait 2, 4, 8, 16, 32, then 60 s at most.
                backoff = minOf(backoff * 2, 60_000L)
            }
        }
    }

    private suspend fun session() {
        // Without a token the loop stops instead of retrying.
        val me = coroutineContext[Job]
        val token = Auth.accessToken() ?: throw Auth.AccountGone("not signed in")

        // Certificate verification works like HTTPS.
        val sock = (SSLSocketFactory.getDefault() as SSLSocketFactory)
            .createSocket("live-broker.iot.example", 443) as SSLSocket
        synchronized(this) {
            if (me?.isActive == false) { runCatching { sock.close() }; throw CancellationException() }
            socket = sock
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sock.sslParameters = sock.sslParameters.apply {
                applicationProtocols = arrayOf("mqtt")
                serverNames = listOf(SNIHostName("live-broker.iot.example"))
            }
        } else {
            // Before API 29 ALPN is set through a hidden method by reflection;
            // without it the session fails as NoAlpn.
            runCatching {
                // ALPN here takes a length-prefixed list: a 4, then "mqtt".
                sock.javaClass.getMethod("setAlpnProtocols", ByteArray::class.java)
                    .invoke(sock, byteArrayOf(4) + "mqtt".toByteArray())
            }.onFailure { runCatching { sock.close() }; throw NoAlpn() }
        }

        // Reads wake every 30 s so the ping and liveness checks below still run on a quiet link.
        sock.soTimeout = 30_000
        sock.startHandshake()
        // An SSLSocket does not check the host name itself, so the certificate is matched here
        // after the handshake.
        if (!HttpsURLConnection.getDefaultHostnameVerifier()
                .verify("live-broker.iot.example", sock.session))
            throw SecurityException("wrong certificate for live-broker.iot.example")

        val out = sock.outputStream
        val inp = DataInputStream(sock.inputStream.buffered(8192))

        // CONNECT: protocol, flags, keepalive, client id, authorizer as user name, token as password.
        val connect = ByteArrayOutputStream().apply {
            str(this, "MQTT")
            write(4)                       // 3.1.1
            write(0b11000010)              // user name + password + clean session
            // The keepalive is big-endian, so 120 is written as 0x00 0x78.
            write(KEEPALIVE shr 8); write(KEEPALIVE and 0xff)
            str(this, clientId)
            str(this, "app?x-amz-customauthorizer-name=ie-prod-app")
            bin(this, token.toByteArray())
        }.toByteArray()
        send(out, 0x10, connect)

        val (type, body) = read(inp)
        // CONNACK is type 0x20, and its second byte is the return code. Anything but 0 is a
        // refusal.
        if (type != 0x20 || body.size < 2 || body[1].toInt() != 0)
            throw IllegalStateException("not accepted (${body.getOrNull(1)})")

        // One connection holds at most MAX_SUBS subscriptions; the rest are
        // left out, with a warning.
        val all = topics.toList()
        val chosen = all.take(MAX_SUBS)
        if (chosen.size < topics.size) Log.w(TAG,
            "${topics.size} topics, only $MAX_SUBS on one connection: some devices not heard")
        chosen.chunked(SUBS_PER_PACKET).forEachIndexed { i, chunk ->
            val s = ByteArrayOutputStream()
            // Packet ids start at 1 because MQTT forbids 0 in SUBSCRIBE.
            val pid = i + 1
            s.write(pid shr 8); s.write(pid and 0xff)
            chunk.forEach { str(s, it); s.write(0) }   // QoS 0
            // SUBSCRIBE requires the 0010 flag bits. With 50 topics, 7 packets go out and the last
            // holds 2.
            send(out, 0x82, s.toByteArray())
        }

        // Output is published only after the subscriptions are sent, so publish() returns false
        // until then.
        output = out
        _connected.value = true
        Log.i(TAG, "live link up (${topics.size} topics)")

        // last hears every packet, not only envelopes: anything at all means
        // the socket is alive. PINGRESP is how a silent socket gets noticed.
        var last = System.currentTimeMillis()
        var pinged = last
        while (me?.isActive == true) {
            val now = System.currentTimeMillis()
            // 150 s without any packet spans more than two ping intervals.
            if (now - last > DEAD_MS) throw IOException("nothing heard for ${(now - last) / 1000} s")
            // PINGREQ at 60 s keeps traffic inside the 120 s keepalive.
            if (now - pinged > PING_MS) { send(out, 0xC0, ByteArray(0)); pinged = now }
            val (pktType, pktBody) = try {
                read(inp)
            } catch (_: SocketTimeoutException) {
                continue   // the timeout only gives the liveness check a chance to run
            }
            last = System.currentTimeMillis()
            when (pktType and 0xF0) {
                0x30 -> {
                    // A PUBLISH body holds a two-byte topic length, then the topic. A packet id
                    // follows only when QoS is above 0.
                    val tl = ((pktBody[0].toInt() and 0xff) shl 8) or (pktBody[1].toInt() and 0xff)
                    val t = String(pktBody, 2, tl)
                    val q = (pktType shr 1) and 0x03
                    // For example, a 10-byte topic at QoS 1 puts the payload at offset 2 + 10 + 2
                    // = 14.
                    val off = 2 + tl + if (q > 0) 2 else 0
                    val text = String(pktBody, off, pktBody.size - off)
                    if (t.startsWith("ie/d/") || CloudLink.isDeviceTopic(t))
                        runCatching { CloudLink.onMessage(t, text) }
                            .onFailure { Log.w(TAG, "device", it) }
                    else
                        runCatching { onNotice?.invoke(t, JSONObject(text)) }
                            .onFailure { Log.w(TAG, "notice", it) }
                }
                // A broker DISCONNECT ends the session normally, and the loop then backs off and
                // reconnects.
                0xE0 -> return   // DISCONNECT from the broker
                else -> { /* PINGRESP, SUBACK, PUBACK: liveness is recorded above */ }
            }
        }
    }

    // MQTT 3.1.1 codec

    private fun str(o: ByteArrayOutputStream, s: String) = bin(o, s.toByteArray())

    private fun bin(o: ByteArrayOutputStream, b: ByteArray) {
        o.write(b.size shr 8); o.write(b.size and 0xff); o.write(b)
    }

    /**
     * Writes from publish and the read loop share this monitor, so frames never interleave on the
     * socket.
     */
    @Synchronized
    private fun send(out: OutputStream, header: Int, body: ByteArray) {
        val frame = ByteArrayOutputStream()
        frame.write(header)
        var len = body.size
        do {
            // Remaining length is 7 bits per byte, low group first, with the high bit meaning more
            // follows. For example, 200 is written as 0xC8 0x01 (72 with 0x80 set, then 1).
            var b = len % 128
            len /= 128
            if (len > 0) b = b or 0x80
            frame.write(b)
        } while (len > 0)
        frame.write(body)
        out.write(frame.toByteArray())
        out.flush()
    }

    private fun read(inp: DataInputStream): Pair<Int, ByteArray> {
        val type = inp.readUnsignedByte()
        var len = 0
        var mult = 1
        while (true) {
            val b = inp.readUnsignedByte()
            // The same 7-bit groups are decoded here. The check below allows at most four length
            // bytes.
            len += (b and 0x7f) * mult
            if (b and 0x80 == 0) break
            mult *= 128
            // A broken stream must not hold an arbitrarily large read.
            if (mult > 128 * 128 * 128) throw IllegalStateException("bad length")
        }
        // The body is capped at 256 KiB before anything is allocated.
        if (len > 256 * 1024) throw IllegalStateException("packet too large")
        val body = ByteArray(len)
        inp.readFully(body)
        return type to body
    }

    private const val SUBS_PER_PACKET = 8
    private const val MAX_SUBS = 50
    private const val PING_MS = 60_000L         // must stay below KEEPALIVE
    private const val DEAD_MS = 150_000L

    private class NoAlpn : Exception("no ALPN")
}
