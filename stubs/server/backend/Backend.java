package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's servers, which can't be had: the stat server (TCP, StasticManager) and,
 * reached as the JVM's HTTP proxy, the feedback server, the app store and the download hosts of
 * the app's *.example URLs. Its answers come from the files of its data folder and from what it
 * was sent.
 *
 * <pre>
 * java stubs/server/backend/Backend.java &lt;statPort&gt; &lt;httpPort&gt; &lt;dataDir&gt; &lt;appsDir&gt;
 * </pre>
 * dataDir: release.properties (per app id: 203 the app, 101 the enhanced version), catalog.csv
 * (the store), sync/*.csv (the data zip, one entry per file named after it without ".csv").
 * appsDir: the APKs that releases and catalog rows name.
 *
 * Stat protocol (the app's com.mo8.stat.ServerThread reads the same layout). Numbers little-endian.
 * <pre>
 * frame: u16 total length | u8 1 | u8 check | u8 4 | data, each byte ^ 181
 *        check = low byte of (data[0] + 4) ^ data[1] ^ ... ^ data[n-1] (the XORed bytes, signed)
 *        data before XOR = u8 command + body; str = u16 byte count + UTF-8
 * request bodies (as StasticManager writes them):
 *   13  u32 0, u32 time, u16 app, u16 number, u16 model, 6 bytes mac, u8 n, n x (u8 len, imei)
 *   100 u32 user, u32 time
 *   5   u32 user, u32 time, u16 app, u16 ver, u16 channel
 *   6   u32 user, u32 time, u16 app, u16 ver
 * replies:
 *   13  User_ID u32 (the same id again for the same mac and imeis)
 *   100 id_server str, id_port u16, info_server str, info_port u16, click_server str, click_port u16
 *       (this server's own address and port for all three)
 *   5   version u16, popdate u8, is_collect u8, is_slient u8, apksize u32, apkdl str,
 *       versionName str, updateinfo str, datadl str (version 0: no release for that app id)
 *   6   token u32 (one per user id this server handed out)
 * </pre>
 * A bad frame, an unknown command or a token asked for an unknown user is refused: the
 * connection is closed without a reply.
 *
 * HTTP (any *.example host; Range: bytes=a- on files, the form the download engine sends):
 * <pre>
 * POST /feedback/add/   form user_id, token, content, ...: "true" for a user with its token and
 *                       non-blank content (kept in feedback), else "false"
 * GET  /app?start=S&amp;count=C   catalog rows S..S+C-1 (S from 1) as a JSON array
 * GET  /app?s=keyword         rows whose app_name contains the keyword, as a JSON array
 *                             (nothing left / nothing found: "null", which is no array)
 * GET  /apk/&lt;id&gt;.apk   the catalog row's APK;  /icon/&lt;id&gt;.png  a 16x16 PNG coloured by id
 * GET  /apps/&lt;file&gt;    a file of appsDir;       /sync.zip  the data zip (STORED entries)
 * </pre>
 */
public final class Backend {
	public final int statPort;
	public final int httpPort;
	/** Feedback forms accepted, in order. */
	public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();

