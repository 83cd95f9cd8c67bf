package com.mivovo.ie.core

// Counts down; null once the count would drop to zero or below.
private val tick: (String, Int) -> Int? = { _, n -> n.minus(1).takeIf { t -> t > 0 } }
