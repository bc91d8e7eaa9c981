/*
 * Three verdict categories that WeatherData holds alongside its free-text verdict string.
 */
package com.lorvirex.realfeel.data

enum class VerdictType {
    COOLER,
    WARMER,
    SAME
}
