package com.mivovo.ie.ui

/** Writes the chosen value under the `sc` key through [send]. */
fun ScSend(send: (String, String) -> Unit) = { v: Int -> send("sc", v.toString()) }
