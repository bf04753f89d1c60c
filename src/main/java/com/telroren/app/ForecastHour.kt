/*
 * One forecast hour; feels, precipitation and gust default to NaN if omitted.
 */
package com.telroren.app

data class ForecastHour(
  val epoch: Long,
  val temperature: Double,
  val chance: Double,
  val code: Int,
  val feels: Double = Double.NaN,
  val precipitation: Double = Double.NaN,
  val gust: Double = Double.NaN
)
