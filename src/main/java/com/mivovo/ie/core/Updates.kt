package com.mivovo.ie.core

import android.content.Context
import com.mivovo.ie.core.FirmwareList.Release
import com.mivovo.ie.net.Ie1
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The app's own firmware catalogue: the signed list of releases (checked in [checkForUpdates]),
 * and one update job per device: download, send over Wi-Fi ([Ie1.ota]), restart, prove.
 */
object Updates {
    /** Where the signed list is fetched; release files are resolved against it. */
    const val listUrl = "https://shop.example/app/firmware.json"

    /** The releases of the last list that passed its signature check. */
    data class Catalog(
        val releases: Map<String, Release> = emptyMap(),
        val checking: Boolean = false,
        val checkedAt: Long = 0L,
        val error: String? = null,
    )

    /** One device's update, as shown; [busy] while it runs. */
    sealed class Job(val busy: Boolean) {
        open val to: String? get() = null
        data object Waiting : Job(true)
        data class Downloading(override val to: String, val progress: Float) : Job(true)
        data class Sending(override val to: String, val progress: Float) : Job(true)
        data class Restarting(override val to: String) : Job(true)
        data class Proving(override val to: String) : Job(true)
        data class Done(override val to: String) : Job(false)
        data class WentBack(override val to: String, val running: String) : Job(false)
        data class Failed(val message: String) : Job(false)
    }

    /** A failure whose message is shown to the user as it is. */
    class Plain(message: String) : Exception(message)

    internal val _catalog = MutableStateFlow(Catalog())
    val catalog: StateFlow<Catalog> = _catalog
    private val _jobs = MutableStateFlow<Map<String, Job>>(emptyMap())
    val jobs: StateFlow<Map<String, Job>> = _jobs

    internal var dir: File? = null
    internal val oneAtATime = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Remembers where files go and reads the list cached by the last check. */
    fun init(ctx: Context) {
        val d = ctx.applicationContext.filesDir.also { dir = it }
        val cached = File(d, "firmware.json").takeIf { it.exists() } ?: return
        FirmwareList.parse(cached.readText(), FIRMWARE_KEY, listUrl)?.let { r -> _catalog.update { it.copy(releases = r) } }
    }

    /** Checks the list when the last check is more than six hours old. */
    fun checkIfDue() {
        if (System.currentTimeMillis() - _catalog.value.checkedAt > 6 * 3_600_000L) check()
    }

    fun check() {
        if (_catalog.value.checking) return
        _catalog.update { it.copy(checking = true, error = null) }
        scope.launch { checkForUpdates() }
    }

    internal suspend fun fetchText(url: String): Pair<Int, String?> = fetchTextFrom(url)

    /** A check ended with these releases. */
    internal fun done(releases: Map<String, Release>) {
        _catalog.value = Catalog(releases, checking = false, checkedAt = System.currentTimeMillis())
    }

    /** The release newer than [fw] for this device's model, or null. */
    fun available(d: SavedDevice, fw: String?): Release? {
        if (fw.isNullOrEmpty()) return null
        return _catalog.value.releases[d.model]?.takeIf { FirmwareList.newer(it.version, fw) }
    }

    /** The device's job; a Done job is dropped once the device runs another version. */
    fun jobFor(id: String, fw: String?): Job? =
        _jobs.value[id]?.takeUnless { it is Job.Done && fw != null && fw != it.to }

    internal fun set(id: String, job: Job) = _jobs.update { it + (id to job) }

    fun clear(id: String) = _jobs.update { it - id }

    /** Updates this device to its available release, after any update already running. */
    fun start(id: String) {
        val d = HomeStore.device(id) ?: return
        val release = available(d, DeviceHub.liveOf(id).fw ?: d.fw) ?: return
        if (_jobs.value[id]?.busy == true) return
        set(id, Job.Waiting)
        scope.launch { startUpdate(id, release) }
    }

    /** Updates every online device that has a release and no job running. */
    fun startAll() {
        HomeStore.data.value.devices.filter { DeviceHub.liveOf(it.id).online }.forEach { start(it.id) }
    }

    /** Downloads, sends and proves [release] on the device, publishing each step. */
    internal suspend fun run(id: String, release: Release) {
        val d = HomeStore.device(id) ?: return clear(id)
        try {
            val file = downloadFirmware(release, progressCallback(Ref.IntRef(), id, downloadingJob(release)))
            val host = DeviceHub.liveOf(id).host ?: d.host ?: throw Plain("${d.name} is not found on this Wi-Fi yet.")
            val running = DeviceHub.liveOf(id).fw ?: d.fw
            val sent = Ref.FloatRef()
            set(id, Job.Sending(release.version, 0f))
            when (val r = Ie1.ota(d, host, file, file.name, release.isig, sentRecorder(sent, progressCallback(Ref.IntRef(), id, sendingJob(release))))) {
                is Ie1.Result.Ok -> Unit
                Ie1.Result.NotPaired -> throw Plain(DeviceHub.notPaired(d))
                is Ie1.Result.Refused -> throw Plain(r.reason)
                // The device may restart before its answer is out once the whole file is in.
                Ie1.Result.Offline -> if (sent.element < 1f) throw Plain("${d.name} did not answer. Try again.")
            }
            set(id, Job.Restarting(release.version))
            val first = versionOf(d, host, 120_000)
                ?: throw Plain("${d.name} did not come back after the update. Switch it off and on.")
            if (first != release.version) { set(id, Job.WentBack(release.version, first)); return }
            set(id, Job.Proving(release.version))
            delay(30_000)
            val kept = versionOf(d, host, 60_000) ?: first
            set(id, if (kept == release.version) Job.Done(release.version) else Job.WentBack(release.version, kept))
            DeviceHub.refresh(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Plain) {
            set(id, Job.Failed(e.message ?: "The update failed."))
        } catch (e: IOException) {
            set(id, Job.Failed("The download stopped. Check the connection and try again."))
        }
    }

    /** The version the device reports, read every 3 s until it answers, or null after [ms]. */
    private suspend fun versionOf(d: SavedDevice, host: String, ms: Long): String? = withTimeoutOrNull(ms) {
        var fw: String? = null
        while (fw == null) { delay(3_000); fw = (Ie1.state(d, host) as? Ie1.Result.Ok)?.value?.fw?.ifEmpty { null } }
        fw
    }

    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { inp ->
            val buf = ByteArray(16 * 1024)
            while (true) { val n = inp.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return hex(md.digest())
    }

    fun hex(b: ByteArray): String = b.joinToString("") { byteHex(it) }
}
