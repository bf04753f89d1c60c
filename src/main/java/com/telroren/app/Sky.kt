/*
 * Lists seven sky conditions, from sun and moon through storm and snow.
 */
package com.telroren.app

enum class Sky { SUN, MOON, CLOUDS, FOG, RAIN, STORM, SNOW }
