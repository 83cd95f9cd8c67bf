/*
 * Draws the artwork on a device card. The device's kind and model pick one of the art buckets, and
 * the bucket picks a pair of ON and OFF drawables. pictureOn decides which of the two is shown,
 * and Crossfade blends between them over 450 ms whenever that choice changes. When the live state
 * isn't showable, the OFF picture is forced and an overlay box is drawn over it.
 */
package com.mivovo.ie.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.mivovo.ie.R
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

/**
 * The big artwork picture on a device card: an ON-picture fading to an OFF-picture
 * every time the device turns on/off. Anything we can't read right now is muted.
 */
@Composable
fun CardPicture(d: SavedDevice, l: Live, modifier: Modifier = Modifier) {
    // artKindOf reduces kind and model to an ArtKind, and cardPictures turns that into drawable
    // ids in (ON, OFF) order.
    val (onRes, offRes) = cardPictures(artKindOf(d.kind, d.model))
    val on = pictureOn(d, l)
    Crossfade(targetState = on, animationSpec = tween(450), label = "card",
        modifier = modifier) { lit ->
        Image(painterResource(if (lit) onRes else offRes), contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
    // Reuses the caller's modifier, so the overlay gets the same size and place as the picture it
    // mutes.
    if (!l.showable) Box(modifier.background(Color(0x8C070A11)))
}

/** A single product picture by art kind. */
@Composable
fun ProductPicture(art: ArtKind, modifier: Modifier = Modifier) {
    Image(painterResource(cardPictures(art).first), contentDescription = null,
        modifier = modifier, contentScale = ContentScale.Crop)
}

/**
 * Exhaustive over ArtKind, so a new bucket won't compile until it gets a pair here.
 */
private fun cardPictures(art: ArtKind): Pair<Int, Int> = when (art) {
    ArtKind.STAIR   -> R.drawable.card_stair_on   to R.drawable.card_stair_off
    ArtKind.DIMMER  -> R.drawable.card_dimmer_on  to R.drawable.card_dimmer_off
    ArtKind.RELAY   -> R.drawable.card_relay_on   to R.drawable.card_relay_off
    ArtKind.DISPLAY -> R.drawable.card_display_on to R.drawable.card_display_off
    ArtKind.OTHER   -> R.drawable.card_other_on   to R.drawable.card_other_off
}

private fun pictureOn(d: SavedDevice, l: Live): Boolean {
    // Unshowable live data always yields the OFF picture, matching the overlay drawn in
    // CardPicture.
    if (!l.showable) return false
    return when (artKindOf(d.kind, d.model)) {
        // Display art is lit whenever the data is showable. Other kinds follow cardPower's on
        // flag, and a null power also counts as lit.
        ArtKind.DISPLAY -> true
        else -> cardPower(d, l)?.on ?: true
    }
}
