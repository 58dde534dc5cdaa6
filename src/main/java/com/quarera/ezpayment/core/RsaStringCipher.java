/*
 * Encrypts a short string into a Base64 token and reverses it. encrypt frames the bytes with
 * wrapBlock, encrypts them with encryptWithPublicKey and puts a 3-byte length prefix before the
 * ciphertext. decrypt expects exactly 259 decoded bytes, decrypts the 256 after the prefix and
 * uses parseHeader to find the payload length after the 11-byte header. Keys first pass through
 * normalizeKey to remove newlines and PEM markers. Failures throw EZPExceptionDataPrepareFailed,
 * except bad Base64 or a wrong length in decrypt, which return null.
 */
package com.quarera.ezpayment.core;

import java.io.IOException;

import com.quarera.ezpcc.Base64Codec;

final class RsaStringCipher extends RsaKeyCipher {

	protected static String encrypt(String toEncrypt, String publicKey)
			throws EZPaymentExceptions.EZPExceptionDataPrepareFailed {
		publicKey = normalizeKey(publicKey);

		// This uses the platform default charset, as does new String in decrypt, so both ends must
		// share it.
		byte[] data = toEncrypt.getBytes();

		// With the limit, 150 bytes become 161 with the header and 176 after padding.
		if (data.length > 150) {
			throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
		}

		data = wrapBlock(data, 0);

		String result = null;
		try {
			byte[] encData = encryptWithPublicKey(data, publicKey);
			int length = encData.length;
			// 3-byte prefix: length low, length high, xor of both
			byte[] resultTmp = new byte[length + 3];
			System.arraycopy(encData, 0, resultTmp, 3, encData.length);
			resultTmp[0] = (byte) (length & 0xff);
			resultTmp[1] = (byte) ((length >> 8) & 0xff);
			// decrypt skips these three bytes without checking them.
			resultTmp[2] = (byte) (resultTmp[0] ^ resultTmp[1]);
			result = Base64Codec.encode(resultTmp);
		} catch (Exception e) {
			throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
		}

		return result;
	}

	protected static String decrypt(String toDecrypt, String privateKey)
			throws EZPaymentExceptions.EZPExceptionDataPrepareFailed {
		privateKey = normalizeKey(privateKey);

		byte[] data;
		try {
			data = Base64Codec.decodeBytes(toDecrypt);
		} catch (IOException e) {
			return null;
		}

		if (data.length > 4098) {
			throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
		}

		// A valid token is 259 bytes: the 3-byte prefix plus a 256-byte ciphertext.
		if (data.length != 259) {
			return null;
		}

		String result = null;

		try {
			byte[] encData = new byte[256];
			System.arraycopy(data, 3, encData, 0, 256);

			encData = decryptWithPrivateKey(encData, privateKey);

			if (encData == null) {
				throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
			}

			int dataLength = parseHeader(encData, 0);
			// The length from parseHeader includes the 11 header bytes. A mismatched header gives
			// 0, so dataLength becomes -11 and the allocation throws, which is reported as
			// EZPExceptionDataPrepareFailed.
			dataLength -= 11;
			byte[] resData = new byte[dataLength];
			System.arraycopy(encData, 11, resData, 0, dataLength);
			result = new String(resData);

		} catch (Exception e) {
			throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
		}

		return result;
	}

	/**
	 * Strips newlines and PEM begin and end markers in several spacing variants, leaving the
	 * Base64 body.
	 */
	private static String normalizeKey(String result) {
		result = result.replace("\n", "");
		result = result.replace(bytesToString(new byte[] {}), "");

		result = result.replace(bytesToString(new byte[] {}), "");
		result = result.replace("", "");

		result = result.replace("-----ENDRSAPUBLICKEY-----", "");
		result = result.replace("-----BEGIN PUBLIC KEY-----", "");
		result = result.replace("-----END PUBLIC KEY-----", "");
		result = result.replace("", "");
		result = result.replace("-----END+PUBLIC+KEY-----", "");
		result = result.replace("", "");
		result = result.replace("-----ENDPUBLICKEY-----", "");
		result = result.replace("", "");

		result = result.replace("-----END RSA PRIVATE KEY-----", "");
		result = result.replace("", "");
		result = result.replace("-----ENDRSAPRIVATEKEY-----", "");
		return result;
	}

}
