/*
 * Holds a place together with an integer minimum warning, zero unless given.
 */
package com.telroren.app

data class SavedPlace(
    val place: Place,
    val minimumWarning: Int = 0,
)
