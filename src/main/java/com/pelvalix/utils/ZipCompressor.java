package com.pelvalix.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.zip.Deflater;

/**
 * Packs request bodies for the web service. The output is a zlib stream (RFC 1950: two header
 * bytes, deflate data, Adler-32 trailer), the format InflaterInputStream reads by default, so the
 * server unpacks requests the same way the client unpacks responses.
 */
public class ZipCompressor {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public ZipCompressor() {
	}

	/**
	 * Deflates the UTF-8 bytes of the text. A null text is packed as an empty one, so the result is
	 * never null.
	 */
	public byte[] compress(String data) {
		byte[] input = (data != null ? data : "").getBytes(UTF8);
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(input);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, input.length / 2));
			byte[] buffer = new byte[4096];
			while (!deflater.finished()) {
				int count = deflater.deflate(buffer);
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			// Frees the native zlib memory at once instead of waiting for finalization.
			deflater.end();
		}
	}
}