	private final Path data;
	private final Path apps;
	private final ServerSocket stat;
	private final ServerSocket http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		return t;
	});
	private final Map<String, Long> users = new HashMap<>();
	private final Map<Long, Long> tokens = new ConcurrentHashMap<>();

	private Backend(int statPort, int httpPort, Path data, Path apps) throws IOException {
		this.data = data;
		this.apps = apps;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		stat = new ServerSocket(statPort, 50, local);
		http = new ServerSocket(httpPort, 50, local);
		this.statPort = stat.getLocalPort();
		this.httpPort = http.getLocalPort();
	}

	/** Starts both servers; port 0 takes a free one (see statPort, httpPort). */
	public static Backend start(int statPort, int httpPort, Path data, Path apps) throws IOException {
		Backend b = new Backend(statPort, httpPort, data, apps);
		b.pool.execute(() -> b.accept(b.stat, true));
		b.pool.execute(() -> b.accept(b.http, false));
		return b;
	}

	public void stop() {
		try {
			stat.close();
			http.close();
		} catch (IOException e) {
		}
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		Backend b = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Paths.get(args[2]),
				Paths.get(args[3]));
		System.out.println("backend: stat port " + b.statPort + ", http port " + b.httpPort);
		Thread.currentThread().join();
	}

	private void accept(ServerSocket server, boolean isStat) {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				pool.execute(() -> {
					try (s) {
						s.setSoTimeout(10000);
						if (isStat) {
							stat(s);
						} else {
							http(s);
						}
					} catch (Exception e) {
						log((isStat ? "stat" : "http") + " refused: " + e);
					}
				});
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private static void log(String msg) {
		System.err.println("[backend] " + msg);
	}

	// ---- stat protocol ----

	private void stat(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
		if (length < 6) {
			throw new IOException("length " + length);
		}
		byte[] frame = new byte[length - 2];
		in.readFully(frame);
		byte[] body = new byte[frame.length - 3];
		System.arraycopy(frame, 3, body, 0, body.length);
		if (frame[0] != 1 || frame[2] != 4 || frame[1] != check(body)) {
			throw new IOException("bad frame");
		}
		for (int i = 0; i < body.length; i++) {
			body[i] ^= (byte) 181;
		}
		ByteBuffer req = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		int command = req.get() & 0xFF;
		long user = req.getInt() & 0xFFFFFFFFL;
		req.getInt(); // time
		Reply r = new Reply(command);
		switch (command) {
		case 13:
			req.position(req.position() + 6); // app, number, model
			String device = hex(body, req.position(), body.length);
			long id;
			synchronized (users) {
				id = users.computeIfAbsent(device, k -> 1000L + users.size() + 1);
			}
			tokens.putIfAbsent(id, 0L);
			r.u32(id);
			break;
		case 100:
			String host = s.getLocalAddress().getHostAddress();
			for (int i = 0; i < 3; i++) {
				r.str(host).u16(statPort);
			}
			break;
		case 5:
			release(r, req.getShort() & 0xFFFF);
			break;
		case 6:
			Long token = tokens.get(user);
			if (token == null) {
				throw new IOException("token for unknown user " + user);
			}
			if (token == 0) {
				token = 1L + (long) (Math.random() * 0xFFFFFFFEL);
				tokens.put(user, token);
			}
			r.u32(token);
			break;
		default:
			throw new IOException("command " + command);
		}
		log("stat " + command + " from user " + user);
		OutputStream out = s.getOutputStream();
		out.write(r.frame());
		out.flush();
	}

	/** The release of an app id from release.properties (keys "<id>.version", ...). */
	private void release(Reply r, int appId) throws IOException {
		Properties p = new Properties();
		try (Reader reader = Files.newBufferedReader(data.resolve("release.properties"))) {
			p.load(reader);
		}
		String k = appId + ".";
		String apk = p.getProperty(k + "apk", "");
		r.u16(Integer.parseInt(p.getProperty(k + "version", "0")));
		r.u8(Integer.parseInt(p.getProperty(k + "popdate", "0")));
		r.u8(Integer.parseInt(p.getProperty(k + "is_collect", "0")));
		r.u8(Integer.parseInt(p.getProperty(k + "is_slient", "0")));
		r.u32(apk.isEmpty() ? 0 : Files.size(apps.resolve(apk)));
		r.str(apk.isEmpty() ? "" : "http://dl.app-service.example/apps/" + apk);
		r.str(p.getProperty(k + "versionName", ""));
		r.str(p.getProperty(k + "updateinfo", ""));
		r.str(p.getProperty(k + "datadl", ""));
	}

	private static byte check(byte[] xored) {
		int xor = xored[0] + 4;
		for (int i = 1; i < xored.length; i++) {
			xor ^= xored[i];
		}
		return (byte) xor;
	}

	private static String hex(byte[] b, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			sb.append(String.format("%02x", b[i]));
		}
		return sb.toString();
	}

	/** A reply: command byte and fields, framed like the request. */
	private static final class Reply {
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();

		Reply(int command) {
			u8(command);
		}

		Reply u8(int v) {
			body.write(v);
			return this;
		}

		Reply u16(int v) {
			return u8(v).u8(v >> 8);
		}

		Reply u32(long v) {
			return u16((int) v).u16((int) (v >> 16));
		}

		Reply str(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			u16(b.length);
			body.write(b, 0, b.length);
			return this;
		}

		byte[] frame() {
			byte[] d = body.toByteArray();
			for (int i = 0; i < d.length; i++) {
				d[i] ^= (byte) 181;
			}
			ByteBuffer f = ByteBuffer.allocate(d.length + 5).order(ByteOrder.LITTLE_ENDIAN);
			f.putShort((short) (d.length + 5)).put((byte) 1).put(check(d)).put((byte) 4).put(d);
			return f.array();
		}
	}

	// ---- HTTP ----

	private void http(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		String[] lines = new String(readHead(in), StandardCharsets.UTF_8).split("\r\n");
		String[] requestLine = lines[0].split(" ");
		Map<String, String> headers = new HashMap<>();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
						lines[i].substring(colon + 1).trim());
			}
		}
		String target = requestLine[1].replaceFirst("^http://[^/]*", "");
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> query = form(q < 0 ? "" : target.substring(q + 1));
		byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
		log("http " + requestLine[0] + " " + requestLine[1]);

		OutputStream out = s.getOutputStream();
		String range = headers.get("range");
		String file = path.startsWith("/apps/") ? path.substring(6) : null;
		if (path.matches("/apk/\\w+\\.apk")) {
			Map<String, String> row = row(path.substring(5, path.length() - 4));
			file = row == null ? null : row.get("apk");
		}
		if (path.equals("/feedback/add/") && requestLine[0].equals("POST")) {
			send(out, "text/plain", feedback(form(new String(body, StandardCharsets.UTF_8))), null);
		} else if (path.equals("/app")) {
			send(out, "application/json", store(query).getBytes(StandardCharsets.UTF_8), null);
		} else if (file != null && Files.isRegularFile(apps.resolve(file))) {
			send(out, "application/vnd.android.package-archive", Files.readAllBytes(apps.resolve(file)), range);
		} else if (path.matches("/icon/\\w+\\.png")) {
			send(out, "image/png", png(path.substring(6, path.length() - 4).hashCode()), range);
		} else if (path.equals("/sync.zip")) {
			send(out, "application/zip", syncZip(), range);
		} else {
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
					.getBytes(StandardCharsets.ISO_8859_1));
		}
		out.flush();
	}

	private static byte[] readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		int matched = 0;
		while (matched < 4 && (c = in.read()) != -1) {
			head.write(c);
			matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (c == '\r' ? 1 : 0);
		}
		return head.toByteArray();
	}

	/** Answers 200, or 206 from the offset of a Range "bytes=N-". */
	private static void send(OutputStream out, String type, byte[] content, String range) throws IOException {
		int from = 0;
		String status = "200 OK";
		String extra = "";
		if (range != null) {
			from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
			status = "206 Partial Content";
			extra = "Content-Range: bytes " + from + "-" + (content.length - 1) + "/" + content.length + "\r\n";
		}
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + (content.length - from)
				+ "\r\nAccept-Ranges: bytes\r\n" + extra + "Connection: close\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.write(content, from, content.length - from);
	}

	/** a=1&amp;b=%E4%B8%AD (values URL-decoded as UTF-8). */
	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/** The url-encoded feedback form. */
	private byte[] feedback(Map<String, String> f) {
		Long token = tokens.get(Long.parseLong(f.get("user_id")));
		boolean ok = token != null && token != 0 && token == Long.parseLong(f.get("token"))
				&& !f.get("content").trim().isEmpty();
		if (ok) {
			feedback.add(f);
		}
		log("feedback from " + f.get("user_id") + ": " + ok);
		return String.valueOf(ok).getBytes(StandardCharsets.UTF_8);
	}

	// ---- store ----

	/** catalog.csv: "#" comments, a header line, then rows; fields hold no commas. */
	private List<Map<String, String>> catalog() throws IOException {
		List<String> lines = Files.readAllLines(data.resolve("catalog.csv"));
		lines.removeIf(l -> l.startsWith("#"));
		String[] names = lines.get(0).split(",");
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] v = line.split(",", -1);
			Map<String, String> row = new HashMap<>();
			for (int i = 0; i < names.length; i++) {
				row.put(names[i], v[i].trim());
			}
			rows.add(row);
		}
		return rows;
	}

	private Map<String, String> row(String id) throws IOException {
		return catalog().stream().filter(r -> r.get("id").equals(id)).findFirst().orElse(null);
	}

	private String store(Map<String, String> query) throws IOException {
		List<Map<String, String>> rows = catalog();
		List<Map<String, String>> page;
		if (query.containsKey("s")) {
			String kw = query.get("s").trim().toLowerCase(Locale.ROOT);
			page = rows.stream().filter(r -> !kw.isEmpty() && r.get("app_name").toLowerCase(Locale.ROOT).contains(kw))
					.collect(Collectors.toList());
		} else {
			int from = Integer.parseInt(query.get("start")) - 1;
			int count = Integer.parseInt(query.get("count"));
			page = rows.subList(Math.min(rows.size(), from), Math.min(rows.size(), from + count));
		}
		if (page.isEmpty()) {
			return "null";
		}
		StringBuilder json = new StringBuilder("[");
		for (Map<String, String> r : page) {
			String id = r.get("id");
			json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(quote(id))
					.append(",\"app_name\":").append(quote(r.get("app_name")))
					.append(",\"icon\":").append(quote("http://apk.appstore.example/icon/" + id + ".png"))
					.append(",\"dl\":").append(quote("http://apk.appstore.example/apk/" + id + ".apk"))
					.append(",\"size\":").append(quote(String.valueOf(Files.size(apps.resolve(r.get("apk"))))))
					.append(",\"dcount\":").append(Long.parseLong(r.get("dcount")))
					.append(",\"brief\":").append(quote(r.get("brief")));
			if (!r.getOrDefault("pkg_name", "").isEmpty()) {
				json.append(",\"pkg_name\":").append(quote(r.get("pkg_name")))
						.append(",\"version\":").append(quote(r.get("version")))
						.append(",\"version_code\":").append(Integer.parseInt(r.get("version_code")));
			}
			json.append('}');
		}
		return json.append(']').toString();
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	/** A 16x16 PNG of one colour. */
	private static byte[] png(int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < 16; y++) {
				z.write(0); // filter: none
				for (int x = 0; x < 16; x++) {
					z.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put((byte) 8).put((byte) 2).array());
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] content) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
		crc.update(content);
		png.write(ByteBuffer.allocate(4).putInt(content.length).array());
		png.write(type.getBytes(StandardCharsets.ISO_8859_1));
		png.write(content);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// ---- data sync ----

	/** sync/*.csv as STORED entries, so each local header carries its size. */
	private byte[] syncZip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes);
				Stream<Path> files = Files.list(data.resolve("sync"))) {
			for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".csv")).sorted()::iterator) {
				byte[] content = Files.readAllBytes(f);
				CRC32 crc = new CRC32();
				crc.update(content);
				ZipEntry e = new ZipEntry(f.getFileName().toString().replaceFirst("\\.csv$", ""));
				e.setMethod(ZipEntry.STORED);
				e.setSize(content.length);
				e.setCompressedSize(content.length);
				e.setCrc(crc.getValue());
				zip.putNextEntry(e);
				zip.write(content);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
