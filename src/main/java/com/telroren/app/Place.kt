/*
 * Named place with coordinates; key joins them like "1.5,2.0".
 */
package com.telroren.app

data class Place(
    val name: String,
    val lat: Double,
    val lon: Double,
    val country: String
) {
    val key get() = "$lat,$lon"
}
