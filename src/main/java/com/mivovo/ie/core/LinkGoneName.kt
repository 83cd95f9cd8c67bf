/*
 * Function object that returns a saved device's name as a CharSequence.
 */
package com.mivovo.ie.core

private object LinkGoneName : (SavedDevice) -> CharSequence {
    override fun invoke(device: SavedDevice): CharSequence = device.name
}
