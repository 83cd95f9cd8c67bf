/*
 * Checks Updates. A catalog release is offered only for the device's own model, and only when its
 * version is newer than what the device runs. A Done job lasts only while the device reports that
 * version.
 */
package com.mivovo.ie.core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UpdatesTest {
    private val dev = SavedDevice("u1", "Hall", null, "stair", "stair", "", null, "1.2", 0L)

    /**
     * The catalog and the job map are shared singletons, so both are reset after each test.
     */
    @After fun reset() { Updates._catalog.value = Updates.Catalog(); Updates.clear(dev.id) }

    @Test fun availableOnlyWhenTheModelsReleaseIsNewer() {
        val r = FirmwareList.Release("stair", "p", "1.10", "u", 1, "", "")
        Updates.done(mapOf("stair" to r))
        // 1.10 counts as newer than 1.9, so versions are compared part by part as numbers, not as
        // text.
        assertEquals(r, Updates.available(dev, "1.9"))
        assertNull(Updates.available(dev, "1.10"))
        // An empty running version offers nothing.
        assertNull(Updates.available(dev, ""))
        assertNull(Updates.available(dev.copy(model = "relay"), "1.0"))
    }

    @Test fun doneJobIsDroppedOnceTheDeviceRunsAnotherVersion() {
        Updates.set(dev.id, Updates.Job.Done("2.0"))
        assertEquals(Updates.Job.Done("2.0"), Updates.jobFor(dev.id, "2.0"))
        // A null version keeps the Done job.
        assertEquals(Updates.Job.Done("2.0"), Updates.jobFor(dev.id, null))
        assertNull(Updates.jobFor(dev.id, "1.0"))
        Updates.set(dev.id, Updates.Job.Failed("x"))
        // A Failed job is kept whatever version runs.
        assertEquals(Updates.Job.Failed("x"), Updates.jobFor(dev.id, "1.0"))
    }
}
