/*
 * Holds one weather snapshot: temperatures, verdict, coat advice, tonight and rain text,
 * conditions, and fetch time.
 */
package com.lorvirex.realfeel.data

/**
 * Only heatLine and tonightLow may be null; every other field must be supplied.
 */
data class WeatherData(
    val actualTemp: Int,
    val realFeel: Int,
    val heatLine: String?,
    val verdict: String,
    val verdictType: VerdictType,
    val coatAdvice: CoatAdvice,
    val tonightLine: String,
    val tonightLow: Int?,
    val rainLine: String,
    val isRainLikely: Boolean,
    val humidity: Int,
    val windSpeedMph: Int,
    val weatherCondition: String,
    val weatherCode: Int,
    val isDay: Boolean,
    val fetchedAtEpochMs: Long,
    val updatedTimeFormatted: String
)
