/*
 * Stand-in for the S3 bucket that punch photos go to, which can't be had here: it takes an object
 * PUT to /<bucket>/<key> (path-style, as the SDK addresses an IP endpoint) and stores its bytes as
 * <folder>/<bucket>/<key>, answering with the MD5 ETag that the SDK checks, and keeps the canned ACL
 * (x-amz-acl) that each object was stored with. Signatures are not checked.
 *
 * Run: java stubs/twsstub/S3Server.java [port] [folder]   (port 8090 and folder s3-objects by default)
 * and start the app with -Dtwsconnect.s3endpoint=http://127.0.0.1:<port>.
 */
package twsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class S3Server {

	private final HttpServer server;
	private final File folder;

	/** The canned ACL of each stored object, by its path (/<bucket>/<key>). */
	public final Map<String, String> acls = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File folder = new File(args.length > 1 ? args[1] : "s3-objects");
		start(port, folder);
		System.out.println("S3 stand-in on http://127.0.0.1:" + port + ", storing under " + folder.getAbsolutePath());
	}

	/** Starts a server on 127.0.0.1 (port 0 takes a free one). */
	public static S3Server start(int port, File folder) throws IOException {
		return new S3Server(port, folder);
	}

	private S3Server(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		if (!ex.getRequestMethod().equals("PUT") || path.indexOf('/', 1) < 0) {
			ex.sendResponseHeaders(405, -1);
			ex.close();
			return;
		}
		String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
		if (sha != null && sha.startsWith("STREAMING-")) {
			body = unchunk(body);
		}
		File target = new File(folder, path.substring(1));
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), body);
		acls.put(path, String.valueOf(ex.getRequestHeaders().getFirst("x-amz-acl")));
		ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
		ex.sendResponseHeaders(200, -1);
		ex.close();
	}

	// aws-chunked: "<hex size>;chunk-signature=...\r\n<data>\r\n" repeated, ending with a size of 0.
	private static byte[] unchunk(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < in.length) {
			int eol = pos;
			while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) {
				eol++;
			}
			String header = new String(in, pos, eol - pos, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.split(";")[0].trim(), 16);
			if (size == 0) {
				break;
			}
			out.write(in, eol + 2, size);
			pos = eol + 2 + size + 2;
		}
		return out.toByteArray();
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
