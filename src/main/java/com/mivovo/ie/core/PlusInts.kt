package com.mivovo.ie.core

// Integer addition as a function reference, used by helloThenWifi.
internal val plusInts: (Int, Int) -> Int = Int::plus
