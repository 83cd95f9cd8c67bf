/*
 * Orders nearby devices by descending rssi, so -40 precedes -70.
 */
package com.mivovo.ie.pair

/** Strongest signal first. */
internal class PairingRssiComparator : Comparator<Pairing.Nearby> {
    override fun compare(a: Pairing.Nearby, b: Pairing.Nearby) = compareValues(b.rssi, a.rssi)
}
