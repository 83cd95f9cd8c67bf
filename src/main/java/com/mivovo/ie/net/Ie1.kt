package com.mivovo.ie.net

import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.Rule
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Schedule
import java.io.File
import java.net.URLEncoder
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds and signs the app's /ie/ requests with the device key and parses the
 * device's replies and live-stream messages. Signatures are HMAC-SHA256 truncated
 * to 16 bytes, hex.
 */
object Ie1 {

    private val rng = SecureRandom()

    const val PROBE = ""

    /** Default UDP port of the device's live stream. */
    const val PORT = 49222

    const val CLOCK_OFF = "This phone's date or time is wrong: set Date & time to automatic in the phone's settings, then try again."

    /** Outcome of a request to the device. */
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        /** The device could not be reached or sent an unreadable reply. */
        data object Offline : Result<Nothing>
        /** The phone has no key for this device yet, or the device answered 401. */
        data object NotPaired : Result<Nothing>
        data class Refused(val reason: String) : Result<Nothing>
    }

    /** A device announced in a beacon message. */
    data class Beacon(
        val id: String,
        val kind: String,
        val model: String,
        val name: String,
        val fw: String,
        val host: String,
        /** The device's UDP live-stream port; [PORT] when the beacon doesn't carry one. */
        val udp: Int = PORT,
    )

    /**
     * Parse a beacon message into a [Beacon]. [ip] is the sender's address; a port
     * other than 80 is appended to it. Returns null if it isn't a beacon or has no id.
     */
    fun parseBeacon(msg: String, ip: String): Beacon? {
        if (!msg.startsWith("")) return null
        val j = runCatching { JSONObject(msg.substring(4)) }.getOrNull() ?: return null
        val id = j.optString("").takeIf { it.isNotEmpty() } ?: return null
        val port = j.optInt("port", 80)
        return Beacon(
            id = id,
            kind = j.optString("kind"),
            model = j.optString("model"),
            name = j.optString("name"),
            fw = j.optString(""),
            host = if (port == 80) ip else "$ip:$port",
            udp = j.optInt("udp", PORT),
        )
    }

    /** Unsigned /ie/info read. Null when unreachable, not 200 or not JSON. */
    suspend fun info(host: String): JSONObject? {
        val r = Lan.get(host, "/ie/info", 1_200, 1_500)
        if (r.code != 200) return null
        return r.body?.let { runCatching { JSONObject(it) }.getOrNull() }
    }

    /** One lease holder listed in /ie/state. */
    data class AccInfo(val id: String, val kind: Int, val end: Long)

    /**
     * A device's /ie/state; [raw] is the untouched body.
     */
    data class State(
        val name: String,
        val fw: String,
        val caps: List<Capability>,
        val extra: JSONObject? = null,
        val access: List<String>? = null,
        val raw: String = "",
        /** This holder's own access tier; defaults to 3. */
        val me: Int = 3,
        /** Lease holders: id, kind, end. */
        val accx: List<AccInfo>? = null,
    )

    suspend fun state(d: SavedDevice, host: String): Result<State> {
        // A device still waiting for its key can't be signed for: report it as not paired.
        if (d.waiting) return Result.NotPaired
        val path = signed(d.key, "/ie/state", emptyList(), acc = d.acc)
        val r = Lan.get(host, path)
        if (r.code == -1) return Result.Offline
        if (r.code != 200) return refusal(r.code, r.body)
        return parseState(r.body ?: "")?.let { Result.Ok(it) } ?: Result.Offline
    }

    /**
     * Parse a raw /ie/state body into a [State]. Null if it isn't valid JSON.
     */
    fun parseState(body: String): State? {
        val j = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val acc = j.optJSONArray("")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        }
        val accx = j.optJSONArray("")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o ->
                AccInfo(o.optString(""), o.optInt(""), o.optLong(""))
            }}
        }
        return State(
            name = j.optString("name"),
            fw = j.optString(""),
            caps = parseCaps(j.optJSONArray("caps")),
            extra = j.optJSONObject(""),
            access = acc,
            raw = body,
            me = j.optInt("", 3),
            accx = accx,
        )
    }

    /**
     * The device's schedule from /ie/sched: the decoded [Rule] list plus the
     * device's clock (`time`).
     */
    suspend fun sched(d: SavedDevice, host: String): Result<Pair<List<Rule>, Long>> {
        if (d.waiting) return Result.NotPaired
        val path = signed(d.key, "/ie/sched", emptyList(), acc = d.acc)
        val r = Lan.get(host, path)
        if (r.code == -1) return Result.Offline
        // 404: firmware without schedules; refuse with the actionable line.
        if (r.code == 404) return Result.Refused("this firmware has no schedules yet: update it from Firmware updates")
        if (r.code != 200) return refusal(r.code, r.body)
        val body = r.body ?: return Result.Offline
        val j = runCatching { JSONObject(body) }.getOrNull() ?: return Result.Offline
        val rules = Schedule.decode(j.optString("sched"))
            ?: return Result.Refused("the device sent a schedule this app cannot read")
        return Result.Ok(rules to j.optLong("time"))
    }

    suspend fun set(d: SavedDevice, host: String, key: String, value: String): Result<Unit> =
        setWith(d, host, key) { value }

    /**
     * Signed /ie/hello carrying [ip] and [port], sent through [via]. Returns the
     * HTTP status, or 401 when the phone has no key for the device yet.
     */
    suspend fun hello(d: SavedDevice, via: String, ip: String, port: Int = PORT): Int {
        if (d.waiting) return 401
        val path = signed(d.key, "/ie/hello", listOf("" to ip, "" to port.toString()), acc = d.acc)
        return Lan.get(via, path, 1_500, 2_500).code
    }

    /**
     * setWith builds the final value from the signing nonce: [value] receives the
     * nonce the request is signed with.
     */
    suspend fun setWith(d: SavedDevice, host: String, key: String, value: (nonce: String) -> String): Result<Unit> {
        if (d.waiting) return Result.NotPaired
        val n = nonce()
        val ts = (System.currentTimeMillis() / 1000).toString()
        val path = signed(d.key, "/ie/set", listOf("" to key, "" to value(n), "" to ts), n, d.acc)
        val r = Lan.get(host, path, 1_500, 2_500)
        if (r.code == -1) return Result.Offline
        // Any other status is mapped by refusal().
        if (r.code != 200) return refusal(r.code, r.body)
        val resp = r.body?.let { runCatching { JSONObject(it) }.getOrNull() }
        return if (resp?.optInt("") == 1) Result.Ok(Unit)
        else Result.Refused(resp?.optString("err").orEmpty().ifEmpty { "not accepted" })
    }

    /**
     * Upload a firmware image to the device over Wi-Fi with owner-signed headers;
     * [onProgress] reports the upload. Returns the device's verdict.
     */
    suspend fun ota(d: SavedDevice, host: String, image: File, fileName: String, isig: String, onProgress: (Float) -> Unit): Result<Unit> {
        // Firmware updates need Wi-Fi: refuse for a Bluetooth host instead of attempting the upload.
        if (Ble.isBle(host)) return Result.Refused("Firmware updates need the Wi-Fi. This device is on Bluetooth until its router is back.")
        val n = nonce()
        if (d.waiting) return Result.NotPaired
        val sig = signature(d.key, "POST", "", listOf("" to n))
        val headers = mapOf("" to n, "" to sig) +
            (if (d.acc.isNotEmpty()) mapOf("" to d.acc) else emptyMap()) +
            (if (isig.isNotEmpty()) mapOf("" to isig) else emptyMap())
        val r = Lan.postFile(host, "", headers, image, fileName, onProgress)
        if (r.code == -1) return Result.Offline
        if (r.code != 200) return refusal(r.code, r.body)
        val resp = r.body?.let { runCatching { JSONObject(it) }.getOrNull() }
        return if (resp?.optInt("") == 1) Result.Ok(Unit)
        else Result.Refused(resp?.optString("err").orEmpty().ifEmpty { "not accepted" })
    }

    /** Map a non-200 reply: a device error naming the clock and the phone becomes
     *  the [CLOCK_OFF] fix line, 401 means not paired, any other device error is
     *  passed through, else the HTTP code. */
    fun refusal(code: Int, body: String?): Result<Nothing> {
        val err = body?.let { runCatching { JSONObject(it).optString("err") }.getOrNull().orEmpty() }.orEmpty()
        if (err.contains("clock", true) && err.contains("phone", true)) return Result.Refused(CLOCK_OFF)
        if (code == 401) return Result.NotPaired
        if (err.isNotEmpty()) return Result.Refused(err)
        return Result.Refused("HTTP $code")
    }

    /** A live-stream frame: id, sequence number and JSON body. */
    data class Frame(val id: String, val seq: Int, val body: JSONObject)

    /** Parse a live-stream frame. Null on garbage. */
    fun parseFrame(msg: String): Frame? {
        if (!msg.startsWith("")) return null
        val p = msg.split(*charArrayOf(), limit = 4)
        if (p.size < 4) return null
        val body = runCatching { JSONObject(p[3]) }.getOrNull() ?: return null
        return Frame(p[1], p[2].toIntOrNull() ?: 0, body)
    }

    /** Parse a verdict line into (id, err): err is null when accepted, else the
     *  device's reason. Null when it isn't a verdict line. */
    fun parseAck(msg: String): Pair<String, String?>? {
        if (!msg.startsWith("")) return null
        val p = msg.trim().split(*charArrayOf(), limit = 4)
        if (p.size < 3) return null
        val ok = p[2] == "1"
        return p[1] to (if (ok) null else p.getOrNull(3)?.ifEmpty { "not accepted" } ?: "not accepted")
    }

    /** Live-stream lease token: a fresh nonce, its HMAC under [keyHex], and [acc]
     *  when set. */
    fun lease(keyHex: String, acc: String = ""): String {
        val n = nonce()
        return "" + n + "|" + hmac(keyHex, "LIVE\nn=$n\n") + (if (acc.isNotEmpty()) "|$acc" else "")
    }

    /**
     * Build the SIGNED path+query for a GET. Adds the timestamp and [acc] unless
     * [params] already carry them, then the nonce; the signature goes last.
     */
    fun signed(
        keyHex: String, path: String, params: List<Pair<String, String>>,
        n: String = nonce(), acc: String = "",
    ): String {
        val ts = if (params.any { it.first == "" }) emptyList()
            else listOf("" to (System.currentTimeMillis() / 1000).toString())
        val withAcc = if (acc.isNotEmpty() && params.none { it.first == "" }) listOf("" to acc) else emptyList()
        val all = withAcc + params + ts + ("" to n)
        val sig = signature(keyHex, "GET", path, all)
        val q = (all + ("" to sig)).joinToString("&") { (k, v) ->
            // URLEncoder emits '+' for a space; send %20 so the device decodes the same
            // value that was signed.
            val enc = URLEncoder.encode(v, "UTF-8").replace("+", "%20")
            "$k=$enc"
        }
        return "$path?$q"
    }

    /**
     * The signed message: "<method> <path>\n" then each param "<name>=<value>\n".
     * Returns the 16-byte truncated HMAC, hex.
     */
    fun signature(keyHex: String, method: String, path: String, params: List<Pair<String, String>>): String {
        val sb = StringBuilder()
        sb.append(method).append(' ').append(path).append('\n')
        for ((k, v) in params) sb.append(k).append('=').append(v).append('\n')
        return hmac(keyHex, sb.toString())
    }

    /**
     * Fresh random access id (4 bytes, hex) and its 32-byte secret.
     */
    fun newAccess(): Pair<String, ByteArray> {
        val id = ByteArray(4).also { rng.nextBytes(it) }
        val sec = ByteArray(32).also { rng.nextBytes(it) }
        return hex(id) to sec
    }

    /**
     * XOR the 32-byte [secret] with an HMAC mask derived from the device key and
     * [nonce], hex-encoded.
     */
    fun wrap(deviceKeyHex: String, nonce: String, secret: ByteArray): String {
        val wrapKey = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(unhex(deviceKeyHex), "HmacSHA256"))
            doFinal(("WRAP\nn=" + nonce + "").toByteArray())
        }
        val out = ByteArray(32) { (secret[it].toInt() xor wrapKey[it].toInt()).toByte() }
        return hex(out)
    }

    /**
     * HMAC-SHA256 of [message] under the hex key; the first 16 bytes, hex.
     */
    fun hmac(keyHex: String, message: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(unhex(keyHex), "HmacSHA256"))
        val digest = mac.doFinal(message.toByteArray())
        return hex(digest.copyOf(16))
    }

    fun nonce(): String = ByteArray(8).also { rng.nextBytes(it) }.let(::hex)

    private fun hex(b: ByteArray): String = b.joinToString("") { "".format(it) }

    private fun unhex(s: String): ByteArray =
        ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * Build a signed live command `n|sig|acc|key|value`; sig is the HMAC of the
     * CMD message over the nonce, [key] and [value].
     */
    fun command(keyHex: String, n: String, key: String, value: String, acc: String = ""): String {
        val sig = hmac(keyHex, "CMD\nn=" + n + "" + key + "" + value + "\n")
        return "" + n + "|" + sig + "|" + acc + "|" + key + "|" + value
    }

    /**
     * Parse the device's capability list; entries without a name are skipped.
     */
    fun parseCaps(arr: JSONArray?): List<Capability> {
        val out = mutableListOf<Capability>()
        val n = arr?.length() ?: 0
        for (i in 0 until n) {
            val o = arr?.optJSONObject(i) ?: continue
            val name = o.optString("")
            if (name.isEmpty()) continue
            val label = o.optString("", name)
            val group = o.optString("").ifEmpty { null }
            when (o.optString("")) {
                "toggle" -> out += Capability.Toggle(name, label, o.optBoolean(""), group)
                "level" -> out += Capability.Level(name, label,
                    o.optInt(""), o.optInt("min", 0), o.optInt("max", 100),
                    o.optString(""), group)
                "colour" -> {
                    val hex = o.optString("").toIntOrNull(16) ?: continue
                    out += Capability.Colour(name, label, hex and 0xFFFFFF)
                }
                "choice" -> {
                    val opts = o.optJSONArray("")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: continue
                    out += Capability.Choice(name, label, opts, o.optInt(""))
                }
                "reading" -> out += Capability.Reading(name, label, o.optString(""))
                "action" -> out += Capability.Action(name, label)
                // A control type this app doesn't know: ignore it so the rest still works.
                else -> Unit
            }
        }
        return out
    }
}
