package com.mivovo.ie.core

import java.io.File
import kotlinx.coroutines.flow.update

/** The public key the firmware list is signed with (SPKI-DER, base64). */
internal const val FIRMWARE_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4ySVAUgFiMs1NnOwad8i7pC4a54UA2gyqiUHjvQLMhPPQCGOn6aenPMySc2fs5pamBg2k2CZBNupW4MLy82Wdw=="

/**
 * Fetch the firmware list, verify its signature, and publish the result.
 *
 * The list is signed, and a list without a valid signature is ignored.
 */
internal suspend fun checkForUpdates() {
    val url = Updates.listUrl
    val (code, body) = Updates.fetchText(url)
    // Only a 404, or a 200 that came with a body, is treated as an answer; every other status ends
    // up in the else branch.
    when {
        code == 404 -> Updates.done(Updates._catalog.value.releases)   // no list on the server: keep the known releases
        code == 200 && body != null -> {
            // A null result means the list was rejected, so no cache file is written and the known
            // releases stay as they were.
            val releases = FirmwareList.parse(
                body,
                FIRMWARE_KEY,
                url
            )
            if (releases != null) {
                // Cache the text the server signed, not a re-encoding of what was parsed.
                Updates.dir?.let { File(it, "firmware.json").writeText(body) }
                Updates.done(releases)
            } else Updates._catalog.update {
                it.copy(checking = false, error = "The update list did not pass its signature check, so it was ignored.")
            }
        }
        else -> Updates._catalog.update {
            it.copy(checking = false, error = "Could not check for updates. Is the phone online?")
        }
    }
}
