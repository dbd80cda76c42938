package com.vellevia.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Local replacement servers: the content server's files, made at start instead of being stored:
 * small PNG images (thumbnails, masks, category tiles, emoticons, default profile pictures, ad
 * images) and flat vellevia zips holding a plain index.html, the playback engine and a short music file.
 */
final class Media {

	private Media() {
	}

	/**
	 * A PNG of the given size: a vertical two-colour band (the colour, then a darker shade) so the
	 * image is not a single flat block. Colour is "#rrggbb".
	 */
	static byte[] png(final int width, final int height, final String color) {
		final int rgb = parseColor(color);
		final int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		try {
			final ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
				final byte[] light = row(width, r, g, b);
				final byte[] dark = row(width, r * 3 / 4, g * 3 / 4, b * 3 / 4);
				for (int y = 0; y < height; y++)
					z.write(y < height * 2 / 3 ? light : dark);
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			final ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			int32(ihdr, width);
			int32(ihdr, height);
			ihdr.write(new byte[] {8, 2, 0, 0, 0}); // 8 bit, RGB
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] row(final int width, final int r, final int g, final int b) {
		final byte[] line = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			line[1 + x * 3] = (byte) r;
			line[2 + x * 3] = (byte) g;
			line[3 + x * 3] = (byte) b;
		}
		return line;
	}

	private static void chunk(final ByteArrayOutputStream out, final String type, final byte[] data) throws IOException {
		int32(out, data.length);
		final byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		out.write(t);
		out.write(data);
		final CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(out, (int) crc.getValue());
	}

	private static void int32(final ByteArrayOutputStream out, final int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	static int parseColor(final String color) {
		try {
			return Integer.parseInt(color.replace("#", ""), 16);
		} catch (Exception e) {
			return 0x17cabe;
		}
	}

	/** A flat zip (no folders), as the app's unzip expects. */
	static byte[] zip(final Map<String, byte[]> files) {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				for (final Map.Entry<String, byte[]> e : files.entrySet()) {
					zip.putNextEntry(new ZipEntry(e.getKey()));
					zip.write(e.getValue());
					zip.closeEntry();
				}
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The music file of every vellevia zip, which its page plays through the app's bridge. */
	static final String MUSIC = "music.wav";

	/**
	 * A vellevia's playback engine, in the named build: the functions the app calls in the page
	 * (init is the page's own).
	 */
	static String engine(final String build) {
		return "/* playback engine, " + build + " build */\n"
				+ "var PEngine={build:'" + build + "'};\n"
				+ "function onMicBlow(){document.body.className='blown';}\n"
				+ "function onAccelerometerChanged(){document.body.className='shaken';}\n"
				+ "function onMotionChanged(x,y,z){document.body.style.backgroundPosition=x+'px '+y+'px';}\n";
	}

	/** A tone of the given pitch and length: mono 16-bit PCM WAV at 8 kHz. */
	static byte[] wav(final int hz, final int millis) {
		final int rate = 8000, samples = rate * millis / 1000;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] ascii = "RIFFWAVEfmt data".getBytes(StandardCharsets.US_ASCII);
		out.write(ascii, 0, 4);
		int32le(out, 36 + samples * 2);
		out.write(ascii, 4, 8);
		int32le(out, 16);
		out.write(1); out.write(0); // PCM
		out.write(1); out.write(0); // mono
		int32le(out, rate);
		int32le(out, rate * 2);
		out.write(2); out.write(0); // block align
		out.write(16); out.write(0); // bits
		out.write(ascii, 12, 4);
		int32le(out, samples * 2);
		for (int i = 0; i < samples; i++) {
			final int v = (int) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
			out.write(v);
			out.write(v >> 8);
		}
		return out.toByteArray();
	}

	private static void int32le(final ByteArrayOutputStream out, final int v) {
		out.write(v);
		out.write(v >>> 8);
		out.write(v >>> 16);
		out.write(v >>> 24);
	}

	/** The page of one vellevia: its title, description and the customization values it shows. */
	static String velleviaPage(final Map<String, Object> vellevia) {
		final StringBuilder vars = new StringBuilder();
		for (final Object o : Json.list(vellevia.get("customizeData"))) {
			final Map<String, Object> item = Json.map(o);
			if (item == null)
				continue;
			final String var = Json.str(item, "var");
			vars.append("  <p class=\"").append(html(Json.str(item, "type"))).append("\">")
					.append(html(Json.str(item, "label"))).append(": <span id=\"").append(html(var))
					.append("\"></span></p>\n");
		}
		return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + html(Json.str(vellevia, "title"))
				+ "</title>\n<script src=\"PEngine.js\"></script>\n<style>body{margin:0;font-family:sans-serif;text-align:center;background:"
				+ html(Json.str(vellevia, "color")) + ";color:#fff}</style>\n</head>\n<body>\n<h1>"
				+ html(Json.str(vellevia, "title")) + "</h1>\n<p>" + html(Json.str(vellevia, "description")) + "</p>\n"
				+ vars + "<p>From <span id=\"sender\"></span></p>\n"
				+ "<script>\n"
				+ "function init(){var d=(typeof data!=='undefined')?data:{};for(var k in d){var e=document.getElementById(k);"
				+ "if(e)e.textContent=d[k];}if(window.Android){Android.createSound(1,'" + MUSIC + "',true);Android.playSound(1,1,true);}}\n"
				+ "window.onload=function(){if(window.Android){Android.cache();}else{init();}};\n"
				+ "</script>\n</body>\n</html>\n";
	}

	static String html(final String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
