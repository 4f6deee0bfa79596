/*
 * Stand-in for the app's own server, which is not to be had here: a small working replacement
 * that answers the paths of res/values/strings.xml from its own state and a data file.
 *
 *   java stubs/server/AppsServer.java [port] [data file]
 *
 * The data file is a properties file: "user.EMAIL=PASSWORD" for each user who can sign in, and
 * "promo.APP_ID=HTML" for each app's promo message. Each request is printed as one line.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AppsServer {

	private final Properties data = new Properties();
	private final Set<String> devices = new HashSet<>();
	private final Set<String> signedIn = new HashSet<>();
	private final Map<String, Integer> profiles = new HashMap<>();
	private final Set<String> mailingList = new HashSet<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		String file = args.length > 1 ? args[1] : "stubs/server/server.properties";
		start(port, file);
		System.out.println("AppsServer listening on port " + port);
	}

	/** Serve on localhost:port, with the users and promos of the data file */
	public static HttpServer start(int port, String dataFile) throws IOException {
		AppsServer apps = new AppsServer();
		try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			apps.data.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", apps::handle);
		server.start();
		return server;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(exchange.getRequestBody());
		String[] path = exchange.getRequestURI().getPath().split("/");
		String action = path[path.length - 1];
		String app = path.length > 3 ? path[2] : "";
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form.keySet());

		String answer;
		String id = form.getOrDefault("appsbuilderid", "");
		switch (action) {
		case "register_device":
			if (id.isEmpty() || !devices.contains(id)) {
				id = "device-" + (devices.size() + 1);
				devices.add(id);
			}
			answer = "{\"appsbuilderid\": " + quote(id) + "}";
			break;
		case "login":
			String password = data.getProperty("user." + form.get("email"));
			boolean auth = password != null && password.equals(form.get("password"));
			if (auth) {
				signedIn.add(id);
			}
			answer = "{\"auth\": " + auth + "}";
			break;
		case "logout":
			answer = "{\"logout\": " + signedIn.remove(id) + "}";
			break;
		case "user_profile":
			String token = form.get("token");
			if (token == null) {
				answer = "{}";
				break;
			}
			Integer profile = profiles.computeIfAbsent(token, t -> profiles.size() + 1);
			answer = "{\"user_profile\": {\"id\": " + profile + ", \"token\": " + quote(token) + "}}";
			break;
		case "promo_popup":
			answer = "{\"message\": " + quote(data.getProperty("promo." + app, "")) + "}";
			break;
		case "mailing_list":
			answer = "{\"subscribed\": " + (form.containsKey("email") && mailingList.add(form.get("email"))) + "}";
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The form-encoded fields of a request body */
	private static Map<String, String> parse(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}
}
