/*
 * Stand-in for the two servers the app reads and cannot reach here: the weekly feed that host_url
 * names, and the poster host (reached through the JVM's http.proxyHost/http.proxyPort). Not the
 * real service: the feed is built from stubs/movies.txt, and the posters are the placeholder
 * images in stubs/posters/. Run it from the project root with: java stubs/MovieServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MovieServer {
	/** The port that host_url and the surefire proxy settings name. */
	public static final int PORT = 8765;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Serving the weekly feed and posters on localhost:" + PORT);
	}

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/weekly", MovieServer::feed);
		server.createContext("/", MovieServer::poster);
		server.start();
		return server;
	}

	/**
	 * Seven lines a movie (six when movies.txt gives no region), each record closed by a separator
	 * line; an end line follows the last, since the app never reads the piece after the last
	 * separator.
	 */
	private static void feed(HttpExchange exchange) throws IOException {
		StringBuilder feed = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("stubs/movies.txt"))) {
			String[] movie = line.split("<>");
			feed.append(movie[0]).append('\n')
					.append(movie[1]).append('\n')
					.append("image:").append(movie[2]).append('\n')
					.append("评分：").append(movie[3]).append('\n')
					.append("导演：").append(movie[4]).append('\n')
					.append("主演：").append(movie[5]).append('\n');
			if (movie.length > 6)
				feed.append("地区：").append(movie[6]).append('\n');
			feed.append("<separate/>\n");
		}
		feed.append("<end/>\n");
		send(exchange, 200, feed.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Any path ending in the name of a file in stubs/posters/ gets that image. */
	private static void poster(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Path image = Paths.get("stubs/posters", path.substring(path.lastIndexOf('/') + 1));
		if (Files.isRegularFile(image))
			send(exchange, 200, Files.readAllBytes(image));
		else
			send(exchange, 404, new byte[0]);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
