package com.mivovo.ie.ui

/** The artwork buckets. Every device kind maps to one of these. */
enum class ArtKind { STAIR, DIMMER, RELAY, DISPLAY, OTHER }
