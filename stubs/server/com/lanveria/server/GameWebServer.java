package com.lanveria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the game's PHP web backend, which is not part of this repository: a small HTTP
 * server on 127.0.0.1. GET /push records the push report it is sent (the PushNotify parameter,
 * decoded).
 * Run with {@code ./start server GameWebServer <port>}; tests start it with {@link #start(int)}.
 */
public class GameWebServer {

	/** The push reports received, decoded, in order. */
	public final BlockingQueue<String> pushReports = new LinkedBlockingQueue<String>();

	private final HttpServer server;

	private GameWebServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/push", this::push);
		server.start();
	}

	/** Starts the server on the port (0 picks a free one). */
	public static GameWebServer start(int port) throws IOException {
		return new GameWebServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GameWebServer web = start(Integer.parseInt(args[0]));
		System.out.println("game web backend on http://127.0.0.1:" + web.getPort());
	}

	private void push(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String prefix = "PushNotify=";
		if (query == null || !query.startsWith(prefix)) {
			answer(exchange, 400, "no PushNotify");
			return;
		}
		String report = URLDecoder.decode(query.substring(prefix.length()), "UTF-8");
		pushReports.add(report);
		System.out.println("push report: " + report);
		answer(exchange, 200, "ok");
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
