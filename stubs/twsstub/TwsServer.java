/*
 * Stand-in for the company's TWS server, which can't be had here: registration (module=verify),
 * punches with the watchdog, the S3 keys and the company logo, over plain HTTP on this machine.
 * Its data (companies, salts, employees with their password hashes, watchdog reasons, S3 keys)
 * comes from stubs/tws-data.txt.
 *
 * Run: java stubs/twsstub/TwsServer.java [port] [data file]   (port 8089 by default)
 * and start the app with -Dtwsconnect.server=http://127.0.0.1:<port>.
 */
package twsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the pipe-separated data file once, at construction, into maps of companies, employees,
 * watchdog reasons and keys, then serves three routes on loopback. /response.asp answers action 0
 * with module verify with the company's salt, branding and employee list; any other request is a
 * punch, checked in order: action and module pair, then the employee's stored hash against p, then
 * sequence against an on-shift flag keyed "company/employee". An out-of-sequence punch without a
 * reason gets the reason list. An accepted punch sets the flag (false only after end) and joins
 * punches. punch is synchronized so that check and update never interleave. /s3keys.asp returns
 * "access|secret" only to a POST whose api_key matches the appid line.
 */
public class TwsServer {

	private final HttpServer server;
	private final File dataDir;
	private String appId = "";
	private String s3Keys = "";
	private final Map<String, String[]> companies = new HashMap<String, String[]>(); // id -> name, salt
	private final Map<String, Map<String, String[]>> employees = new HashMap<String, Map<String, String[]>>(); // company -> id -> name, hash
	private final Map<String, String> reasons = new LinkedHashMap<String, String>();
	private final Map<String, Boolean> onShift = new HashMap<String, Boolean>();

	/** Every punch the server took, as its query fields. */
	public final List<Map<String, String>> punches = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File data = new File(args.length > 1 ? args[1] : "stubs/tws-data.txt");
		start(port, data);
		System.out.println("TWS server stand-in on http://127.0.0.1:" + port + " with " + data);
	}

	/** Starts a server on 127.0.0.1 (port 0 takes a free one). */
	public static TwsServer start(int port, File data) throws IOException {
		return new TwsServer(port, data);
	}

	private TwsServer(int port, File data) throws IOException {
		dataDir = data.getAbsoluteFile().getParentFile();
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (line.startsWith("#") || f.length < 2) {
				continue;
			}
			if (f[0].equals("appid")) {
				appId = f[1];
			} else if (f[0].equals("s3keys")) {
				s3Keys = f[1] + "|" + f[2];
			} else if (f[0].equals("company")) {
				companies.put(f[1], new String[] { f[2], f[3] });
				employees.put(f[1], new LinkedHashMap<String, String[]>());
			} else if (f[0].equals("employee")) {
				employees.get(f[1]).put(f[2], new String[] { f[3], f[4] });
			} else if (f[0].equals("reason")) {
				reasons.put(f[1], f[2]);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/response.asp", this::response);
		server.createContext("/s3keys.asp", this::s3Keys);
		server.createContext("/logo.png", this::logo);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	private void response(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String action = q.getOrDefault("action", "");
		String company = q.getOrDefault("c", "");
		String xml;
		if (action.equals("0") && "verify".equals(q.get("module"))) {
			xml = register(company, "http://" + ex.getRequestHeaders().getFirst("Host") + "/logo.png");
		} else {
			xml = punch(action, q);
		}
		send(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml, "text/xml");
	}

	private String register(String company, String logoUrl) {
		String[] c = companies.get(company);
		if (c == null) {
			return "<response><success>false</success><message>Unknown company " + esc(company) + "</message></response>";
		}
		StringBuilder sb = new StringBuilder("<response><bcryptSalt>" + esc(c[1]) + "</bcryptSalt>");
		sb.append("<branding logo=\"" + esc(logoUrl) + "\">" + esc(c[0]) + "</branding><employees>");
		for (Map.Entry<String, String[]> e : employees.get(company).entrySet()) {
			sb.append("<employee><name>" + esc(e.getValue()[0]) + "</name><id>" + esc(e.getKey()) + "</id></employee>");
		}
		return sb.append("</employees></response>").toString();
	}

	private synchronized String punch(String action, Map<String, String> q) {
		String module = q.getOrDefault("module", "");
		Map<String, String[]> staff = employees.get(q.getOrDefault("c", ""));
		String[] emp = staff == null ? null : staff.get(q.getOrDefault("u", ""));
		boolean known = (action.equals("1") && module.equals("begin")) || (action.equals("2") && module.equals("end"))
				|| (action.equals("3") && module.equals("break")) || (action.equals("5") && module.equals("meal"));
		if (!known) {
			return reply(false, "Unknown punch action " + esc(action) + "/" + esc(module) + ".");
		}
		if (emp == null || !emp[1].equals(q.get("p"))) {
			return reply(false, "Wrong employee ID or password.");
		}
		String key = q.get("c") + "/" + q.get("u");
		boolean in = onShift.getOrDefault(key, false);
		boolean inSequence = module.equals("begin") ? !in : in;
		if (!inSequence && !q.containsKey("reason")) {
			StringBuilder sb = new StringBuilder("<response><success>false</success><message>Punch out of sequence: choose a reason.</message>");
			sb.append("<watchdog><message>" + (in ? "Already begun" : "Not begun") + "</message>");
			for (Map.Entry<String, String> r : reasons.entrySet()) {
				sb.append("<reason ID=\"" + esc(r.getKey()) + "\">" + esc(r.getValue()) + "</reason>");
			}
			return sb.append("</watchdog></response>").toString();
		}
		if (q.containsKey("reason") && !reasons.containsKey(q.get("reason"))) {
			return reply(false, "Unknown reason " + esc(q.get("reason")) + ".");
		}
		onShift.put(key, !module.equals("end"));
		punches.add(q);
		String when = String.format("%s:%s:%s on %s/%s/%s", q.get("Hour"), q.get("Minute"), q.get("Second"), q.get("Month"), q.get("Day"), q.get("Year"));
		return reply(true, esc(emp[0]) + ": " + module + " recorded at " + esc(when) + ".");
	}

	private static String reply(boolean success, String message) {
		return "<response><success>" + success + "</success><ontime>" + success + "</ontime><message>" + message + "</message></response>";
	}

	private void s3Keys(HttpExchange ex) throws IOException {
		Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		boolean ok = ex.getRequestMethod().equals("POST") && appId.equals(form.get("api_key"));
		send(ex, 200, ok ? s3Keys : "Invalid api_key", "text/plain");
	}

	private void logo(HttpExchange ex) throws IOException {
		byte[] png = Files.readAllBytes(new File(dataDir, "logo.png").toPath());
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(png);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
