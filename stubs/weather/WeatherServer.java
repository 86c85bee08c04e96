/*
 * Stand-in for the weather service (OpenWeatherMap 2.5), which can't be had here. A small HTTP
 * server on the JDK's com.sun.net.httpserver that answers the paths the app calls from the city
 * data file beside it (cities.tsv):
 *   /data/2.5/find?q=&type=like&cnt=          cities whose name starts with q
 *   /data/2.5/weather?id= | ?lat=&lon=          today's weather of the city, or the nearest one
 *   /data/2.5/forecast/daily?cnt=5&id= | lat/lon  the daily forecast from today on
 * units=metric (°C), imperial (°F) or none (K). A city it doesn't know gets the service's
 * not-found reply (HTTP 404, cod "404").
 *
 * Start: java stubs/weather/WeatherServer.java [port] [data file]; the app then runs with
 * -Dweather.url=http://127.0.0.1:<port>/data/2.5/
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
	private final HttpServer server;
	private final List<String[]> cities = new ArrayList<>();

	public WeatherServer(int port, Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.isBlank()) {
				cities.add(line.split("\t"));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/data/2.5/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		// No appid is read or checked here, while the real service answers a request that lacks a
		// valid key with HTTP 401.
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath().substring("/data/2.5/".length());
		String units = q.getOrDefault("units", "standard");
		int status = 200;
		String body;
		if (path.equals("find")) {
			body = find(q.getOrDefault("q", ""), Integer.parseInt(q.getOrDefault("cnt", "10")), units);
		} else if (path.equals("weather") || path.equals("forecast/daily")) {
			String[] city = city(q);
			if (city == null) {
				status = 404;
				body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
			} else if (path.equals("weather")) {
				body = today(city, units).replaceFirst("^\\{", "{\"cod\":200,");
			} else {
				body = forecast(city, Integer.parseInt(q.getOrDefault("cnt", "7")), units);
			}
		} else {
			status = 404;
			body = "{\"cod\":\"404\",\"message\":\"Internal error\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	/**
	 * The city of the id, or the nearest to lat/lon; null for an id it doesn't know.
	 */
	private String[] city(Map<String, String> q) {
		if (q.containsKey("id")) {
			for (String[] city : cities) {
				if (city[0].equals(q.get("id"))) {
					return city;
				}
			}
			return null;
		}
		double lat = Double.parseDouble(q.getOrDefault("lat", "0"));
		double lon = Double.parseDouble(q.getOrDefault("lon", "0"));
		String[] nearest = null;
		double best = Double.MAX_VALUE;
		for (String[] city : cities) {
			double dLat = Math.toRadians(Double.parseDouble(city[3]) - lat);
			double dLon = Math.toRadians(Double.parseDouble(city[4]) - lon);
			double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
					* Math.cos(Math.toRadians(Double.parseDouble(city[3]))) * Math.pow(Math.sin(dLon / 2), 2);
			if (a < best) {
				best = a;
				nearest = city;
			}
		}
		return nearest;
	}

	private String find(String name, int count, String units) {
		StringBuilder list = new StringBuilder();
		int n = 0;
		for (String[] city : cities) {
			if (n < count && city[1].toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) {
				list.append(n++ == 0 ? "" : ",").append(today(city, units));
			}
		}
		return "{\"message\":\"like\",\"cod\":\"200\",\"count\":" + n + ",\"list\":[" + list + "]}";
	}

	private static String temp(String celsius, String units) {
		double c = Double.parseDouble(celsius);
		double t = units.equals("metric") ? c : units.equals("imperial") ? c * 9 / 5 + 32 : c + 273.15;
		return String.format(Locale.ROOT, "%.2f", t);
	}

	private static String weather(int code, double lon, ZonedDateTime at) {
		// Every code from 700 to 799 gets main Mist here, where the service names that group by
		// kind, such as Fog, Haze or Smoke. The description is only main in lower case, unlike the
		// service's finer ones such as light rain.
		String main = code < 300 ? "Thunderstorm" : code < 500 ? "Drizzle" : code < 600 ? "Rain"
				: code < 700 ? "Snow" : code < 800 ? "Mist" : code == 800 ? "Clear" : code < 900 ? "Clouds" : "Extreme";
		String icon = code < 300 ? "11" : code < 500 ? "09" : code < 600 ? "10" : code < 700 ? "13"
				: code < 800 ? "50" : code == 800 ? "01" : code == 801 ? "02" : code == 802 ? "03" : "04";
		// day between 6 and 18 o'clock of the city's sun time
		double hour = ((at.getHour() + at.getMinute() / 60.0 + lon / 15) % 24 + 24) % 24;
		return "[{\"id\":" + code + ",\"main\":\"" + main + "\",\"description\":\"" + main.toLowerCase(Locale.ROOT)
				+ "\",\"icon\":\"" + icon + (hour >= 6 && hour < 18 ? "d" : "n") + "\"}]";
	}

	private static String today(String[] city, String units) {
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		double lon = Double.parseDouble(city[4]);
		return "{\"id\":" + city[0] + ",\"name\":\"" + city[1] + "\",\"coord\":{\"lat\":" + city[3] + ",\"lon\":"
				+ city[4] + "},\"main\":{\"temp\":" + temp(city[5], units) + "},\"dt\":" + now.toEpochSecond()
				+ ",\"sys\":{\"country\":\"" + city[2] + "\"},\"weather\":"
				+ weather(Integer.parseInt(city[6].split("/")[0]), lon, now) + "}";
	}

	private static String forecast(String[] city, int count, String units) {
		ZonedDateTime noon = LocalDate.now(ZoneOffset.UTC).atTime(12, 0).atZone(ZoneOffset.UTC);
		StringBuilder list = new StringBuilder();
		int n = Math.min(count, city.length - 6);
		for (int i = 0; i < n; i++) {
			String[] day = city[6 + i].split("/");
			ZonedDateTime at = noon.plusDays(i);
			// Each day's "day" temperature is the city's current one, the same on every day,
			// whereas the service gives each forecast day its own.
			list.append(i == 0 ? "" : ",").append("{\"dt\":").append(at.toEpochSecond())
					.append(",\"temp\":{\"day\":").append(temp(city[5], units)).append(",\"min\":")
					.append(temp(day[2], units)).append(",\"max\":").append(temp(day[1], units))
					.append("},\"weather\":").append(weather(Integer.parseInt(day[0]), 0, at)).append("}");
		}
		return "{\"city\":{\"id\":" + city[0] + ",\"name\":\"" + city[1] + "\",\"country\":\"" + city[2]
				+ "\"},\"cod\":\"200\",\"cnt\":" + n + ",\"list\":[" + list + "]}";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/weather/cities.tsv");
		WeatherServer server = new WeatherServer(port, data);
		System.out.println("weather stand-in listening at " + server.baseUrl());
	}
}
