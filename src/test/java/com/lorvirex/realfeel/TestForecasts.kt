/*
 * Builds the fake forecast backend for the tests: an HTTPS MockWebServer bound where the app looks
 * for the forecast API, plus JSON bodies in the API's shape. Each body carries chosen
 * temperatures, a weather code, and per-hour feel and rain chance. forecast wraps such a body, for
 * today, as a response ready to enqueue.
 */
package com.lorvirex.realfeel

import com.lorvirex.realfeel.data.WeatherRepository.Companion.GREENVILLE_ZONE
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.LocalDate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

/** The forecast API's host on 127.0.0.1:443, the place that stubs/hosts and stubs/forecast.p12 point the app at. */
fun forecastServer(): MockWebServer {
    val password = "realfeel".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/forecast.p12").inputStream().use { load(it, password) } }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    val tls = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
    return MockWebServer().apply {
        useHttps(tls.socketFactory, false)
        // The tests' spinner checks depend on those body delays to see the loading state.
        protocols = listOf(Protocol.HTTP_1_1) // HTTP/2 would skip the body delays that the tests set
        start(InetAddress.getByName("127.0.0.1"), 443)
    }
}

/** A forecast as the API sends it, with hourly values from local midnight of [day] for 48 hours. */
fun forecastJson(
    actual: Int,
    feel: Int,
    code: Int = 3,
    day: LocalDate = LocalDate.now(GREENVILLE_ZONE),
    hourlyFeel: (Int) -> Int = { feel },
    rainChance: (Int) -> Int = { 0 },
): String {
    // Hourly indices 0–47 count from midnight of day, so index 14 is 2 PM today and index 31 is 7
    // AM tomorrow. hourlyFeel and rainChance receive this index.
    val hours = 0 until 48
    // Humidity 40 and wind 5 are fixed, and the condition line that the tests expect relies on
    // them; sunset is always 6 PM on day.
    return """{"current":{"temperature_2m":$actual,"apparent_temperature":$feel,"relative_humidity_2m":40,
        "wind_speed_10m":5,"weather_code":$code,"is_day":1},
      "hourly":{"time":[${hours.joinToString { "\"${day.atStartOfDay().plusHours(it.toLong())}\"" }}],
        "apparent_temperature":[${hours.joinToString { "${hourlyFeel(it)}" }}],
        "precipitation_probability":[${hours.joinToString { "${rainChance(it)}" }}]},
      "daily":{"sunset":["${day}T18:00"]}}"""
}

/**
 * Always uses today in Greenville's zone, an hourly feel equal to feel at every hour, and no rain.
 */
fun forecast(actual: Int, feel: Int, code: Int = 3) = MockResponse().setBody(forecastJson(actual, feel, code))
