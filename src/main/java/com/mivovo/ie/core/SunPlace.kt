package com.mivovo.ie.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

// Where the phone is, for sunrise and sunset times. Kept only in local preferences.
object SunPlace {
    private const val PREFS = "sun_place"

    fun get(ctx: Context): Pair<Double, Double>? {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only lat is checked, since fromPhone always writes lat and lon together.
        if (!prefs.contains("lat")) return null
        return prefs.getFloat("lat", 0f).toDouble() to prefs.getFloat("lon", 0f).toDouble()
    }

    // Latest last-known fix of any provider, rounded to two decimals and saved.
    fun fromPhone(ctx: Context): Pair<Double, Double>? {
        // Without coarse permission nothing is read or saved.
        if (!allowed(ctx)) return null

        val loc = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // Providers that throw or have no fix are skipped; the newest fix wins.
        val fix = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
            LocationManager.GPS_PROVIDER,
        )
            .mapNotNull { runCatching { loc.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
            ?: return null
        // Two decimals is about a kilometre: 52.3779 becomes 52.38.
        val lat = Math.round(fix.latitude * 100) / 100.0
        val lon = Math.round(fix.longitude * 100) / 100.0

        // Stored as Float, so get() may return values slightly off the Double returned here.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat("lat", lat.toFloat())
            .putFloat("lon", lon.toFloat())
            .apply()
        return lat to lon
    }

    // Only the coarse location permission is checked.
    fun allowed(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
