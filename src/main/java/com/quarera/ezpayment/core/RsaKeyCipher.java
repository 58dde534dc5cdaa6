/*
 * Turns a Base64 key string into a key through KeyFactory and runs one Cipher pass with it. It
 * tries encoded key formats first and then a raw modulus layout. The algorithm and transformation
 * names come from bytesToString tables. When the transformation is not supported, the fallback
 * name is used. decodeKey from PacketPadding supplies the key bytes.
 */
package com.quarera.ezpayment.core;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

abstract class RsaKeyCipher extends PacketPadding {
	static final String keyAlgorithm = bytesToString(new byte[] {82,91,81});
	private static final String fallbackCipher = bytesToString(new byte[] {82,91,81});
	private static final String cipherTransform = bytesToString(new byte[] {82,91,81,55,101,107,114,23,16,3,19,11,81,56,17,28,((byte)0xe4),((byte)0xe1),((byte)0xfe),((byte)0xff)});

	protected static byte[] decryptWithPrivateKey(byte[] data, String pKey)
			throws Exception {
		byte[] privateKeyBytes = decodeKey(pKey);
		// A key that fails Base64 decoding yields null rather than an exception.
		if (privateKeyBytes == null) {
			return null;
		}

		KeyFactory factory = KeyFactory.getInstance(keyAlgorithm);
		PrivateKey privateKey = null;
		// Formats are tried in the order PKCS#8, X.509, then raw, and each failure falls through
		// to the next.
		try {
			PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(
					privateKeyBytes);
			privateKey = factory.generatePrivate(pkcs8KeySpec);
		} catch (Exception e) {
			try {
				X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(
						privateKeyBytes);
				privateKey = factory.generatePrivate(x509KeySpec);
			} catch (Exception ex) {
				// raw layout: 256-byte modulus, then the exponent at offset 258
				byte[] modData = new byte[256];
				// The raw form needs at least 514 bytes: the modulus fills bytes 0..255 and the
				// exponent fills bytes 258..513, while bytes 256 and 257 are skipped.
				System.arraycopy(privateKeyBytes, 0, modData, 0, modData.length);
				byte[] exponentData = new byte[256];
				System.arraycopy(privateKeyBytes, 258, exponentData, 0,
						exponentData.length);
				// Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte
				// of 0x80 or more does not make the value negative.
				BigInteger modulus = new BigInteger(1, modData);
				BigInteger exponent = new BigInteger(1, exponentData);
				RSAPrivateKeySpec privateKeySpec = new RSAPrivateKeySpec(
						modulus, exponent);
				privateKey = factory.generatePrivate(privateKeySpec);
			}
		}

		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(cipherTransform);
		} catch (NoSuchAlgorithmException e1) {
			// This runs only when no provider supports the first transformation name.
			cipher = Cipher.getInstance(fallbackCipher);
		}
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		// doFinal treats data as a single block, so input that is too long for the key size
		// throws.
		return cipher.doFinal(data);
	}

	protected static byte[] encryptWithPublicKey(byte[] data, String pKey)
			throws Exception {

		byte[] publicKeyBytes = decodeKey(pKey);
		KeyFactory factory = KeyFactory.getInstance(keyAlgorithm);
		Key publicKey = null;

		try {
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(
					publicKeyBytes);
			publicKey = factory.generatePublic(x509KeySpec);
		} catch (Exception e) {
			// Bytes that do not parse as X.509 are taken as a bare modulus with public exponent
			// 65537.
			BigInteger modulus = new BigInteger(1, publicKeyBytes);
			RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, new BigInteger(
					"65537"));

			publicKey = factory.generatePublic(publicKeySpec);
		}

		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(cipherTransform);
		} catch (NoSuchAlgorithmException e1) {
			cipher = Cipher.getInstance(fallbackCipher);
		}
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(data);
	}

}
