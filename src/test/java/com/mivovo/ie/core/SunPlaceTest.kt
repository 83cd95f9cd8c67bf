/*
 * Checks that SunPlace reads the phone's last known location only after a location permission is
 * granted. It takes the newer of the network and GPS fixes, rounds it to two decimals and saves it
 * so SunPlace.get returns it.
 */
package com.mivovo.ie.core

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SunPlaceTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * The fix time decides which provider's location counts as newer.
     */
    private fun fix(p: String, lat: Double, lon: Double, t: Long) = Location(p).apply { latitude = lat; longitude = lon; time = t }

    @Test fun newestFixIsRoundedAndSavedOnlyWithPermission() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The network fix is older (1000 against 2000), so the GPS fix should win.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 52.3779, 4.8999, 1_000))
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 12.9716, 77.5946, 2_000))
        // Without permission, both calls give null and nothing is saved.
        assertNull(SunPlace.fromPhone(app))
        assertNull(SunPlace.get(app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // 12.9716 rounds to 12.97 and 77.5946 to 77.59.
        assertEquals(12.97 to 77.59, SunPlace.fromPhone(app))
        val saved = SunPlace.get(app)!!
        // The saved values are compared within 1e-4, not exactly.
        assertEquals(12.97, saved.first, 1e-4)
        assertEquals(77.59, saved.second, 1e-4)
    }
}
