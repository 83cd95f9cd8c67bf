package com.mivovo.ie.core

import com.mivovo.ie.core.FirmwareList.Release
import com.mivovo.ie.core.Updates.Plain
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Download [release] and return the file.
 *
 * A file left by an earlier download is used as-is when it still checks out against the digest.
 * Anything that does not check out is deleted before the new download is written, and there is
 * always room for only one.
 */
internal suspend fun downloadFirmware(release: Release, onProgress: (Float) -> Unit): File {
    // At most 3 MiB.
    if (release.size <= 0 || release.size > 3_145_728L) {
        // Sizes of zero or less are refused here, so the progress division below never divides by
        // zero.
        throw Plain("The update list names a file of an impossible size, so it was not downloaded.")
    }
    val androidDir = Updates.dir ?: throw Plain("The app is still starting. Try again.")
    val imgDir = File(androidDir, "img").apply { mkdirs() }
    // The name comes from the digest, so a file left from a different release never matches it.
    val final = File(imgDir, "${release.sha256}.bin")

    // A file left behind by an earlier download is not trusted on size alone.
    if (final.length() == release.size && Updates.sha256(final) == release.sha256) {
        onProgress(1f)
        return final
    }
    // This also removes stale .part files and other releases' images, so only one image is ever
    // kept.
    imgDir.listFiles()?.forEach { it.delete() }

    val part = File(imgDir, "${release.sha256}.part")
    var conn: HttpURLConnection? = null
    try {
        conn = URL(release.url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000
        conn.readTimeout = 15_000
        conn.useCaches = false
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            throw Plain("The update file is not on the server (HTTP ${conn.responseCode}).")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        var got = 0L
        conn.inputStream.use { input ->
            part.outputStream().use { output ->
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    got += n
                    // The check runs before writing, so the chunk that overruns the size is never
                    // stored.
                    if (got > release.size) {
                        throw Plain("The downloaded file is bigger than the update list says, so it was thrown away.")
                    }
                    digest.update(buf, 0, n)
                    output.write(buf, 0, n)
                    // For example, 1_048_576 of 2_097_152 bytes reports 0.5.
                    onProgress(got.toFloat() / release.size)
                }
            }
        }
        // A stream that ends early leaves the loop normally, so length and digest are both checked
        // here.
        if (got != release.size || Updates.hex(digest.digest()) != release.sha256) {
            throw Plain("The downloaded file was damaged on the way. Try again.")
        }
        // The final name is only given to a file that passed both checks.
        if (!part.renameTo(final)) throw Plain("The phone could not store the update.")
        return final
    } catch (e: IOException) {
        // An I/O failure leaves no partial file behind.
        part.delete()
        throw e
    } finally {
        conn?.disconnect()
    }
}
