/*
 * Checks that init reads the config set GatewayFixture writes and refuses one it can't read. It
 * also checks that setUser, setTermID and findUserIndex pick the values EZPayment then holds, and
 * that PayloadCipher and RsaStringCipher give back what they sealed. Each test builds its own
 * EZPayment from a fresh config set; the tests share only the gateway server.
 */
package com.quarera.ezpayment.core;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.quarera.ezpayment.core.ConfigManager.ServiceKeySet;
import com.quarera.ezpcc.Base64Codec;

public class ConfigAndCipherTest extends GatewayFixture {

	@Test
	public void initReadsTheSealedConfigSet() throws Exception {
		EZPayment ezp = ready();
		assertEquals(2, ezp.getAccounts());
		// Compared as sets, so the test does not depend on the order in which the two accounts are
		// loaded.
		assertEquals(new HashSet<>(Arrays.asList("ezwallet", "bluepay")),
				new HashSet<>(Arrays.asList(ezp.getAccountName(0), ezp.getAccountName(1))));
		// An index past the last account gives null rather than an exception.
		assertNull(ezp.getAccountName(2));
		assertEquals(5, ezp.accountStore.getTimeout());
		assertEquals("J20150924A", EZPayment.getVersion());
	}

	@Test
	public void initFailsWithoutAReadableConfigSet() throws Exception {
		// Three unreadable sets: an empty folder, a config.cfg replaced by a short Base64 text
		// that is not a sealed config, and a users folder with every key file removed. SessionTest
		// shows that removing one key file is accepted.
		String empty = folder.newFolder().getPath();
		String garbled = configSet(gateway, 5);
		java.nio.file.Files.write(new File(garbled, "config.cfg").toPath(), "bm90IHNlYWxlZA==".getBytes());
		String keyless = configSet(gateway, 5);
		for (File key : new File(keyless, "users").listFiles((d, n) -> n.endsWith(".key"))) key.delete();
		for (String dir : new String[] { empty, garbled, keyless }) {
			EZPayment ezp = new EZPayment();
			try {
				ezp.init(dir);
				fail(dir);
			} catch (EZPaymentExceptions.EZPExceptionInitFailed e) {
				// All three failures leave the same init-failure text in getErrorReason.
				assertEquals("I:無法讀取設定檔", ezp.getErrorReason());
			}
		}
	}

	@Test
	public void setUserAndSetTermIdReplaceTheConfigValues() throws Exception {
		EZPayment ezp = ready();
		assertEquals("POS-01", ezp.accountStore.getTerminalId());
		// An empty terminal ID is ignored and the configured one stays.
		ezp.setTermID("");
		assertEquals("POS-01", ezp.accountStore.getTerminalId());
		ezp.setTermID("POS-09");
		assertEquals("POS-09", ezp.accountStore.getTerminalId());
		// setUser replaces the login and password of every account, not of one.
		ezp.setUser("someone", "pw");
		for (int i = 0; i < 2; i++) {
			assertEquals("someone", ezp.accountStore.getAccount(i));
			assertEquals("pw", ezp.accountStore.getPassword(i));
		}
	}

	@Test
	public void findUserIndexTakesTheWalletThenTheFirstMatchingRuleThenAccountZero() throws Exception {
		EZPayment ezp = ready();
		int blue = indexOf(ezp, "bluepay"), ez = indexOf(ezp, "ezwallet");
		// The wallet name wins: bluepay is chosen even though EZ1 matches the ezwallet rule.
		assertEquals(blue, ServiceKeySet.findUserIndex(ezp.accountStore, "bluepay", "EZ1"));
		assertEquals(ez, ServiceKeySet.findUserIndex(ezp.accountStore, "", "EZ1"));
		// An unknown wallet falls back to the rules, and BP22 matches bluepay's rule.
		assertEquals(blue, ServiceKeySet.findUserIndex(ezp.accountStore, "nowallet", "BP22"));
		// With no wallet and no rule matched, including a null buyer ID, account 0 serves the
		// call.
		assertEquals(0, ServiceKeySet.findUserIndex(ezp.accountStore, null, "XX"));
		assertEquals(0, ServiceKeySet.findUserIndex(ezp.accountStore, null, null));
	}

