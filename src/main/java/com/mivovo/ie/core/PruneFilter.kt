package com.mivovo.ie.core

import org.json.JSONObject

/**
 * 90 × 86,400,000 = 7,776,000,000 ms. A device missing from seen reads as 0.
 */
private const val DEVICE_AWAY_MS = 90L * 24 * 60 * 60 * 1000

// Other devices not seen for ninety days are pruned.
fun pruneFilter(now: Long, seen: JSONObject): (String) -> Boolean = { dev -> dev != Cloud.cfg.install && now - seen.optLong(dev) > DEVICE_AWAY_MS }
