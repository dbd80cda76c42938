package com.vellevia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local replacement for the app's servers, on 127.0.0.1 with a free port, for tests and the start:
 * <ul>
 * <li>{@code /api/} the backend API (see {@link Backend});</li>
 * <li>{@code /content/} the content server: vellevia zips (a flat zip with index.html, the playback engine
 * and its music), thumbnails,
 * photo masks, category tiles, emoticons and home images (generated PNGs);</li>
 * <li>{@code /profile/<uid>.jpg} profile images; {@code /uploads/} the audio and photos sent with
 * vellevias;</li>
 * <li>{@code /faqdata/faq_data.json} and {@code /known_issues_data.json}, the help texts that the app
 * reads from a fixed host, and the terms, privacy and about pages there ({@code /static/terms.html},
 * {@code privacy.html}, {@code about.html}): also served for absolute-form request lines, so {@link #proxySelector()}
 * (or the http.proxyHost/http.proxyPort properties) can route that host here;</li>
 * <li>{@code /vellevia/messages/pinnattas.json}, and each vellevia's files at
 * {@code /vellevia/<package>/messages/<id>/} (where FileStorageManager puts them in development mode): the
 * development server that ActListLocalPinnattas lists and the Player plays from
 * ({@code PlayerSession.setDevelopmentServerRoot(baseUrl())});</li>
 * <li>{@code /belbelix/} a stand-in for the belbelix ad server, and {@code /normezo/} for the normezo
 * config server and the short links;</li>
 * <li>the normezo share-link server on its fixed host ({@value #SHARE_HOST}): answered for absolute-form request
 * lines, routed here by {@link #proxySelector()} like the help host.</li>
 * </ul>
 * E-mails and SMS (verification codes, links, invitations) are written to the log and kept in
 * {@link #outbox()} in place of a mail or SMS gateway.
 */
public final class LocalServer {

	/** The fixed host of the help texts (FAQ and known issues). */
	public static final String HELP_HOST = "app-content.example";

	/** The fixed host of the normezo share links. */
	public static final String SHARE_HOST = "r.sharelinks.example";

	private final HttpServer http;
	private final ExecutorService executor;
	private final Backend backend;
	private final Map<String, Object> catalogue;
	private final Map<Integer, byte[]> zips = new HashMap<>();
	/** Each vellevia's files, as its zip holds them; the development server serves them unzipped. */
	private final Map<Integer, Map<String, byte[]>> pages = new HashMap<>();
	private final List<String> outbox = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Integer> impressions = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<String, String> shortLinks = Collections.synchronizedMap(new HashMap<>());
	private volatile String normezoConfig;
	private final String bundledNormezoConfig;
	private final PrintStream log = System.out;

	private LocalServer() throws IOException {
		catalogue = Json.map(Json.parse(read("catalogue.json", "stubs/server/com/vellevia/stubs/server/catalogue.json")));
		if (catalogue == null)
			throw new IOException("catalogue.json holds no object");
		bundledNormezoConfig = read("normezo-config.json", "stubs/server/com/vellevia/stubs/server/normezo-config.json");
		normezoConfig = bundledNormezoConfig;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		backend = new Backend(this, catalogue);
		for (final Map<String, Object> v : backend.vellevias) {
			final Map<String, byte[]> files = new LinkedHashMap<>();
			files.put("index.html", Media.velleviaPage(v).getBytes(StandardCharsets.UTF_8));
			// the engine in both builds (the app puts the one for its Android version in place) and the music
			files.put("PEngine_droid.js", Media.engine("droid").getBytes(StandardCharsets.UTF_8));
			files.put("PEngine.js", Media.engine("legacy").getBytes(StandardCharsets.UTF_8));
			files.put(Media.MUSIC, Media.wav(440, 1000));
			zips.put((int) Json.num(v, "id", 0), Media.zip(files));
			pages.put((int) Json.num(v, "id", 0), files);
		}
		executor = Executors.newCachedThreadPool(r -> {
			final Thread t = new Thread(r, "LocalServer");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
	}

	/** Starts the servers on 127.0.0.1 with a free port. */
	public static LocalServer start() {
		try {
			final LocalServer server = new LocalServer();
			server.http.start();
			server.log("started on " + server.baseUrl());
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("The local server could not start", e);
		}
	}

	private static LocalServer shared;

	/** One server for the whole run (tests and the start), started on the first call. */
	public static synchronized LocalServer shared() {
		if (shared == null) {
			shared = start();
		}
		return shared;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** {@code http://127.0.0.1:<port>}, also the development server root of ActListLocalPinnattas. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	/** The value for {@code InternetFetcerJSON.BASEURL}. */
	public String apiBaseUrl() {
		return baseUrl() + "/api/?";
	}

	/** The value for {@code StaticTools.getPlatformInformationBaseUrlContent()} (also sent by Platform.getInfo). */
	public String contentBaseUrl() {
		return baseUrl() + "/content/";
	}

	/** The value for {@code StaticTools.getPlatformInformationBaseUrlProfileImages()} (also sent by Platform.getInfo). */
	public String profileBaseUrl() {
		return baseUrl() + "/profile/";
	}

	/** The value for the belbelix {@code Config.AD_SERVER_URL}. */
	public String adServerUrl() {
		return baseUrl() + "/belbelix";
	}

	/** The value for {@code NormeZo.CONFIG_SERVER_URL}. */
	public String normezoConfigUrl() {
		return baseUrl() + "/normezo/";
	}

	/**
	 * A proxy selector that sends requests for the help host ({@value #HELP_HOST}) and the share host
	 * ({@value #SHARE_HOST}) to this server and lets every other request go direct: {@code ProxySelector.setDefault(server.proxySelector())}.
	 */
	public ProxySelector proxySelector() {
		final ProxySelector previous = ProxySelector.getDefault();
		return new ProxySelector() {
			@Override
			public List<Proxy> select(final URI uri) {
				if (uri != null && (HELP_HOST.equalsIgnoreCase(uri.getHost()) || SHARE_HOST.equalsIgnoreCase(uri.getHost())))
					return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port())));
				return previous != null ? previous.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
				if (previous != null)
					previous.connectFailed(uri, sa, ioe);
			}
		};
	}

	/** The e-mails and SMS the servers would have sent, oldest first ("SMS to <phone>: ..."). */
	public List<String> outbox() {
		synchronized (outbox) {
			return new ArrayList<>(outbox);
		}
	}

	/** Ad impressions counted per ad id (the {@code ad} parameter of the impression URLs). */
	public Map<String, Integer> adImpressions() {
		synchronized (impressions) {
			return new LinkedHashMap<>(impressions);
		}
	}

	/**
	 * As an admin would: gives the account with this e-mail an active subscription to the plan (a planId of the
	 * catalogue's subscriptionPlans), sent in its profile from then on. False for an unknown e-mail or plan.
	 */
	public boolean grantSubscription(final String email, final String planId) {
		return backend.grantSubscription(email, planId);
	}

	/**
	 * A copy of what the backend holds for the account with this e-mail (uId, password, firstName, lastName,
	 * gender, dob, contactEmail, emailVerified, phone, facebookId, photo (true when one is stored), device (the
	 * last device description sent, with the push registration id), contacts (the address book uploaded), settings,
	 * invitations, attrs (per friend uid) and the support tickets it opened); null for an unknown e-mail.
	 * Null fields are left out.
	 */
	public Map<String, Object> account(final String email) {
		return backend.account(email);
	}

	/** Replaces the normezo config that {@code /normezo/config} answers (null: the rules file normezo-config.json, the default). */
	public void setNormezoConfig(final String json) {
		normezoConfig = json == null ? bundledNormezoConfig : json;
	}

	void send(final String message) {
		outbox.add(message);
		log(message);
	}

	void log(final String message) {
		log.println("[LocalServer] " + message);
	}

	// ------------------------------------------------------------------ routing

	private void handle(final HttpExchange exchange) throws IOException {
		try {
			final Http.Request r = new Http.Request(exchange);
			final String p = r.path;
			if (SHARE_HOST.equalsIgnoreCase(r.host))
				share(exchange, r);
			else if (p.equals("/api") || p.equals("/api/"))
				Http.sendJson(exchange, backend.call(r));
			else if (p.startsWith("/content/"))
				content(exchange, p.substring("/content/".length()));
			else if (p.startsWith("/profile/"))
				profileImage(exchange, p.substring("/profile/".length()));
			else if (p.startsWith("/uploads/"))
				bytes(exchange, backend.upload(p.substring("/uploads/".length())), "application/octet-stream");
			else if (p.equals("/faqdata/faq_data.json"))
				Http.sendJson(exchange, catalogue.get("faq"));
			else if (p.equals("/known_issues_data.json"))
				Http.sendJson(exchange, catalogue.get("knownIssues"));
			else if (p.startsWith("/static/"))
				helpPage(exchange, p.substring("/static/".length()));
			else if (p.startsWith("/vellevia/"))
				development(exchange, p.substring("/vellevia/".length()));
			else if (p.startsWith("/belbelix/"))
				belbelix(exchange, r, p.substring("/belbelix/".length()));
			else if (p.startsWith("/normezo/"))
				normezo(exchange, r, p.substring("/normezo/".length()));
			else
				notFound(exchange);
		} catch (RuntimeException e) {
			log("error on " + exchange.getRequestURI() + ": " + e);
			Http.sendText(exchange, 500, "text/plain", "Internal error");
		}
	}

	private static void notFound(final HttpExchange exchange) throws IOException {
		Http.sendText(exchange, 404, "text/plain", "Not found");
	}

	private static void bytes(final HttpExchange exchange, final byte[] body, final String type) throws IOException {
		if (body == null)
			notFound(exchange);
		else
			Http.send(exchange, 200, type, body);
	}

	/**
	 * {id}/{id}.{ext}.zip, {id}/thumbnails/{w}x{h}.jpg, {id}/masks/mask_{var}.png, categories/{id}.png,
	 * emoticons/{file}, home/{name}.png, static/contest.html (the contest page).
	 */
	private void content(final HttpExchange exchange, final String path) throws IOException {
		final String[] parts = path.split("/");
		if (path.equals("static/contest.html")) {
			Http.sendText(exchange, 200, "text/html", page("<h1>Vellevia contest</h1><p>No contest is running at the moment.</p>"));
		} else if (parts.length == 2 && parts[0].equals("categories")) {
			final Map<String, Object> c = backend.category(intOf(parts[1].replace(".png", "")));
			bytes(exchange, c == null ? null : Media.png(320, 200, Json.str(c, "bgColor")), "image/png");
		} else if (parts.length == 2 && parts[0].equals("emoticons")) {
			Map<String, Object> found = null;
			for (final Map<String, Object> e : backend.emoticons)
				if (parts[1].equals(Json.str(e, "file")) || parts[1].equals(preview(Json.str(e, "file"))))
					found = e;
			bytes(exchange, found == null ? null : Media.png(96, 96, Json.str(found, "color")), "image/png");
		} else if (parts.length == 2 && parts[0].equals("home")) {
			bytes(exchange, Media.png(640, 237, "#17cabe"), "image/png");
		} else if (parts.length >= 2) {
			final Map<String, Object> v = backend.vellevia(intOf(parts[0]));
			final String color = v == null ? null : Json.str(v, "color");
			if (v == null)
				notFound(exchange);
			else if (parts.length == 2 && parts[1].startsWith(parts[0] + ".") && parts[1].endsWith(".zip"))
				bytes(exchange, zips.get(intOf(parts[0])), "application/zip");
			else if (parts.length == 3 && parts[1].equals("thumbnails") && parts[2].matches("\\d+x\\d+\\.jpg")) {
				final String[] size = parts[2].replace(".jpg", "").split("x");
				bytes(exchange, Media.png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), color), "image/png");
			} else if (parts.length == 3 && parts[1].equals("masks") && parts[2].startsWith("mask_"))
				bytes(exchange, Media.png(256, 256, "#ffffff"), "image/png");
			else
				notFound(exchange);
		} else {
			notFound(exchange);
		}
	}

	/** The terms, privacy and about pages on the help host (R.string.terms_of_services_url, privacy_url, about_url). */
	private static void helpPage(final HttpExchange exchange, final String file) throws IOException {
		final String title = file.equals("terms.html") ? "Terms of Service"
				: file.equals("privacy.html") ? "Privacy Policy" : file.equals("about.html") ? "About Vellevia" : null;
		if (title == null)
			notFound(exchange);
		else
			Http.sendText(exchange, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
					+ "</title></head><body><h1>" + title + "</h1></body></html>");
	}

	/** The emoticon preview name, as the app makes it: up to three "_x" parts dropped, then "_t". */
	private static String preview(final String file) {
		final int dot = file.lastIndexOf('.');
		String name = file.substring(0, dot);
		for (int i = 0; i < 3 && name.lastIndexOf('_') != -1; i++)
			name = name.substring(0, name.lastIndexOf('_'));
		return name + "_t" + file.substring(dot);
	}

	private void profileImage(final HttpExchange exchange, final String file) throws IOException {
		final String uid = file.endsWith(".jpg") ? file.substring(0, file.length() - 4) : file;
		final byte[] photo = backend.photo(uid);
		if (photo != null)
			Http.send(exchange, 200, "image/jpeg", photo);
		else if (backend.isUser(uid))
			Http.send(exchange, 200, "image/png", Media.png(128, 128, "#9e9e9e"));
		else
			notFound(exchange);
	}

	/** The development listing, messages/pinnattas.json (vellevia objects), and {package}/messages/{id}/{file}. */
	private void development(final HttpExchange exchange, final String path) throws IOException {
		if (path.equals("messages/pinnattas.json")) {
			final List<Object> list = new ArrayList<>();
			for (final Map<String, Object> v : backend.vellevias)
				list.add(backend.velleviaJson(v, false));
			Http.sendJson(exchange, list);
			return;
		}
		final String[] parts = path.split("/");
		final Map<String, byte[]> files = parts.length == 4 && parts[1].equals("messages") ? pages.get(intOf(parts[2])) : null;
		if (files == null)
			notFound(exchange);
		else
			bytes(exchange, files.get(parts[3]), parts[3].endsWith(".html") ? "text/html; charset=utf-8"
					: parts[3].endsWith(".js") ? "application/javascript" : "audio/wav");
	}

	private static String page(final String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Vellevia</title></head><body>" + body
				+ "</body></html>";
	}

	// ------------------------------------------------------------------ belbelix ad server stand-in

	private void belbelix(final HttpExchange exchange, final Http.Request r, final String path) throws IOException {
		final List<Map<String, Object>> ads = new ArrayList<>();
		for (final Object o : Json.list(catalogue.get("ads")))
			ads.add(Json.map(o));
		if (path.equals("ads")) {
			final String requestId = Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 8);
			if (r.get("apiKey") == null || r.get("apiKey").isEmpty()) {
				Http.sendJson(exchange, Json.obj("requestID", requestId, "valid", false, "message", "Missing apiKey",
						"slots", new ArrayList<>()));
				return;
			}
			final int count = Math.max(0, intOf(r.get("count") == null ? "1" : r.get("count")));
			final List<Object> slots = new ArrayList<>();
			for (int i = 0; i < count && i < ads.size(); i++) {
				final Map<String, Object> ad = ads.get(i);
				final String id = Json.str(ad, "id");
				slots.add(Json.obj("json", Json.obj("headline", ad.get("headline"), "subHeadline", ad.get("subHeadline"),
						"ctaText", ad.get("ctaText"), "destinationUrl", adServerUrl() + "/click/" + id,
						"image", Json.obj("url", adServerUrl() + "/img/image-" + id + ".png", "width", 600L, "height", 314L),
						"icon", Json.obj("url", adServerUrl() + "/img/icon-" + id + ".png", "width", 80L, "height", 80L),
						"impressionUrls", Json.arr(adServerUrl() + "/imp?ad=" + id + "&req=" + requestId))));
			}
			Http.sendJson(exchange, Json.obj("requestID", requestId, "valid", true,
					"message", slots.isEmpty() ? "No fill" : "OK", "slots", slots,
					"placement", Json.obj("ctaColor", "#17CABE", "ctaTextColor", "#FFFFFF", "backgroundColor", "#FFFFFF",
							"borderColor", "#DDDDDD", "headerTextColor", "#333333")));
		} else if (path.startsWith("img/")) {
			final String name = path.substring(4).replace(".png", "");
			final String id = name.substring(name.indexOf('-') + 1);
			Map<String, Object> ad = null;
			for (final Map<String, Object> a : ads)
				if (id.equals(Json.str(a, "id")))
					ad = a;
			if (ad == null)
				notFound(exchange);
			else if (name.startsWith("icon-"))
				Http.send(exchange, 200, "image/png", Media.png(80, 80, Json.str(ad, "color")));
			else
				Http.send(exchange, 200, "image/png", Media.png(600, 314, Json.str(ad, "color")));
		} else if (path.equals("imp")) {
			impressions.merge(r.get("ad") == null ? "" : r.get("ad"), 1, Integer::sum);
			Http.send(exchange, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("click/")) {
			Http.sendText(exchange, 200, "text/html", page("Advertiser page of ad " + Media.html(path.substring(6)) + "."));
		} else {
			notFound(exchange);
		}
	}

	// ------------------------------------------------------------------ normezo config and share-link stand-in

	private void normezo(final HttpExchange exchange, final Http.Request r, final String path) throws IOException {
		if (path.equals("config")) {
			Http.send(exchange, 200, "application/json; charset=utf-8", normezoConfig.getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("s/")) {
			final String app = shortLinks.get(path.substring(2));
			if (app == null)
				notFound(exchange);
			else
				Http.redirect(exchange, storePage(app));
		} else if (path.startsWith("img/")) {
			Http.send(exchange, 200, "image/png", Media.png(96, 96, "#2a8ae0"));
		} else {
			notFound(exchange);
		}
	}

	/**
	 * The share host's {@code /?token=&a=&b=[&c=]}: c=d answers the short link as the body, c=r redirects to it,
	 * no c (the tracking link itself) redirects to the app's store page.
	 */
	private void share(final HttpExchange exchange, final Http.Request r) throws IOException {
		final String token = r.get("token"), app = r.get("a"), event = r.get("b");
		if (!r.path.equals("/")) {
			notFound(exchange);
			return;
		}
		if (token == null || app == null || event == null) {
			Http.sendText(exchange, 400, "text/plain", "Missing token");
			return;
		}
		final String channel = r.get("c");
		if (channel == null) {
			Http.redirect(exchange, storePage(app));
			return;
		}
		final String code = Backend.sha256(token + ";" + app + ";" + event).substring(0, 10);
		shortLinks.put(code, app);
		final String shortUrl = baseUrl() + "/normezo/s/" + code;
		if (channel.equals("d"))
			Http.sendText(exchange, 200, "text/plain", shortUrl);
		else if (channel.equals("r"))
			Http.redirect(exchange, shortUrl);
		else
			Http.sendText(exchange, 400, "text/plain", "Unknown channel");
	}

	private static String storePage(final String app) {
		return "https://play.google.com/store/apps/details?id=" + app;
	}

	// ------------------------------------------------------------------ helpers

	private static int intOf(final String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** A data file: from the class path next to this class, else from the project folder. */
	private static String read(final String resource, final String projectPath) throws IOException {
		if (resource != null)
			try (InputStream in = LocalServer.class.getResourceAsStream(resource)) {
				if (in != null)
					return new String(Http.readAll(in), StandardCharsets.UTF_8);
			}
		File file = new File(projectPath);
		if (!file.isFile())
			file = new File(System.getProperty("user.dir", "."), projectPath);
		if (!file.isFile() && System.getProperty("vellevia.project") != null)
			file = new File(System.getProperty("vellevia.project"), projectPath);
		if (file.isFile())
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		if (resource != null)
			throw new IOException("Missing data file " + projectPath);
		return null;
	}

	@Override
	public String toString() {
		return "LocalServer " + baseUrl();
	}
}
