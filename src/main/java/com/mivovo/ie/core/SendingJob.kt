/*
 * Maps send progress for a release to a Sending job carrying its version.
 */
package com.mivovo.ie.core

import com.mivovo.ie.core.FirmwareList.Release
import com.mivovo.ie.core.Updates.Job

internal fun sendingJob(release: Release): (Float) -> Job = { Job.Sending(release.version, it) }
