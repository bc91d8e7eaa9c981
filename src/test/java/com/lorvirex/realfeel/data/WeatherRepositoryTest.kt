/*
 * Tests WeatherRepository in two ways: fetchWeather end to end against the local HTTPS server, and
 * parseWeatherJson directly on built JSON at a chosen clock time. The second way lets the verdict,
 * heat, coat, after-dark and rain rules be probed at exact hours. at turns an hour of today in
 * Greenville's zone into epoch milliseconds, which parse passes as the current time.
 */
package com.lorvirex.realfeel.data

import com.lorvirex.realfeel.data.WeatherRepository.Companion.GREENVILLE_ZONE
import com.lorvirex.realfeel.forecastJson
import com.lorvirex.realfeel.forecastServer
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WeatherRepositoryTest {

    private val repository = WeatherRepository()
    private val day = LocalDate.now(GREENVILLE_ZONE)
    /**
     * Only the fetch tests start a server; the parse tests need none, so shutdown is skipped when
     * the server is null.
     */
    private var server: MockWebServer? = null

    @After fun stopServer() { server?.shutdown() }

    private fun at(hour: Int, minute: Int = 0) =
        day.atTime(hour, minute).atZone(GREENVILLE_ZONE).toInstant().toEpochMilli()

    private fun parse(json: String, hour: Int = 12, minute: Int = 0) =
        repository.parseWeatherJson(JSONObject(json), at(hour, minute))

    @Test fun fetchWeatherReportsTheForecastFromTheApi() = runBlocking {
        // A feel of 60 now but 50 at every hour tonight gives COAT_TONIGHT: it is not coat weather
        // now, yet the low after dark is cold enough.
        server = forecastServer().apply { enqueue(MockResponse().setBody(forecastJson(62, 60, hourlyFeel = { 50 }))) }
        val weather = repository.fetchWeather().getOrThrow()

        assertEquals(62, weather.actualTemp)
        assertEquals(60, weather.realFeel)
        assertEquals(VerdictType.COOLER, weather.verdictType)
        assertEquals("Feels cooler than the thermometer says.", weather.verdict)
        assertEquals("Overcast", weather.weatherCondition)
        assertEquals(40, weather.humidity)
        assertEquals(5, weather.windSpeedMph)
        assertEquals(CoatAdvice(CoatAdviceType.COAT_TONIGHT, "Coat weather after dark.", "Drops to 50° tonight"), weather.coatAdvice)
        assertEquals("Tonight after dark: 50°", weather.tonightLine)
        assertEquals("Dry all day.", weather.rainLine)
        // Only the start of the query, Greenville's coordinates, is checked; later parameters may
        // vary.
        assertTrue(server!!.takeRequest().path!!.startsWith("/v1/forecast?latitude=34.8526&longitude=-82.394"))
    }

    @Test fun fetchWeatherFailsOnAnHttpError() = runBlocking {
        server = forecastServer().apply { enqueue(MockResponse().setResponseCode(500)) }
        assertTrue(repository.fetchWeather().exceptionOrNull()!!.message!!.startsWith("HTTP 500"))
    }

    @Test fun aForecastWithoutCurrentFails() {
        assertThrows(JSONException::class.java) { parse("""{"hourly":{}}""") }
    }

    /**
     * A real feel of 73 against 72 on the thermometer is SAME, 74 is WARMER and 70 is COOLER.
     */
    @Test fun verdictCountsAGapOfOneDegreeAsTheSame() {
        assertEquals(VerdictType.SAME, parse(forecastJson(72, 73)).verdictType)
        assertEquals(VerdictType.WARMER, parse(forecastJson(72, 74)).verdictType)
        assertEquals(VerdictType.COOLER, parse(forecastJson(72, 70)).verdictType)
    }

    @Test fun heatLineStartsAtARealFeelOf95() {
        assertEquals("Dangerously hot — shade, water, and breaks.", parse(forecastJson(90, 95)).heatLine)
        assertNull(parse(forecastJson(90, 94)).heatLine)
    }

    /**
     * 54 now means a coat whatever the night brings. 60 now with 54 tonight gives COAT_TONIGHT,
     * and 55 tonight is the first low with no coat.
     */
    @Test fun coatAdviceComesFromTheRealFeelNowThenTonightsLow() {
        assertEquals(
            CoatAdvice(CoatAdviceType.COAT_NOW, "Coat weather.", "Current real feel is 54°"),
            parse(forecastJson(56, 54, hourlyFeel = { 70 })).coatAdvice,
        )
        assertEquals(CoatAdviceType.COAT_TONIGHT, parse(forecastJson(60, 60, hourlyFeel = { 54 })).coatAdvice.type)
        assertEquals(
            CoatAdvice(CoatAdviceType.NO_COAT, "No coat needed.", "Low of 55° tonight"),
            parse(forecastJson(60, 60, hourlyFeel = { 55 })).coatAdvice,
        )
    }

    @Test fun afterDarkWindowRunsFromSunsetTo7Am() {
        // 2 AM today, 5 PM today (before the 6 PM sunset), 7 AM and 8 AM tomorrow.
        val json = forecastJson(60, 60, hourlyFeel = { mapOf(2 to 40, 17 to 10, 31 to 25, 32 to 20)[it] ?: 60 })
        // At 3 AM the window is last night's, which in this data means indices 0 to 7, so index 2
        // (40°) is the low. At 10 AM it is tonight's, from 6 PM to 7 AM tomorrow. Index 31 (25°)
        // counts there, but index 32 (20°, after 7 AM) and index 17 (10°, before sunset) do not.
        val beforeSeven = parse(json, hour = 3)
        assertEquals(40, beforeSeven.tonightLow)
        assertEquals("Tonight after dark: 40°", beforeSeven.tonightLine)
        assertEquals(25, parse(json, hour = 10).tonightLow)
    }

    @Test fun rainLineComesFromTheHourlyChanceThenTheWeatherCode() {
        // Named hours get a 50% chance and all others 49%, so the cases pin the threshold at 50.
        // The clock is 2:20 PM.
        fun rainAt(vararg hours: Int, code: Int = 3) =
            parse(forecastJson(60, 60, code, rainChance = { if (it in hours) 50 else 49 }), hour = 14, minute = 20)

        // The hour in progress counts and hour 13 is already past. Index 38, 2 PM tomorrow, still
        // counts, but 39 does not, so the look-ahead runs from the current hour to the same hour
        // tomorrow.
        val inProgress = rainAt(14)
        assertEquals("Rain likely after 2 PM — umbrella weather.", inProgress.rainLine)
        assertTrue(inProgress.isRainLikely)
        assertEquals("Dry all day.", rainAt(13).rainLine)
        assertEquals("Rain likely after 2 PM — umbrella weather.", rainAt(13, 38).rainLine)
        assertFalse(rainAt(39).isRainLikely)
        // With no hour at 50%, code 61 alone still makes rain likely and names the current hour,
        // while code 71 does not.
        assertEquals("Rain likely after 2 PM — umbrella weather.", rainAt(code = 61).rainLine)
        assertEquals("Dry all day.", rainAt(code = 71).rainLine)
    }
}
