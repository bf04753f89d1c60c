/*
 * Stand-in for MapLibre Native's entry point (a native renderer that cannot load here).
 * Holds just the members the app calls.
 */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()
        @JvmStatic fun getInstance(context: Context): MapLibre = instance
    }
}
