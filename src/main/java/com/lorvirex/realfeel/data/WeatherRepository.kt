/*
 * Fetches current and forecast conditions for one fixed location over HTTP and turns the JSON
 * reply into a WeatherData summary with verdict, coat, rain and heat lines. fetchWeather runs the
 * blocking call on the IO dispatcher and hands the body to parseWeatherJson. parseWeatherJson
 * reads the current block, then hands the overnight low to extractTonightLowRealFeel and the rain
 * line to evaluateRainLine. Forecast timestamps arrive as zone-less local strings, so each is
 * attached to GREENVILLE_ZONE, which must match the timezone requested in API_URL. Failures in
 * fetching or parsing reach the caller as a failed Result, not as a thrown exception.
 */
package com.lorvirex.realfeel.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * By default the client uses 12-second connect and read timeouts; a caller may pass its own client
 * instead.
 */
class WeatherRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Everything is wrapped in a Result: an HTTP error status, a missing body or a JSONException
     * from parsing all land in the catch and come back as Result.failure.
     */
    suspend fun fetchWeather(): Result<WeatherData> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(API_URL)
                .get()
                .build()

            // use closes the response, and with it the body stream, on both the success path and
            // the throw path.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw Exception("HTTP ${response.code}: ${response.message}")
                val body = response.body?.string() ?: throw Exception("Empty weather response")
                // The fetch time is passed in rather than read during parsing; it fixes the
                // tonight window, the rain window and the updated-time text.
                Result.success(parseWeatherJson(JSONObject(body), System.currentTimeMillis()))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    @Throws(JSONException::class)
    fun parseWeatherJson(json: JSONObject, fetchTimeMs: Long): WeatherData {
        // getJSONObject and getDouble throw JSONException when current or either temperature is
        // missing. The other fields fall back to defaults instead, such as humidity 0, code 0 and
        // isDay true.
        val current = json.getJSONObject("current")
        val hourly = json.optJSONObject("hourly")
        val daily = json.optJSONObject("daily")

        // roundToInt rounds halves up, so a real feel of 54.5 becomes 55 and does not trigger the
        // coat advice below.
        val actualTempF = current.getDouble("temperature_2m").roundToInt()
        val realFeelF = current.getDouble("apparent_temperature").roundToInt()
        val humidity = current.optDouble("relative_humidity_2m", 0.0).roundToInt()
        val windMph = current.optDouble("wind_speed_10m", 0.0).roundToInt()
        val weatherCode = current.optInt("weather_code", 0)
        val isDay = current.optInt("is_day", 1) == 1

        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(fetchTimeMs), GREENVILLE_ZONE)

        // The threshold is inclusive: a real feel of exactly 95 gets the note.
        val heatNote = if (realFeelF >= 95) "Dangerously hot — shade, water, and breaks." else null

        // The delta is in whole degrees after rounding, and a gap of one degree either way counts
        // as SAME. Example: actual 70 with real feel 72 gives delta 2 and WARMER; real feel 71
        // gives delta 1 and SAME.
        val delta = realFeelF - actualTempF
        val verdictType: VerdictType
        val verdict: String
        when {
            delta < -1 -> {
                verdictType = VerdictType.COOLER
                verdict = "Feels cooler than the thermometer says."
            }
            delta > 1 -> {
                verdictType = VerdictType.WARMER
                verdict = "Feels warmer than the thermometer says."
            }
            else -> {
                verdictType = VerdictType.SAME
                verdict = "Feels just like it reads."
            }
        }

        val tonightLowReal = extractTonightLowRealFeel(hourly, daily, now)
        val lowLine = if (tonightLowReal != null) {
            "Tonight after dark: $tonightLowReal°"
        } else {
            "Tonight after dark: --°"
        }

        // Branch order matters: a current real feel under 55 wins even when tonight is also cold,
        // and tonight's low is checked only when the current value is 55 or above.
        val coat = when {
            realFeelF < 55 -> CoatAdvice(
                type = CoatAdviceType.COAT_NOW,
                headline = "Coat weather.",
                detail = "Current real feel is $realFeelF°",
            )
            tonightLowReal != null && tonightLowReal < 55 -> CoatAdvice(
                type = CoatAdviceType.COAT_TONIGHT,
                headline = "Coat weather after dark.",
                detail = "Drops to $tonightLowReal° tonight",
            )
            else -> CoatAdvice(
                type = CoatAdviceType.NO_COAT,
                headline = "No coat needed.",
                detail = tonightLowReal?.let { "Low of $it° tonight" } ?: "Mild conditions ahead",
            )
        }

        val (rainNote, rainLikely) = evaluateRainLine(hourly, weatherCode, now)

        // Locale.US fixes the AM/PM text, giving for example "3:05 PM" whatever the device locale.
        val timeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

        return WeatherData(
            actualTemp = actualTempF,
            realFeel = realFeelF,
            heatLine = heatNote,
            verdict = verdict,
            verdictType = verdictType,
            coatAdvice = coat,
            tonightLine = lowLine,
            tonightLow = tonightLowReal,
            rainLine = rainNote,
            isRainLikely = rainLikely,
            humidity = humidity,
            windSpeedMph = windMph,
            weatherCondition = wmoCodeToCondition(weatherCode),
            weatherCode = weatherCode,
            isDay = isDay,
            fetchedAtEpochMs = fetchTimeMs,
            updatedTimeFormatted = now.format(timeFormatter),
        )
    }

    fun extractTonightLowRealFeel(
        hourlyObj: JSONObject?,
        dailyObj: JSONObject?,
        now: ZonedDateTime,
    ): Int? {
        if (hourlyObj == null) return null
        val times = hourlyObj.optJSONArray("time") ?: return null
        val apparent = hourlyObj.optJSONArray("apparent_temperature") ?: return null

        // Overnight window runs from sunset until 7 AM the following morning.
        val todaySunset = resolveSunsetTime(dailyObj, now)
        // Before 7 AM the night already under way is used. At 3 AM the window runs from the first
        // daily sunset moved back one day up to 7 AM today. At 8 PM it runs from that sunset up to
        // 7 AM tomorrow.
        val (windowStart, windowEnd) = if (now.hour < 7) {
            Pair(todaySunset.minusDays(1L), now.toLocalDate().atTime(7, 0).atZone(GREENVILLE_ZONE))
        } else {
            Pair(todaySunset, now.toLocalDate().plusDays(1L).atTime(7, 0).atZone(GREENVILLE_ZONE))
        }

        var min: Double? = null
        for (i in 0 until times.length()) {
            val timeStr = times.optString(i)
            if (timeStr.isBlank()) continue
            val timestamp = try {
                LocalDateTime.parse(timeStr).atZone(GREENVILLE_ZONE)
            } catch (_: Exception) {
                null
            } ?: continue
            // Both ends are inclusive, so readings stamped exactly at sunset or at 7:00 are
            // counted.
            if (timestamp.isBefore(windowStart) || timestamp.isAfter(windowEnd)) continue
            val value = apparent.optDouble(i)
            // optDouble gives NaN for a missing or non-numeric entry, which is skipped; if no hour
            // survives, null is returned and the line shows "--°".
            if (!value.isNaN() && (min == null || value < min)) min = value
        }
        return min?.roundToInt()
    }

    private fun resolveSunsetTime(daily: JSONObject?, now: ZonedDateTime): ZonedDateTime {
        // This fallback, 18:30 on the date of now, is used when daily data is absent, empty, blank
        // or unparseable.
        val fallback = now.toLocalDate().atTime(18, 30).atZone(GREENVILLE_ZONE)
        if (daily == null) return fallback
        val sunset = daily.optJSONArray("sunset") ?: return fallback
        if (sunset.length() == 0) return fallback
        // Only the first sunset entry is read, and the window code treats it as today's.
        val sunsetStr = sunset.optString(0)
        if (sunsetStr.isBlank()) return fallback
        return try {
            LocalDateTime.parse(sunsetStr).atZone(GREENVILLE_ZONE)
        } catch (_: Exception) {
            fallback
        }
    }

    fun evaluateRainLine(
        hourlyObj: JSONObject?,
        currentWeatherCode: Int,
        now: ZonedDateTime,
    ): Pair<String, Boolean> {
        if (hourlyObj != null) {
            val times = hourlyObj.optJSONArray("time")
            val probs = hourlyObj.optJSONArray("precipitation_probability")
            if (times != null && probs != null) {
                val hourFormatter = DateTimeFormatter.ofPattern("h a", Locale.US)
                val windowEnd = now.plusHours(24)
                for (i in 0 until times.length()) {
                    val timeStr = times.optString(i)
                    if (timeStr.isBlank()) continue
                    val timestamp = try {
                        LocalDateTime.parse(timeStr).atZone(GREENVILLE_ZONE)
                    } catch (_: Exception) {
                        null
                    } ?: continue
                    // Hours from 30 minutes before now through 24 hours ahead are kept, both ends
                    // inclusive, and the slack keeps the hour that has just started. The first
                    // kept entry in array order wins. Example: at 2:40 PM with 60% at 15:00, the
                    // line reads "Rain likely after 3 PM".
                    if (timestamp.isBefore(now.minusMinutes(30)) || timestamp.isAfter(windowEnd)) continue
                    // A missing probability reads as 0 and never triggers the rain line.
                    if (probs.optInt(i, 0) >= 50) {
                        return Pair("Rain likely after ${timestamp.format(hourFormatter)} — umbrella weather.", true)
                    }
                }
            }
        }
        // When no forecast hour qualifies, a raining current code still yields the rain line,
        // stamped with the current hour, for example "2 PM" at 2:40 PM.
        return if (isRainingWmoCode(currentWeatherCode)) {
            val hour = now.format(DateTimeFormatter.ofPattern("h a", Locale.US))
            Pair("Rain likely after $hour — umbrella weather.", true)
        } else {
            Pair("Dry all day.", false)
        }
    }

    private fun isRainingWmoCode(code: Int): Boolean = when (code) {
        in 51..67, in 80..82, in 95..99 -> true
        else -> false
    }

    /**
     * A missing weather_code reaches this as the default 0 and shows "Clear Sky"; any code not
     * listed shows "Fair".
     */
    fun wmoCodeToCondition(code: Int): String = when (code) {
        0 -> "Clear Sky"
        1 -> "Mainly Clear"
        2 -> "Partly Cloudy"
        3 -> "Overcast"
        45, 48 -> "Foggy"
        51, 53, 55 -> "Drizzle"
        56, 57 -> "Freezing Drizzle"
        61, 63 -> "Rain"
        65 -> "Heavy Rain"
        66, 67 -> "Freezing Rain"
        71, 73, 75, 77 -> "Snow"
        80, 81, 82 -> "Rain Showers"
        85, 86 -> "Snow Showers"
        95, 96, 99 -> "Thunderstorm"
        else -> "Fair"
    }

    companion object {
        const val GREENVILLE_LATITUDE = 34.8526
        const val GREENVILLE_LONGITUDE = -82.394
        const val TIMEZONE_ID = "America/New_York"

        /**
         * The timezone here is written out by hand, URL-encoded, and must be kept in step with
         * TIMEZONE_ID. Fahrenheit and mph units are what the 55° and 95° thresholds assume.
         */
        const val API_URL =
            "https://api.open-meteo.com/v1/forecast?" +
                "latitude=$GREENVILLE_LATITUDE&longitude=$GREENVILLE_LONGITUDE&" +
                "current=temperature_2m,apparent_temperature,relative_humidity_2m," +
                "wind_speed_10m,weather_code,is_day&" +
                "hourly=apparent_temperature,precipitation_probability&" +
                "daily=sunset&" +
                "temperature_unit=fahrenheit&wind_speed_unit=mph&precipitation_unit=inch&" +
                "timezone=America%2FNew_York"

        /**
         * This zone is built from TIMEZONE_ID and is used for every parsed timestamp and formatted
         * time in this class.
         */
        val GREENVILLE_ZONE: ZoneId = ZoneId.of(TIMEZONE_ID)
    }
}
