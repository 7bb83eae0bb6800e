// Stand-in for the game's update server (a game's server, not rebuilt). It answers the launcher's
// requests from a folder:
//   <folder>/<version>.apk   the newest launcher APK (the greatest version is offered)
//   <folder>/<service>/...   the resources of a service (a subject), each listed as
//                            r<8-digit code>n.<path with "/" as "__">, its code from its content
//   <folder>/notice          optional: its first line is answered instead of the subject info,
//                            e.g. {closed}|com.other.game|market://details?id=com.other.game
// The launcher names the host nowcdn.co.kr; the JVM's http.proxyHost/http.proxyPort point it here.
// A small HTTP/1.1 server on a plain socket: the launcher's requests carry '|' in their query,
// which stricter servers refuse.
package updateserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public class UpdateServer {
	private final File root;
	/** The update process ID handed out: PB plain, CD by CDN, SZ gzip, M<n> merged by n MB */
	private final String processId;
	/** Each request's path and query, in order */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final ServerSocket socket;
	/** When set, the next answer to a download request stops after this many bytes, as a dropped connection */
	public volatile int cut = -1;
	/** A file whose gzip archive is sent cut short, as a damaged archive */
	public volatile String damaged;

	public UpdateServer(File root, String processId) throws IOException {
		this.root = root;
		this.processId = processId;
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (!socket.isClosed()) {
					try {
						final Socket s = socket.accept();
						new Thread(new Runnable() { public void run() { handle(s); } }).start();
					} catch (IOException e) {
					}
				}
			}
		}, "update-server");
		accept.setDaemon(true);
		accept.start();
	}

	/** Sends every plain HTTP request of this JVM here, whatever host it names */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
	}

	public void close() throws IOException {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		socket.close();
	}

	private void handle(Socket s) {
		try {
			InputStream in = s.getInputStream();
			String requestLine = readLine(in);
			while (readLine(in).length() > 0) { }
			String target = requestLine.split(" ")[1];
			if (target.startsWith("http://"))
				target = target.substring(target.indexOf('/', 7));
			requests.add(target);
			byte[] body = answer(target);
			OutputStream out = s.getOutputStream();
			out.write(((body != null ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: " + (body != null ? body.length : 0) + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			int length = body == null ? 0 : body.length;
			if (cut >= 0 && target.contains("download")) {
				length = Math.min(cut, length);
				cut = -1;
			}
			if (body != null)
				out.write(body, 0, length);
			out.flush();
		} catch (Exception e) {
			System.err.println("update server: " + e);
		} finally {
			try { s.close(); } catch (IOException e) { }
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n'; )
			if (c != '\r')
				line.append((char) c);
		return line.toString();
	}

	private byte[] answer(String target) throws IOException {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> query = new HashMap<String, String>();
		if (q >= 0)
			for (String pair : target.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		if (!path.startsWith("/update/"))
			return null;
		String page = path.substring("/update/".length());
		String subject = query.get("subject");
		boolean gzip = "2".equals(query.get("compress"));
		String[] files = query.containsKey("file") ? query.get("file").split("\\|") : new String[0];

		if (page.equals("get_subjects.aspx"))
			return line(subjects(query.get("subdomain"), query.get("service")));
		if (page.equals("res_listing.aspx"))
			return line(listing(new File(root, subject)));
		if (page.equals("res_download.aspx")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (String name : files) {
				File file = resource(subject, name);
				if (file == null) {
					record(out, 0, new byte[0]);
					break;
				}
				boolean gz = gzip && packs(name);
				byte[] data = content(file, gz);
				record(out, gz ? 2 : 1, file.getName().equals(damaged) ? Arrays.copyOf(data, 10) : data);
			}
			return out.toByteArray();
		}
		if (page.equals("apk_download.aspx")) {
			File apk = new File(root, query.get("version") + ".apk");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			record(out, apk.isFile() ? 1 : 0, apk.isFile() ? Files.readAllBytes(apk.toPath()) : new byte[0]);
			return out.toByteArray();
		}
		if (page.equals("res_download_cdn.aspx")) {
			StringBuilder answer = new StringBuilder("|");
			for (String name : files) {
				File file = resource(subject, name);
				if (file == null) {
					answer.append("0|");
					break;
				}
				boolean gz = gzip && packs(name);
				answer.append(gz ? 2 : 1).append('|').append(content(file, gz).length).append("|cdn/res/").append(subject).append('/').append(name).append(gz ? ".gz|" : "|");
			}
			return line(answer.toString());
		}
		if (page.equals("apk_download_cdn.aspx")) {
			File apk = new File(root, query.get("version") + ".apk");
			return line(apk.isFile() ? "|1|" + apk.length() + "|cdn/apk/" + apk.getName() + "|" : "|0|");
		}
		if (page.startsWith("cdn/apk/")) {
			File apk = new File(root, page.substring("cdn/apk/".length()));
			return apk.isFile() ? Files.readAllBytes(apk.toPath()) : null;
		}
		if (page.startsWith("cdn/res/")) {
			String[] parts = page.substring("cdn/res/".length()).split("/", 2);
			boolean gz = parts[1].endsWith(".gz");
			File file = resource(parts[0], gz ? parts[1].substring(0, parts[1].length() - 3) : parts[1]);
			return file != null ? content(file, gz) : null;
		}
		return null;
	}

	private String subjects(String subdomain, String service) throws IOException {
		File notice = new File(root, "notice");
		if (notice.isFile())
			return "|" + Files.readAllLines(notice.toPath()).get(0) + "|";
		File apk = null;
		File[] apks = root.listFiles();
		for (File f : apks != null ? apks : new File[0])
			if (f.isFile() && f.getName().endsWith(".apk") && (apk == null || f.getName().compareTo(apk.getName()) > 0))
				apk = f;
		File subject = new File(root, service);
		if (apk == null || !subject.isDirectory())
			return apk == null ? "|{noapk}|" : "|{noservice}|";
		String version = apk.getName().substring(0, apk.getName().length() - 4);
		CRC32 crc = new CRC32();
		crc.update(listing(subject).getBytes("UTF-8"));
		return "|" + subdomain + "|" + version + "<" + apk.length() + ":" + crc(Files.readAllBytes(apk.toPath())) + ">|1|"
				+ service + "<" + (crc.getValue() & 0x7fffffff) + ">|" + processId + "|";
	}

	/** |count|name<size:hash>|... over the subject's files, by path */
	private String listing(File subject) throws IOException {
		List<String> paths = new ArrayList<String>();
		collect(subject, "", paths);
		Collections.sort(paths);
		StringBuilder answer = new StringBuilder("|" + paths.size() + "|");
		for (String path : paths) {
			byte[] data = Files.readAllBytes(new File(subject, path).toPath());
			int hash = crc(data);
			answer.append(String.format("r%08dn.", (hash & 0x7fffffff) % 100000000)).append(path.replace("/", "__"))
					.append('<').append(data.length).append(':').append(hash).append(">|");
		}
		return answer.toString();
	}

	private static void collect(File dir, String prefix, List<String> paths) {
		File[] files = dir.listFiles();
		for (File f : files != null ? files : new File[0]) {
			if (f.isDirectory())
				collect(f, prefix + f.getName() + "/", paths);
			else
				paths.add(prefix + f.getName());
		}
	}

	/** The file a listed name stands for: its version code dropped and "__" back to "/" */
	private File resource(String subject, String name) {
		String path = name.matches("r\\d{8}.\\..*") ? name.substring(11) : name;
		File file = new File(new File(root, subject), path.replace("__", "/"));
		return file.isFile() ? file : null;
	}

	/** Asked for compression, files that are packed already are still sent as they are */
	private static boolean packs(String name) {
		return !name.matches("(?i).*\\.(png|jpe?g|gif|zip|gz|apk|ogg|mp3)");
	}

	private static byte[] content(File file, boolean gzip) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		if (!gzip)
			return data;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(out);
		zip.write(data);
		zip.close();
		return out.toByteArray();
	}

	/** A file as the launcher reads it: 4-byte type, 4-byte size, both little-endian, then the bytes */
	private static void record(ByteArrayOutputStream out, int type, byte[] data) {
		for (int v : new int[] { type, data.length })
			for (int i = 0; i < 4; i++)
				out.write(v >> (8 * i));
		out.write(data, 0, data.length);
	}

	private static int crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return (int) crc.getValue();
	}

	private static byte[] line(String answer) throws IOException {
		return (answer + "\n").getBytes("UTF-8");
	}
}
