package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad server, the ad delivery server and the more-apps feed server, none of which
 * can be reached from here. One JDK HTTP server on 127.0.0.1, at a port the system picks:
 * - configuration.aspx answers with the next ad of ads.json (one a request, in turn) and sets a
 *   cookie when the request brings none;
 * - AdminService.asmx/SetClickV1 answers {"appnext":{"url":...}} with the "landing" address
 *   that ads.json gives the clicked banner;
 * - any other file beside this class (feed.json, landing.html, img/...) is served as it is, with
 *   "{base}" replaced by this server's address; any other path (AdminService.asmx/ery, lg.php,
 *   ck.php) gets an empty answer.
 * Every request is recorded in requests, every cookie sent in cookies.
 */
public class StandInServer {

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());
	public final String base;
	private final HttpServer server;
	private final JSONArray ads;
	private int served = 0;

	public StandInServer() throws IOException, JSONException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		ads = new JSONArray(new String(file("ads.json"), StandardCharsets.UTF_8).replace("{base}", base));
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (JSONException e) {
					throw new IOException(e);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	/** Points the app's ad and feed addresses at this server. */
	public void pointAppHere() {
		System.setProperty("appnext.adminUrl", base);
		System.setProperty("appnext.deliveryUrl", base + "www/delivery/");
		System.setProperty("ios7.feedUrl", base + "feed.json");
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
		requests.add(path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null)
			cookies.add(cookie);

		byte[] reply;
		if (path.endsWith("/configuration.aspx")) {
			if (cookie == null)
				exchange.getResponseHeaders().add("Set-Cookie", "visitor=" + System.nanoTime() + "; Path=/");
			synchronized (this) {
				reply = ads.getJSONObject(served++ % ads.length()).toString().getBytes(StandardCharsets.UTF_8);
			}
		} else if (path.endsWith("/SetClickV1")) {
			String landing = "";
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				if (body.contains("bId=" + ad.getJSONArray("ads").getJSONObject(0).getString("id") + "&"))
					landing = ad.getString("landing");
			}
			reply = new JSONObject().put("appnext", new JSONObject().put("url", landing)).toString()
					.getBytes(StandardCharsets.UTF_8);
		} else {
			byte[] file = file(URLDecoder.decode(path.substring(1), "UTF-8"));
			if (file == null)
				reply = new byte[0];
			else if (path.endsWith(".png"))
				reply = file;
			else
				reply = new String(file, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
		exchange.getResponseBody().write(reply);
	}

	private static byte[] file(String name) throws IOException {
		InputStream in = StandInServer.class.getResourceAsStream(name);
		return in == null ? null : read(in);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
