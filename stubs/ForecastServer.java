// Stand-in for the forecast API that the app calls (GET /v1/forecast, WeatherRepository.API_URL),
// which these machines can't reach. It serves HTTPS on 127.0.0.1:443 with stubs/forecast.p12, the
// host that stubs/hosts and the app JVM's trust store point the app at. The weather comes from a text
// file, one line an hour from local midnight today (the last line stands for the hours after it):
//   temperature °C, relative humidity %, wind km/h, chance of rain %, WMO weather code
// Run: java stubs/ForecastServer.java stubs/sample-weather.txt
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import javax.net.ssl.*;

public class ForecastServer {
    static List<double[]> hours;

    public static void main(String[] args) throws Exception {
        hours = Files.readAllLines(Path.of(args[0])).stream().map(String::trim).filter(l -> !l.isEmpty())
            .map(l -> Arrays.stream(l.split("[,\\s]+")).mapToDouble(Double::parseDouble).toArray()).toList();
        char[] password = "realfeel".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/forecast.p12")) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/forecast", ForecastServer::forecast);
        server.start();
        System.out.println("Forecast stand-in on https://127.0.0.1:443 with " + args[0]);
    }

    static void forecast(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        boolean located = query.containsKey("latitude") && query.containsKey("longitude");
        // A request missing a coordinate gets 400 with only the error flag; the real API also
        // sends a reason text.
        byte[] body = (located ? answer(query) : "{\"error\":true}")
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(located ? 200 : 400, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static String answer(Map<String, String> query) {
        // The real API accepts timezone=auto and resolves the zone from the coordinates. Here that
        // value is not a zone ID, so ZoneId.of throws instead of answering.
        ZoneId zone = ZoneId.of(query.getOrDefault("timezone", "GMT"));
        ZonedDateTime now = ZonedDateTime.now(zone);
        LocalDateTime midnight = now.toLocalDate().atStartOfDay();
        // Hourly always covers 48 hours and daily 2 days; this stub ignores any parameter that
        // sets the forecast length, unlike the real API.
        return "{\"timezone\":\"" + zone + "\",\"current\":" + object(query, "current", f -> value(f, now.getHour(), now, query))
            + ",\"hourly\":" + object(query, "hourly", f -> list(48, i -> f.equals("time") ? quote(midnight.plusHours(i))
                : value(f, i, midnight.plusHours(i).atZone(zone), query)))
            + ",\"daily\":" + object(query, "daily", f -> list(2, d -> quote(f.equals("sunset")
                ? sun(now.toLocalDate().plusDays(d), query)[1].withZoneSameInstant(zone).toLocalDateTime()
                : now.toLocalDate().plusDays(d)))) + "}";
    }

    /** The fields that a list such as hourly=a,b asks for, hourly and daily with their time. */
    static String object(Map<String, String> query, String section, Function<String, Object> value) {
        Stream<String> fields = Arrays.stream(query.getOrDefault(section, "").split(",")).filter(f -> !f.isEmpty());
        if (!section.equals("current")) fields = Stream.concat(Stream.of("time"), fields);
        return fields.map(f -> quote(f) + ":" + value.apply(f)).collect(Collectors.joining(",", "{", "}"));
    }

    static String list(int size, IntFunction<Object> value) {
        return IntStream.range(0, size).mapToObj(value).map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
    }

    static Object value(String field, int hour, ZonedDateTime at, Map<String, String> query) {
        double[] h = hours.get(Math.min(hour, hours.size() - 1));
        boolean fahrenheit = "fahrenheit".equals(query.get("temperature_unit"));
        return switch (field) {
            case "temperature_2m" -> temperature(h[0], fahrenheit);
            case "apparent_temperature" -> temperature(apparent(h[0], h[1], h[2] / 3.6), fahrenheit);
            case "relative_humidity_2m" -> (int) h[1];
            case "wind_speed_10m" -> Math.round(("mph".equals(query.get("wind_speed_unit")) ? h[2] / 1.609344 : h[2]) * 10) / 10.0;
            case "precipitation_probability" -> (int) h[3];
            case "weather_code" -> (int) h[4];
            case "is_day" -> {
                ZonedDateTime[] sun = sun(at.toLocalDate(), query);
                yield at.isAfter(sun[0]) && at.isBefore(sun[1]) ? 1 : 0;
            }
            // A field name this stub does not know comes back as null, where the real API rejects
            // the request with an error.
            default -> null;
        };
    }

    static double temperature(double celsius, boolean fahrenheit) {
        return Math.round((fahrenheit ? celsius * 9 / 5 + 32 : celsius) * 10) / 10.0;
    }

    /** Steadman's apparent temperature (°C) as the Australian Bureau of Meteorology gives it; wind in m/s. */
    static double apparent(double celsius, double humidity, double wind) {
        double vapourPressure = humidity / 100 * 6.105 * Math.exp(17.27 * celsius / (237.7 + celsius));
        return celsius + 0.33 * vapourPressure - 0.70 * wind - 4.00;
    }

    /** Sunrise and sunset (UTC) at the query's place, by NOAA's general solar position equations. */
    static ZonedDateTime[] sun(LocalDate date, Map<String, String> query) {
        double lat = Math.toRadians(Double.parseDouble(query.get("latitude")));
        double lon = Double.parseDouble(query.get("longitude"));
        double g = 2 * Math.PI / 365 * (date.getDayOfYear() - 1);
        double equationOfTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
            - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double declination = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
            + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double hourAngle = Math.toDegrees(Math.acos(Math.cos(Math.toRadians(90.833)) / (Math.cos(lat) * Math.cos(declination))
            - Math.tan(lat) * Math.tan(declination)));
        ZonedDateTime midnight = date.atStartOfDay(ZoneOffset.UTC);
        return new ZonedDateTime[] {
            midnight.plusMinutes(Math.round(720 - 4 * (lon + hourAngle) - equationOfTime)),
            midnight.plusMinutes(Math.round(720 - 4 * (lon - hourAngle) - equationOfTime)),
        };
    }

    static String quote(Object text) {
        return "\"" + text + "\"";
    }
}