	@Test
	public void payloadCipherGivesBackWhatWentIn() {
		String key = PayloadCipher.generateKey();
		assertEquals(32, key.length());
		// Non-ASCII text and a 300-character pad make the text span many cipher blocks and hold
		// multibyte characters.
		String text = "{\"OrderTitle\":\"拿鐵\",\"pad\":\"" + "x".repeat(300) + "\"}";
		String sealed = PayloadCipher.encryptText(text, key);
		assertNotEquals(text, sealed);
		assertEquals(text, PayloadCipher.decryptText(sealed, key));
		// A different key does not give the text back.
		assertNotEquals(text, PayloadCipher.decryptText(sealed, PayloadCipher.generateKey()));
	}

	@Test
	public void payloadCipherReadsAPacketWithoutHeaderWhateverTheTailOfTheLastBlockHolds() throws Exception {
		String key = PayloadCipher.generateKey();
		// The engine and key spec are built by hand from the same key and derived IV that
		// PayloadCipher uses, so the test can seal bytes of its own choosing.
		Cipher engine = Cipher.getInstance(CoreUtils.bytesToString(new byte[] {65,77,67,55,99,106,115,23,14,39,0,57,4,12,25,22, ((byte)0xe7)}));
		SecretKeySpec spec = new SecretKeySpec(key.getBytes(), CoreUtils.bytesToString(new byte[] {65,77,67}));
		IvParameterSpec iv = new IvParameterSpec(PayloadCipher.deriveIv(key));
		// Twenty zero bytes followed by PAID; each pass of the loop pads them with fresh random
		// bytes.
		byte[] clear = new byte[24];
		System.arraycopy("PAID".getBytes(), 0, clear, 20, 4);
		while (true) {
			byte[] plain = PayloadCipher.addRandomPadding(clear, clear.length, clear.length);
			engine.init(Cipher.ENCRYPT_MODE, spec, iv);
			byte[] sealed = engine.doFinal(plain);
			// the reader decrypts one block more than was sealed; wait for one whose last bytes hold a marker triple
			engine.init(Cipher.DECRYPT_MODE, spec, iv);
			byte[] read = engine.doFinal(Arrays.copyOf(sealed, sealed.length + 16));
			int n = read.length;
			// The triple can end at either of two positions, n-3 or n-2, and its XOR must be 0xff;
			// other passes start again with new padding.
			if ((byte) (read[n - 5] ^ read[n - 4] ^ read[n - 3]) != (byte) 0xff
					&& (byte) (read[n - 4] ^ read[n - 3] ^ read[n - 2]) != (byte) 0xff) continue;
			// The sealed bytes go behind a three-byte prefix: the padded length, a zero byte, and
			// 0xc0 XORed with that length. The cast keeps only the low eight bits of the length.
			byte[] framed = new byte[3 + sealed.length];
			System.arraycopy(sealed, 0, framed, 3, sealed.length);
			framed[0] = (byte) plain.length;
			framed[2] = (byte) (0xc0 ^ framed[0]);
			// Only PAID comes back; the zero bytes before it and the padding are not part of the
			// text.
			assertEquals("PAID", PayloadCipher.decryptText(Base64Codec.encode(framed), key));
			return;
		}
	}

	@Test
	public void rsaStringCipherGivesBackWhatWentIn() throws Exception {
		Map<String, Object> keys = ServiceKeySet.generateKeyPair();
		String secret = PayloadCipher.generateKey();
		String pem = ServiceKeySet.encodePublicKeyPem(keys);
		// The PEM text keeps its header and footer lines and ends with a newline.
		assertTrue(pem.startsWith("-----BEGIN PUBLIC KEY-----\n") && pem.endsWith("-----END PUBLIC KEY-----\n"));
		String sealed = RsaStringCipher.encrypt(secret, pem);
		assertEquals(secret, RsaStringCipher.decrypt(sealed, ServiceKeySet.encodePrivateKey(keys)));
		try {
			// A 151-character text is refused with DataPrepareFailed rather than sealed, while the
			// 32-character key above goes through.
			RsaStringCipher.encrypt("x".repeat(151), pem);
			fail();
		} catch (EZPaymentExceptions.EZPExceptionDataPrepareFailed expected) {
		}
	}
}
