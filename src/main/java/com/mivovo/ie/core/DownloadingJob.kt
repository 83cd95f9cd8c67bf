/*
 * Maps download progress for a release to a Downloading job carrying its version.
 */
package com.mivovo.ie.core

import com.mivovo.ie.core.FirmwareList.Release
import com.mivovo.ie.core.Updates.Job

internal fun downloadingJob(release: Release): (Float) -> Job = { Job.Downloading(release.version, it) }
