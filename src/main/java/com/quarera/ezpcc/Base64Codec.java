package com.quarera.ezpcc;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 without line breaks; decoding skips line breaks and other characters outside the alphabet.
 */
public final class Base64Codec {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	public static byte[] decodeBytes(String text) throws IOException {
		return decode(text);
	}
}
