package com.mo8.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in download host for the engine tests, reached as the JVM's HTTP proxy: serves known bytes
 * for http://files.example/NAME, with Range, in chunks slow enough (delayMs) to pause a transfer
 * mid-way, and counts the transfers running at once.
 */
class FileServer {

	private final HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** "path Range-header" of every request */
	final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	volatile int chunk = 8192;
	volatile int delayMs = 0;
	final AtomicInteger active = new AtomicInteger();
	volatile int maxActive = 0;

	FileServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** serves size random bytes under name, returns its url */
	String put(String name, int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		files.put("/" + name, data);
		return "http://files.example/" + name;
	}

	byte[] get(String name) {
		return files.get("/" + name);
	}

	void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String range = ex.getRequestHeaders().getFirst("Range");
		requests.add(path + " " + range);
		byte[] data = files.get(path);
		if (data == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		if (from > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
		synchronized (this) {
			maxActive = Math.max(maxActive, active.incrementAndGet());
		}
		try (OutputStream os = ex.getResponseBody()) {
			for (int i = from; i < data.length; i += chunk) {
				os.write(data, i, Math.min(chunk, data.length - i));
				os.flush();
				if (delayMs > 0) {
					Thread.sleep(delayMs);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the client stopped reading (pause / delete)
		} finally {
			active.decrementAndGet();
			ex.close();
		}
	}
}
