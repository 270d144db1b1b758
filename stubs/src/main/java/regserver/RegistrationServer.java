/*
 * Stand-in for the game's registration server, which is not available here: a small HTTP server
 * at the address of the kod.server property that takes the reg_id of /test/regist_id.php's form,
 * keeps and prints it, and answers "OK".
 */
package regserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegistrationServer {
	public static final List<String> regIds = new CopyOnWriteArrayList<String>();
	private static HttpServer server;

	public static void start() throws IOException {
		URI address = URI.create("http://" + System.getProperty("kod.server"));
		server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
		server.createContext("/test/regist_id.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String pair : form.split("&")) {
					if (pair.startsWith("reg_id=")) {
						String regId = URLDecoder.decode(pair.substring("reg_id=".length()), StandardCharsets.UTF_8);
						regIds.add(regId);
						System.out.println("registration server: reg_id=" + regId);
					}
				}
				byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
	}

	public static void stop() {
		server.stop(0);
	}
}
