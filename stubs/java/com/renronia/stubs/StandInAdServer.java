package com.renronia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN AD SERVER, not the real ad services: a plain HTTP server on the loopback address that
 * answers the ad calls of the elmelia and smartadserver SDKs from the files in a folder, for the
 * tests and the example.
 * <ul>
 * <li>a path with "/track/" or "/countclick/" (tracking and count-click calls): 200;</li>
 * <li>the smartadserver POST, /call2/pubmj/{site}/{page}/{format}/...: the file
 * smartadserver/{format}.json;</li>
 * <li>any other path: the file under that path.</li>
 * </ul>
 * "{{server}}" in a JSON file stands for this server's address. Where it has no file it answers
 * 404. It prints each request, and keeps it for the tests.
 */
public final class StandInAdServer {

	private static StandInAdServer shared;

	private final HttpServer mServer;
	private final File mFolder;
	private final List<String> mRequests = new ArrayList<String>();

	public StandInAdServer(File folder) throws IOException {
		mFolder = folder.getCanonicalFile();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/**
	 * The one stand-in of this process, serving stubs/ads, with the SDKs' server settings pointed
	 * at it.
	 */
	public static synchronized StandInAdServer shared() throws IOException {
		if (shared == null) {
			shared = new StandInAdServer(new File("stubs/ads"));
			System.setProperty("elmelia.server.url", shared.url() + "/elmelia");
			System.setProperty("smartadserver.api.url", shared.url() + "/call2/pubmj");
			System.setProperty("braneria.sdk.url", shared.url() + "/braneria/sdk.html");
		}
		return shared;
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/**
	 * @return Each request so far as "METHOD URI BODY".
	 */
	public synchronized List<String> requests() {
		return new ArrayList<String>(mRequests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
		synchronized (this) {
			mRequests.add(request);
		}
		System.out.println("stand-in ad server: " + request);

		byte[] answer = new byte[0];
		int status = 200;
		if (!path.contains("/track/") && !path.contains("/countclick/")) {
			File file = new File(mFolder, path).getCanonicalFile();
			if (path.startsWith("/call2/pubmj/")) {
				file = new File(mFolder, "smartadserver/" + path.split("/")[5] + ".json");
			}
			if (file.isFile() && file.getPath().startsWith(mFolder.getPath())) {
				answer = Files.readAllBytes(file.toPath());
				if (file.getName().endsWith(".json")) {
					answer = new String(answer, StandardCharsets.UTF_8).replace("{{server}}", url()).getBytes(StandardCharsets.UTF_8);
				}
			} else {
				status = 404;
			}
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
