package com.quarera.ezpayment.core;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import com.quarera.ezpayment.core.ConfigManager.ServiceKeySet;

public class ConfigAndCipherTest extends GatewayFixture {

	@Test
	public void initReadsTheSealedConfigSet() throws Exception {
		EZPayment ezp = ready();
		assertEquals(2, ezp.getAccounts());
		assertEquals(new HashSet<>(Arrays.asList("ezwallet", "bluepay")),
				new HashSet<>(Arrays.asList(ezp.getAccountName(0), ezp.getAccountName(1))));
		assertNull(ezp.getAccountName(2));
		assertEquals(5, ezp.accountStore.getTimeout());
		assertEquals("J20150924A", EZPayment.getVersion());
	}

	@Test
	public void initFailsWithoutAReadableConfigSet() throws Exception {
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
				assertEquals("I:無法讀取設定檔", ezp.getErrorReason());
			}
		}
	}

	@Test
	public void setUserAndSetTermIdReplaceTheConfigValues() throws Exception {
		EZPayment ezp = ready();
		assertEquals("POS-01", ezp.accountStore.getTerminalId());
		ezp.setTermID("");
		assertEquals("POS-01", ezp.accountStore.getTerminalId());
		ezp.setTermID("POS-09");
		assertEquals("POS-09", ezp.accountStore.getTerminalId());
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
		assertEquals(blue, ServiceKeySet.findUserIndex(ezp.accountStore, "bluepay", "EZ1"));
		assertEquals(ez, ServiceKeySet.findUserIndex(ezp.accountStore, "", "EZ1"));
		assertEquals(blue, ServiceKeySet.findUserIndex(ezp.accountStore, "nowallet", "BP22"));
		assertEquals(0, ServiceKeySet.findUserIndex(ezp.accountStore, null, "XX"));
		assertEquals(0, ServiceKeySet.findUserIndex(ezp.accountStore, null, null));
	}

	@Test
	public void payloadCipherGivesBackWhatWentIn() {
		String key = PayloadCipher.generateKey();
		assertEquals(32, key.length());
		String text = "{\"OrderTitle\":\"拿鐵\",\"pad\":\"" + "x".repeat(300) + "\"}";
		String sealed = PayloadCipher.encryptText(text, key);
		assertNotEquals(text, sealed);
		assertEquals(text, PayloadCipher.decryptText(sealed, key));
		assertNotEquals(text, PayloadCipher.decryptText(sealed, PayloadCipher.generateKey()));
	}

	@Test
	public void rsaStringCipherGivesBackWhatWentIn() throws Exception {
		Map<String, Object> keys = ServiceKeySet.generateKeyPair();
		String secret = PayloadCipher.generateKey();
		String sealed = RsaStringCipher.encrypt(secret, ServiceKeySet.encodePublicKeyPem(keys));
		assertEquals(secret, RsaStringCipher.decrypt(sealed, ServiceKeySet.encodePrivateKey(keys)));
		try {
			RsaStringCipher.encrypt("x".repeat(151), ServiceKeySet.encodePublicKeyPem(keys));
			fail();
		} catch (EZPaymentExceptions.EZPExceptionDataPrepareFailed expected) {
		}
	}
}
