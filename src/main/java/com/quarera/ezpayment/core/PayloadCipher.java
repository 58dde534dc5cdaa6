/*
 * Encrypts and decrypts text with a string key whose bytes serve as the cipher key and, through
 * deriveIv, as the IV. Encryption puts 20 random bytes before the payload, passes the buffer
 * through wrapBlock, encrypts it and prepends a three-byte size header before Base64 encoding.
 * Decryption reverses this for each ';'-separated block. It checks the header, decrypts, and takes
 * the payload length from parseHeader or from a scanned size marker. Cipher and key algorithm
 * names are built at run time from byte arrays by bytesToString.
 */
package com.quarera.ezpayment.core;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.quarera.ezpayment.core.ConfigManager.ServiceKeySet;
import com.quarera.ezpcc.Base64Codec;

final class PayloadCipher extends PacketPadding
{
	protected static String encryptMessage(String payload, byte[] serverKey, byte[] ivKey) {
		byte[] pktData = payload.getBytes();
		// For a 100-byte payload, outerSize is 120 and the payload lands at offset 20, after the
		// random fill.
		int outerSize	= 20 + pktData.length;
		byte[] clear = new byte[outerSize];
		for ( int offset=0 ; offset < outerSize ; offset++) {
			clear[offset] = (byte) (Math.random() * 255);
		}
		System.arraycopy(pktData, 0, clear, 20, pktData.length);

		try
		{
			SecretKeySpec secrKey = new SecretKeySpec(serverKey, bytesToString(new byte[] {65,77,67}));
			Cipher engine	= Cipher.getInstance(bytesToString(new byte[] {65,77,67,55,99,106,115,23,14,39,0,57,4,12,25,22, ((byte)0xe7)}));
			engine.init(Cipher.ENCRYPT_MODE, secrKey, new IvParameterSpec(ivKey));
			byte[] encrData = engine.doFinal(wrapBlock(clear, 20));

			// header: 16-bit plain size followed by a check byte
			byte[] header = new byte[3 + encrData.length];
			System.arraycopy(encrData, 0, header, 3, encrData.length);
			// Only the low 16 bits of outerSize are kept, low byte first, and the third byte makes
			// all three XOR to 0xc0, which decryptBlock checks; for 120 the header is 0x78, 0x00,
			// 0xb8.
			header[0] = (byte) outerSize;
			header[1] = (byte) (outerSize >> 8);
			header[2] = (byte) (0xc0 ^ header[0] ^ header[1]);

			return Base64Codec.encode(header);
		}
		catch(InvalidKeyException ex)						{	ex.printStackTrace();	}
		catch(NoSuchAlgorithmException ex)					{	ex.printStackTrace();	}
		catch(NoSuchPaddingException ex)					{	ex.printStackTrace();	}
		catch(InvalidAlgorithmParameterException ex)		{	ex.printStackTrace();	}
		catch(IllegalBlockSizeException ex)					{	ex.printStackTrace();	}
		catch(BadPaddingException ex)						{	ex.printStackTrace();	}

		// The listed cryptographic exceptions are printed and the caller gets null.
		return null;
	}

	protected static String decryptMessage(String encrMessage, byte[] serverKey, byte[] ivKey)
	{
		int fin = encrMessage.indexOf(";");
		String build = "";

		// With no ';' the whole string is one block. Otherwise each segment ending in ';' is
		// decrypted in order and joined, text after the last ';' is not used, and one failed
		// segment makes the whole result null.
		if(fin == -1) return decryptBlock(encrMessage, serverKey, ivKey);
		while(fin != -1)
		{
			String block = decryptBlock( encrMessage.substring(0, fin), serverKey, ivKey);
			if(block == null) return null;
			build += block;
			encrMessage = encrMessage.substring(fin + 1);
			fin = encrMessage.indexOf(";");
		}
		return build;
	}

