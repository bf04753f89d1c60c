/*
 * Stand-in for MapLibre's style layers and their paint properties (a native renderer that cannot
 * load here): layers record their source and the last value of each property they are given.
 */
package org.maplibre.android.style.layers

import androidx.annotation.ColorInt

class PropertyValue<T>(val name: String, val value: T)

object PropertyFactory {
    @JvmStatic fun rasterOpacity(value: Float) = PropertyValue("raster-opacity", value)
    @JvmStatic fun fillColor(@ColorInt value: Int) = PropertyValue("fill-color", value)
}

abstract class Layer(val id: String, internal val sourceId: String) {
    internal val properties = mutableMapOf<String, Any?>()
    // Set by the style that holds the layer: a property change makes the map render and settle again.
    internal var changed: () -> Unit = {}

    fun setProperties(vararg values: PropertyValue<*>) {
        values.forEach { properties[it.name] = it.value }
        changed()
    }
}

class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId)

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)
