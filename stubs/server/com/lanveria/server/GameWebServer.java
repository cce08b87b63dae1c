package com.lanveria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the game's PHP web backend, which is not part of this repository: a small HTTP
 * server on 127.0.0.1. GET /push records the push report it is sent (the PushNotify parameter,
 * decoded). POST /upload (an avatar) and POST /feedback (a feedback screenshot) take a multipart
 * form with the "api" field and the image in "file", store the image under its MD5 name and
 * answer {"result":1,"url":...} and {"ret":{"fid":...,"isSave":1}}; GET /files/<name> serves it.
 * Run with {@code ./start server GameWebServer <port>}; tests start it with {@link #start(int)}.
 */
public class GameWebServer {

	/** The push reports received, decoded, in order. */
	public final BlockingQueue<String> pushReports = new LinkedBlockingQueue<String>();

	/** The "api" field of each upload, in order. */
	public final BlockingQueue<String> uploadApis = new LinkedBlockingQueue<String>();

	private final HttpServer server;

	private final Path files;

	private int lastFid;

	private GameWebServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		files = Files.createTempDirectory("game-web");
		server.createContext("/push", this::push);
		server.createContext("/upload", this::upload);
		server.createContext("/feedback", this::upload);
		server.createContext("/files/", this::file);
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
		String report = KefuServer.form(exchange.getRequestURI().getRawQuery()).get("PushNotify");
		if (report == null) {
			answer(exchange, 400, "no PushNotify");
			return;
		}
		pushReports.add(report);
		System.out.println("push report: " + report);
		answer(exchange, 200, "ok");
	}

	/** Stores the uploaded image and answers as the endpoint does. */
	private void upload(HttpExchange exchange) throws IOException {
		Map<String, byte[]> form = KefuServer.multipart(exchange.getRequestHeaders().getFirst("Content-Type"),
				exchange.getRequestBody().readAllBytes());
		byte[] image = form == null ? null : form.get("file");
		if (image == null || image.length == 0) {
			answer(exchange, 400, "{\"result\":0}");
			return;
		}
		String name;
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(image)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			name = hex + ".png";
		} catch (Exception e) {
			throw new IOException(e);
		}
		Files.write(files.resolve(name), image);
		String api = form.containsKey("api") ? new String(form.get("api"), StandardCharsets.UTF_8) : "";
		uploadApis.add(api);
		System.out.println("upload " + exchange.getRequestURI().getPath() + " api=" + api + ": " + name + ", " + image.length + " bytes");
		if (exchange.getRequestURI().getPath().startsWith("/feedback")) {
			int fid;
			synchronized (this) {
				fid = ++lastFid;
			}
			answer(exchange, 200, "{\"ret\":{\"fid\":" + fid + ",\"isSave\":1}}");
		} else {
			answer(exchange, 200, "{\"result\":1,\"url\":\"http://127.0.0.1:" + getPort() + "/files/" + name + "\"}");
		}
	}

	private void file(HttpExchange exchange) throws IOException {
		Path path = files.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
		if (!path.getParent().equals(files) || !Files.isRegularFile(path)) {
			answer(exchange, 404, "not found");
			return;
		}
		byte[] bytes = Files.readAllBytes(path);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
