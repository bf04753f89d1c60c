/*
 * Radar frame with timestamp and id; layerId appends "-layer".
 */
package com.telroren.app

data class RadarFrame(val time: Long, val id: String) { val layerId get() = "$id-layer" }
