/*
 * Stand-in for the song server, which cannot be had here: a small HTTP server (the JDK's) that takes
 * songs uploaded as the app's server/Server sends them (multipart/form-data with iam, CRC, Song,
 * Artist and the file part "upload"), refuses an upload whose iam or CRC (as server/CRCMaker computes
 * it over the file) is wrong, stores the song as FOLDER/<artist>/<title>.xtab, and serves the song
 * library: /xtabs/ lists a link to every stored song, and each link serves the .xtab file, to GET
 * and POST alike. Started by the README's server command:
 *   mvn -q test-compile exec:java -Dexec.mainClass=host.SongServer -Dexec.classpathScope=test -Dexec.args="PORT FOLDER"
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velmevel.guitartabs.server.CRCMaker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SongServer {

	private final File _folder;

	private SongServer(File folder) {
		_folder = folder;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("song server on port " + args[0] + ", songs in " + args[1]);
	}

	/** Starts the server on the loopback address. */
	public static HttpServer start(int port, File folder) throws IOException {
		SongServer songs = new SongServer(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/app/receive.php", songs::receive);
		server.createContext("/xtabs/", songs::library);
		server.start();
		return server;
	}

	private void receive(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> parts = type == null || !type.contains("boundary=") ? new HashMap<>()
				: parts(body, type.substring(type.indexOf("boundary=") + 9));
		byte[] song = parts.get("upload");
		if (song == null || !"887".equals(text(parts, "iam")) || !String.valueOf(crc(song)).equals(text(parts, "CRC"))
				|| text(parts, "Song") == null || text(parts, "Artist") == null) {
			reply(ex, 400, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
			return;
		}
		File dir = new File(_folder, name(text(parts, "Artist")));
		dir.mkdirs();
		Files.write(new File(dir, name(text(parts, "Song")) + ".xtab").toPath(), song);
		reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	private void library(HttpExchange ex) throws IOException {
		String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring("/xtabs/".length());
		ex.getRequestBody().readAllBytes();
		if (path.isEmpty()) {
			StringBuilder page = new StringBuilder("<html><body><h1>Songs</h1>\n");
			File[] artists = _folder.listFiles(File::isDirectory);
			for (File artist : artists == null ? new File[0] : artists) {
				for (String song : artist.list((d, n) -> n.endsWith(".xtab"))) {
					String title = song.substring(0, song.length() - 5);
					page.append("<p><a href=\"/xtabs/").append(URLEncoder.encode(artist.getName(), StandardCharsets.UTF_8))
							.append('/').append(URLEncoder.encode(song, StandardCharsets.UTF_8)).append("\">")
							.append(title).append(" - ").append(artist.getName()).append("</a></p>\n");
				}
			}
			reply(ex, 200, "text/html", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		String[] names = path.split("/");
		File song = names.length == 2 ? new File(new File(_folder, name(names[0])), name(names[1].replaceAll("\\.xtab$", "")) + ".xtab") : null;
		if (song == null || !song.isFile()) {
			reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		reply(ex, 200, "application/xtab", Files.readAllBytes(song.toPath()));
	}

	/** Splits a multipart/form-data body into its parts by name; values are the raw bytes. */
	private static Map<String, byte[]> parts(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, start);
			if (headersEnd < 0 || next < 0) break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
			int n = headers.indexOf("name=\"");
			if (n >= 0) {
				String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
				ByteArrayOutputStream value = new ByteArrayOutputStream();
				value.write(body, headersEnd + 4, Math.max(0, end - headersEnd - 4));
				parts.put(name, value.toByteArray());
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static String text(Map<String, byte[]> parts, String name) {
		byte[] v = parts.get(name);
		return v == null ? null : new String(v, StandardCharsets.UTF_8);
	}

	private static int crc(byte[] data) {
		CRCMaker crc = new CRCMaker();
		crc.addToCRC(data, data.length);
		return crc.getCRC();
	}

	/** A stored name keeps letters, digits, spaces, '-' and '_'; anything else becomes '_'. */
	private static String name(String s) {
		String n = s.replaceAll("[^\\p{L}\\p{N} _-]", "_").trim();
		return n.isEmpty() ? "_" : n;
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
