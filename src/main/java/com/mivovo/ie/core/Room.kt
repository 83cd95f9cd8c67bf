package com.mivovo.ie.core

/** A room of the home: devices are put into it by its id. */
data class Room(val id: String, val name: String)
