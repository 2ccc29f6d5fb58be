package com.galletix.logistics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The wire format with the page: Base64 (no line breaks) of the gzip bytes of the UTF-8 text.
 */
public class GZIP {

	public static String compress(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/** Bad Base64 or gzip input throws, and the callers answer states false. */
	public static String unCompress(String compressed) throws IOException {
		byte[] data = Base64.getDecoder().decode(compressed);
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
