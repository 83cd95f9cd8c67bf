package com.mivovo.ie

/** The app's navigation destinations. */
interface Route {
    data object Account : Route
    data object AddDevice : Route
    data object AllDevices : Route
    /**
     * Routes that carry ids are data classes, so two routes are equal when their fields match. The
     * other routes are single instances.
     */
    data class Device(val id: String) : Route
    data class DeviceSettings(val id: String) : Route
    data object Home : Route
    data class Join(val start: String?) : Route
    data object Me : Route
    data object Members : Route
    data object Pairing : Route
    data object Rooms : Route
    data class SceneEdit(val id: String?, val template: Int?) : Route
    data object Scenes : Route
    data class Schedules(val id: String) : Route
    data object Updates : Route
    data object Voice : Route
}
