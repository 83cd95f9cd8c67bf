package com.mivovo.ie.ui

/** Plain numeric label. */
val IntLabel: (Int) -> String = Int::toString
