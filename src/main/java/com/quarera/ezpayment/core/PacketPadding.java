/*
 * Builds and checks a framed byte block. wrapBlock inserts an 11-byte header, made from a random
 * seed and the framed length, at a chosen offset. addRandomPadding then appends a trailer that
 * hides the length with more seeds, and fills the rest with random non-zero bytes. parseHeader
 * rebuilds the header from the seed and length stored inside it and returns the length only if
 * every byte matches. Both sides use makeHeaderTemplate, so its layout must keep the seed at index
 * 1 and the length at indexes 7 and 8.
 */
package com.quarera.ezpayment.core;

import java.io.IOException;
import java.security.SecureRandom;

import com.quarera.ezpcc.Base64Codec;

class PacketPadding extends CoreUtils {
	private static final SecureRandom random = new SecureRandom();
	static {
		bytesToString(new byte[] {}).toCharArray();
	}

	/**
	 * Returns null instead of throwing when the codec reports an IOException, so callers must
	 * check for null.
	 */
	protected static byte[] decodeKey(String value) {
		try {
			return Base64Codec.decode(value);
		} catch (IOException e) {
			return null;
		}
	}

	protected static String encodeBytes(byte[] value) {
		return Base64Codec.encode(value);
	}

	/**
	 * Maps a signed byte to 0..255; for example -1 becomes 255 and 127 stays 127.
	 */
	protected static int toUnsigned(byte value) {
		if (value < 0) {
			return value + 0x100;
		}
		return value;
	}

	protected static byte[] wrapBlock(byte[] data, int offset) {
		return new PaddedBlock(data, offset).getData();
	}

	static final class PaddedBlock {
		private byte[] source;
		private int paddedLength;
		private byte[] output;

		PaddedBlock(byte[] data, int offset) {
			source = data;
			// The framed length includes the header. It is stored in the header and passed to
			// addRandomPadding as both the trailer position and the recorded length.
			paddedLength = source.length + 11;

			output = new byte[paddedLength];
			System.arraycopy(source, 0, output, 0, offset);

			// The seed lies in 5..254 because nextDouble is always below 1.
			int seedValue = (int) (random.nextDouble() * 250.0 + 5.0);
			byte[] header = PacketPadding.makeHeaderTemplate((byte) seedValue,
					paddedLength);
			// the 11-byte header is inserted at offset, the rest of the source follows it
			int position = offset;
			System.arraycopy(header, 0, output, offset, 11);
			position += 11;
			System.arraycopy(source, offset, output, position,
					source.length - offset);
			output = PacketPadding.addRandomPadding(output, paddedLength,
					paddedLength);
		}

		final byte[] getData() {
			return output;
		}

	}

	protected static int parseHeader(byte[] data, int offset) {
		byte seed = data[offset + 1];
		int lowByte = data[offset + 7] & 0xff;
		int highByte = data[offset + 8] & 0xff;

		// The length is a little-endian 16-bit value; for example, low 0x6F and high 0x00 give
		// 111.
		int paddedLength = lowByte + (highByte << 8);

		// returns 0 when the header does not match the expected template
		byte[] header = makeHeaderTemplate(seed, paddedLength);
		for (int i = 0; i < 11; i++) {
			if (data[offset + i] != header[i]) {
				return 0;
			}
		}
		return paddedLength;
	}

	private static byte[] makeHeaderTemplate(byte seed, int paddedLength) {
		byte low = (byte) (paddedLength & 0xff);
		byte high = (byte) ((paddedLength >> 8) & 0xff);
		return new byte[] { (byte) ~seed, seed, (byte) (seed ^ low),
				(byte) (seed ^ high), (byte) (low ^ high), (byte) (seed + low),
				(byte) (seed + high), low, high, (byte) (seed ^ low ^ high),
				(byte) ~(low ^ high) };
	}

	protected static byte[] addRandomPadding(byte[] data, int endPos, int length) {
		byte seed = (byte) (random.nextDouble() * 255.0);
		byte seed2 = (byte) (random.nextDouble() * 255.0);
		byte antiSeed = (byte) ~(seed ^ seed2);

		// result is rounded up to a multiple of 16 with room for the 8-byte trailer
		int dataLen = (data.length + 8);
		// This always adds 1 to 16 bytes, so a whole extra block appears when dataLen is already a
		// multiple of 16; 111 data bytes give dataLen 119 and requiredSize 128.
		int requiredSize = dataLen + (16 - dataLen % 16);
		byte[] res = new byte[requiredSize];

		for (int i = 0; i < requiredSize; i++) {
			// Filler values are 1..254, so no padding byte is ever zero.
			res[i] = (byte) (random.nextDouble() * 254.0 + 1.0);
		}

		System.arraycopy(data, 0, res, 0, data.length);
		// The trailer directly follows the data only when endPos equals data.length, which is what
		// wrapBlock passes.
		res[endPos++] = 0;

		res[endPos++] = seed;
		res[endPos++] = seed2;
		res[endPos++] = antiSeed;

		byte b1 = (byte) (length & 0xff);
		byte b2 = (byte) ((length >> 8) & 0xff);
		// The length bytes are masked with the random seed and antiSeed, so the same length looks
		// different on each call.
		res[endPos++] = (byte) (b1 ^ seed);
		res[endPos++] = (byte) (b2 ^ antiSeed);

		res[endPos] = (byte) (res[(endPos - 1)] ^ res[(endPos - 2)]);
		endPos++;

		res[endPos] = (byte) (res[(endPos - 1)] ^ seed);

		return res;
	}

}