	private static String decryptBlock(String encrBlockB64, byte[] serverKey, byte[] ivKey) {
		try
		{
			byte[] encrBlock = decodeKey(encrBlockB64);
			if(encrBlock == null) return null;
			if( (byte)(encrBlock[0] ^ encrBlock[1] ^ encrBlock[2]) != (byte) 0xc0) return null;
			// The buffer rounds the data length up to the next multiple of 16 and adds a full 16
			// when it is already aligned: 30 bytes give 32, and 32 give 48. The bytes after the
			// copied data stay zero.
			byte[] encrData = new byte[encrBlock.length - 3 + (16 - ((encrBlock.length - 3) % 16))];
			int encrDataSize = encrBlock.length - 3;
			System.arraycopy(encrBlock, 3, encrData, 0, encrDataSize);

			SecretKeySpec secrKey = new SecretKeySpec(serverKey, bytesToString(new byte[] {65,77,67}));
			Cipher engine	= Cipher.getInstance(bytesToString(new byte[] {65,77,67,55,99,106,115,23,14,39,0,57,4,12,25,22, ((byte)0xe7)}));
			engine.init(Cipher.DECRYPT_MODE, secrKey, new IvParameterSpec(ivKey));

			byte[] decrData	 = engine.doFinal(encrData);
			// A nonzero value from parseHeader is taken as the total size, and the payload then
			// starts 11 bytes further on, at 31.
			int packetSize	 = parseHeader(decrData, 20);
			int packetStart  = 20;
			if( packetSize == 0 )
			{
				// scan the padding for the marker that carries the payload size
				int scanEnd = decrData.length - 6;
				// scanEnd keeps offset+6, the last byte read, inside the array. A match is three
				// bytes XORing to 0xff, followed by bytes where b[e]^b[e+1] equals both b[e+2] and
				// b[e+3]^s0. Its size is (s0^b[e]) plus (s2^b[e+1]) as the high byte, and the
				// sizes of all matches are added.
				for( int offset=0 ; offset < scanEnd ; offset++ )
				{
					if( (byte)(decrData[offset] ^ decrData[offset+1] ^ decrData[offset+2]) != (byte)0xff ) continue;

					int endPos = offset + 3;

					int s0 = toUnsigned(decrData[offset]),
						s2 = toUnsigned(decrData[offset+2]),
						s3 = toUnsigned((byte)(decrData[endPos+0]^decrData[endPos+1]));

					if((s3 == toUnsigned(decrData[endPos+2])) && (s3 == (toUnsigned(decrData[endPos+3]) ^ s0)))
						packetSize += (s0 ^ toUnsigned(decrData[endPos])) + ((s2 ^ toUnsigned(decrData[endPos+1])) << 8);
				}
			}
			else packetStart += 11;

			// The total includes the start offset, so with a total of 120 and a start of 20 the
			// code copies 100 bytes; zero or less returns null.
			if ( (packetSize -= packetStart) <= 0 ) return null;
			byte[] gramData = new byte[packetSize];
			System.arraycopy(decrData, packetStart, gramData, 0, packetSize);

			return new String(gramData);
		}
		catch(InvalidKeyException ex)						{											}
		catch(NoSuchAlgorithmException ex)					{											}
		catch(NoSuchPaddingException ex)					{											}
		catch(InvalidAlgorithmParameterException ex)		{											}
		catch(IllegalBlockSizeException ex)					{											}
		catch(BadPaddingException ex)						{											}
		catch(Exception e){}

		// Every exception, including index errors from a malformed block, becomes null.
		return null;
	}
	
	/**
	 * Sets bytes 0 to 14 to (k[i] + k[2i]) ^ (k[i+2] + i) and leaves byte 15 zero, so byte 0 is
	 * (2*k[0]) ^ k[2]. Index 2i reaches 28, so the key must encode to at least 29 bytes.
	 */
	protected static byte[] deriveIv( String skey ) {
		byte[] ivkey	= new byte[16];
		byte[] kdata	= skey.getBytes();

		for ( int ivbuild=0 ; ivbuild < ivkey.length-1 ; ivbuild++ )
			ivkey[ivbuild] = (byte)((kdata[ivbuild] + kdata[ivbuild << 1]) ^ (kdata[ivbuild+2] + ivbuild));

		return ivkey;
	}
	
	public static String generateKey() {
		String s = encodeBytes(new byte[] {}) + encodeBytes(new byte[] {});
                return generateSaltKey(s);
	}
        
	/**
	 * Hashes the seed with a random UUID and the current time, then picks 32 characters from the
	 * digest string at SecureRandom positions, repeats allowed. That meets deriveIv's minimum when
	 * each character encodes as one byte.
	 */
	private static String generateSaltKey(String seed) {
		int outLen;
		SecureRandom rng = new SecureRandom();
		char[] sha256Hex	= ServiceKeySet.getSHA256String(seed+UUID.randomUUID()+System.currentTimeMillis()).toCharArray();
		String aesKey = "";
		for ( outLen = 32; outLen > 0; outLen-- ) aesKey += sha256Hex[rng.nextInt(sha256Hex.length)];
		return aesKey;
	}
	
	
	/**
	 * The key and IV both come from the same key string, so decryptText needs the identical key;
	 * getBytes uses the default charset on both sides.
	 */
	public static String encryptText(String str, String key) {
		byte[] skeyBytes	= key.getBytes();
		byte[] iv			= deriveIv(key);
		return PayloadCipher.encryptMessage(str, skeyBytes, iv);
	}
	
	public static String decryptText(String encrstring, String key) {
		byte[] skeyBytes	= key.getBytes();
		byte[] iv			= deriveIv(key);
		return PayloadCipher.decryptMessage(encrstring, skeyBytes, iv);
	}
}
