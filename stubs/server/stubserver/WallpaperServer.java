// Replacement for the wallpaper API server the app calls (http://<host>/action/?act=...), which is not
// reachable here. Plain Java 17 (com.sun.net.httpserver), no other dependencies. It keeps its own small
// data set (categories, sub-categories, two banners, and wallpapers made by a rule, enough that every
// list of them runs past one page of 200), computes every reply from it, and serves every picture it
// names as a plain one-colour PNG. Clients reach it as their HTTP proxy
// (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so it answers absolute URLs whatever host they name.
// Run: java stubserver.WallpaperServer [port]   (0 or none = a free port)
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperServer {
	static final String IMG = "http://img.wallpaper.example/";
	static final String API = "http://wallpaper-api.example/action/";

	// key, name, parent key ("" = top level). Top-level keys are 1..6 in order: the app's source and
	// lock lists put its own "random" row (key 0) first and match a stored key to its row number.
	static final String[][] CATEGORIES = {
			{"1", "\u98ce\u666f", ""},   // scenery
			{"2", "\u52a8\u7269", ""},   // animals
			{"3", "\u52a8\u6f2b", ""},   // cartoons
			{"4", "\u57ce\u5e02", ""},   // city
			{"5", "\u690d\u7269", ""},   // plants
			{"6", "\u7b80\u7ea6", ""},   // simple
			{"11", "\u5c71\u5ddd", "1"}, // mountains
			{"12", "\u6d77\u6d0b", "1"}, // sea
			{"31", "\u65e5\u7cfb", "3"}, // Japanese style
			{"32", "\u56fd\u98ce", "3"}, // Chinese style
	};
	// Wallpaper n (1..WALLPAPERS) belongs to LEAVES[(n - 1) % LEAVES.length]; a higher key is newer.
	// 1800 gives each leaf 225, so each category's and sub-category's list runs past a page of 200.
	static final String[] LEAVES = {"11", "12", "2", "31", "32", "4", "5", "6"};
	static final int WALLPAPERS = 1800;
	// name, category key
	static final String[][] BANNERS = {
			{"\u52a8\u7269\u7cbe\u9009", "2"}, // animals, picked
			{"\u57ce\u5e02\u7cbe\u9009", "4"}, // city, picked
	};

	private final HttpServer server;
	private final ExecutorService executor;
	private final Random random = new Random();

	private WallpaperServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static WallpaperServer start(int port) {
		try {
			return new WallpaperServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		WallpaperServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("WallpaperServer listening on 127.0.0.1:" + s.getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path != null && path.endsWith(".png")) {
				send(ex, 200, "image/png", png(path));
			} else if (path != null && path.startsWith("/action")) {
				send(ex, 200, "application/json; charset=utf-8",
						act(query(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> p = new HashMap<>();
		if (raw != null) {
			for (String part : raw.split("&")) {
				int i = part.indexOf('=');
				if (i > 0) {
					p.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return p;
	}

	// The JSON reply to one request of the API.
	String act(Map<String, String> p) {
		String act = p.get("act");
		try {
			if ("bz.wallpaper.newest.get".equals(act)) {
				return list("bizhi", wallpapers("0"), p);
			}
			if ("bz.wallpaper.category.get".equals(act)) {
				List<String> l = wallpapers(p.get("category"));
				return l == null ? error("unknown category: " + p.get("category")) : list("bizhi", l, p);
			}
			if ("bz.wallpaper.category.randOne.get".equals(act)) {
				List<String> l = wallpapers(p.get("category"));
				if (l == null || l.isEmpty()) {
					return error("unknown category: " + p.get("category"));
				}
				// No blank anywhere: the app cuts the object out of this reply by position.
				return "{\"status\":\"0\",\"bizhi\":" + l.get(random.nextInt(l.size())) + "}";
			}
			if ("bz.categoryAll.get".equals(act)) {
				return list("catalog", catalogs(""), p);
			}
			if ("bz.category.subset.get".equals(act)) {
				String key = p.get("categoryid");
				return category(key) == null ? error("unknown category: " + key) : list("catalog", catalogs(key), p);
			}
			if ("bz.operationCategory.get".equals(act)) {
				List<String> l = new ArrayList<>();
				for (int i = 0; i < BANNERS.length; i++) {
					l.add("{\"name\":" + q(BANNERS[i][0]) + ",\"thumb\":" + q(IMG + "banner/" + (i + 1) + ".png")
							+ ",\"baseurl\":" + q(API + "?act=bz.wallpaper.category.get&category=" + BANNERS[i][1]) + "}");
				}
				return list("catalog", l, p);
			}
			return error("unknown act: " + act);
		} catch (NumberFormatException e) {
			return error("bad number: " + e.getMessage());
		}
	}

	static String error(String des) {
		return "{\"status\":\"1\",\"des\":" + q(des) + "}";
	}

	// status "0" and the page of items the request asks for (page counts from 0; by default all of them).
	static String list(String name, List<String> items, Map<String, String> p) {
		int size = p.containsKey("pagesize") ? Integer.parseInt(p.get("pagesize")) : items.size();
		int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 0;
		long from = Math.max(0L, (long) page * size);
		int to = (int) Math.min(items.size(), from + Math.max(size, 0));
		List<String> l = from < to ? items.subList((int) from, to) : new ArrayList<String>();
		return "{\"status\":\"0\",\"" + name + "\":[" + String.join(",", l) + "]}";
	}

	static String[] category(String key) {
		for (String[] c : CATEGORIES) {
			if (c[0].equals(key)) {
				return c;
			}
		}
		return null;
	}

	// The catalogs whose parent is the given key ("" = top level).
	static List<String> catalogs(String parent) {
		List<String> l = new ArrayList<>();
		for (String[] c : CATEGORIES) {
			if (c[2].equals(parent)) {
				l.add("{\"key\":" + q(c[0]) + ",\"name\":" + q(c[1]) + ",\"thumb\":" + q(IMG + "thumb/" + c[0] + ".png")
						+ ",\"is_subset\":" + q(catalogs(c[0]).isEmpty() ? "0" : "1") + "}");
			}
		}
		return l;
	}

	// The wallpapers of a category (and of its sub-categories), newest first; "0" = all of them;
	// null for an unknown category.
	static List<String> wallpapers(String category) {
		if (!"0".equals(category) && category(category) == null) {
			return null;
		}
		List<String> l = new ArrayList<>();
		for (int n = WALLPAPERS; n >= 1; n--) {
			String leaf = LEAVES[(n - 1) % LEAVES.length];
			if ("0".equals(category) || leaf.equals(category) || category(leaf)[2].equals(category)) {
				l.add("{\"key\":" + q(String.valueOf(n)) + ",\"src\":" + q(IMG + "pic/" + n + ".png") + "}");
			}
		}
		return l;
	}

	// A JSON string: quotes, backslashes, control and non-ASCII characters escaped.
	static String q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	// A one-colour PNG whose colour comes from the file name; banners are wide, thumbs square.
	static byte[] png(String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int w = 240, h = 400;
		if (path.contains("/banner/")) {
			h = 200;
			w = 480;
		} else if (path.contains("/thumb/")) {
			h = 240;
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(((name.hashCode() * 0x9E3779B9) >>> 16) / 65536f, 0.45f, 0.9f);
		Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
