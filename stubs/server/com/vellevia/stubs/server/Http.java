/*
 * Reads each request into a Request, merging the query and then a form-urlencoded or multipart
 * body into one parameter map in which a later duplicate name overwrites an earlier one, and
 * writes every reply through send, which the JSON, text and redirect helpers all call and which
 * closes the exchange.
 */
package com.vellevia.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Local replacement servers: reading a request (query string, form-urlencoded body, multipart/form-data
 * body) and writing a reply, for the app's backend stand-in and the content, ad and share stand-ins.
 */
final class Http {

	private Http() {
	}

	/** One request: its text parameters (query first, then body) and its uploaded files. */
	static final class Request {
		final String method;
		final String path;
		final String host;
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();

		Request(final HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getRawPath() == null ? "/" : decode(exchange.getRequestURI().getRawPath());
			final String h = exchange.getRequestHeaders().getFirst("Host");
			host = exchange.getRequestURI().getHost() != null ? exchange.getRequestURI().getHost() : h;
			parseUrlEncoded(exchange.getRequestURI().getRawQuery(), params);
			final byte[] body = readAll(exchange.getRequestBody());
			final String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (body.length > 0 && type != null) {
				final String lower = type.toLowerCase(Locale.ROOT);
				if (lower.startsWith("application/x-www-form-urlencoded"))
					parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
				else if (lower.startsWith("multipart/form-data"))
					parseMultipart(body, boundary(type), params, files);
			}
		}

		String get(final String name) {
			return params.get(name);
		}
	}

	static byte[] readAll(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static String decode(final String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void parseUrlEncoded(final String text, final Map<String, String> into) {
		if (text == null || text.isEmpty())
			return;
		for (final String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			final int eq = pair.indexOf('=');
			final String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			into.put(key, value);
		}
	}

	private static String boundary(final String contentType) {
		for (final String part : contentType.split(";")) {
			final String p = part.trim();
			if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
				String b = p.substring("boundary=".length());
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1)
					b = b.substring(1, b.length() - 1);
				return b;
			}
		}
		return null;
	}

	/** Splits a multipart body; text parts (no filename) go to params as UTF-8, file parts to files. */
	private static void parseMultipart(final byte[] body, final String boundary, final Map<String, String> params,
			final Map<String, byte[]> files) {
		if (boundary == null)
			return;
		final byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start = skipLineEnd(body, start);
			final int next = indexOf(body, delimiter, start);
			if (next < 0)
				break;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
				end -= 2;
			else if (end >= 1 && body[end - 1] == '\n')
				end -= 1;
			readPart(body, start, end, params, files);
			pos = next;
		}
	}

	private static void readPart(final byte[] body, final int start, final int end, final Map<String, String> params,
			final Map<String, byte[]> files) {
		int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		int contentStart = headerEnd + 4;
		if (headerEnd < 0 || headerEnd > end) {
			headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
			contentStart = headerEnd + 2;
			if (headerEnd < 0 || headerEnd > end)
				return;
		}
		final String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
		String name = null;
		String filename = null;
		for (final String line : headers.split("\r?\n")) {
			if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:"))
				continue;
			name = attribute(line, "name");
			filename = attribute(line, "filename");
		}
		if (name == null)
			return;
		final byte[] content = new byte[Math.max(0, end - contentStart)];
		System.arraycopy(body, contentStart, content, 0, content.length);
		if (filename != null)
			files.put(name, content);
		else
			params.put(name, new String(content, StandardCharsets.UTF_8));
	}

	private static String attribute(final String header, final String attr) {
		for (final String part : header.split(";")) {
			final String p = part.trim();
			if (p.startsWith(attr + "=")) {
				String v = p.substring(attr.length() + 1);
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1)
					v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return null;
	}

	private static int skipLineEnd(final byte[] b, int i) {
		if (i < b.length && b[i] == '\r')
			i++;
		if (i < b.length && b[i] == '\n')
			i++;
		return i;
	}

	private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---- replies

	static void send(final HttpExchange exchange, final int status, final String contentType, final byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.getResponseHeaders().set("Cache-Control", "no-cache");
		final boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		exchange.close();
	}

	static void sendJson(final HttpExchange exchange, final Object json) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
	}

	static void sendText(final HttpExchange exchange, final int status, final String type, final String text)
			throws IOException {
		send(exchange, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void redirect(final HttpExchange exchange, final String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/plain; charset=utf-8", new byte[0]);
	}
}
