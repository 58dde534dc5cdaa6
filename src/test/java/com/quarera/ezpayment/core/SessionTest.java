/*
 * Checks how EZPayment logs accounts in through SessionManager against the fixture's gateway. It
 * covers reuse and clearing of sessions, expiry, fetching a missing or changed gateway key, a
 * refused login, selfTest and a gateway that cannot be reached. Each test reads the SessionID
 * through sessionManager to tell a reused session from a new one.
 */
package com.quarera.ezpayment.core;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import fennonix.objs.POSSDKQueryRequest;
import taldanor.objs.POSSDKPaymentResponse;

public class SessionTest extends GatewayFixture {

	@Test
	public void checkAccountLogsInOnceAndClearSessionForcesANewLogin() throws Exception {
		EZPayment ezp = ready();
		assertFalse(ezp.hasValidSession(0));
		assertTrue(ezp.checkAccount(0));
		String session = ezp.sessionManager.getSessionId(0);
		assertTrue(ezp.checkAccount(0));
		// A second checkAccount reuses the session instead of logging in again.
		assertEquals(session, ezp.sessionManager.getSessionId(0));
		ezp.clearSession(0);
		assertFalse(ezp.hasValidSession(0));
		assertTrue(ezp.checkAccount(0));
		// After clearSession, the next checkAccount logs in again and gets a new SessionID.
		assertNotEquals(session, ezp.sessionManager.getSessionId(0));

		assertTrue(ezp.checkAccounts());
		assertTrue(ezp.hasValidSession(0) && ezp.hasValidSession(1));
		ezp.clearSessionAll();
		assertFalse(ezp.hasValidSession(0) || ezp.hasValidSession(1));
	}

	@Test
	public void aSessionPastItsExpiryIsReplaced() throws Exception {
		EZPayment ezp = ready();
		// The expiry stamp has whole seconds, so one second ahead is truncated to at most 1000 ms
		// ahead. The 1100 ms sleep is therefore always past it.
		gateway.sessionMillis = 1000;
		try {
			assertTrue(ezp.checkAccount(0));
			String session = ezp.sessionManager.getSessionId(0);
			Thread.sleep(1100);
			assertFalse(ezp.hasValidSession(0));
			assertTrue(ezp.checkAccount(0));
			assertNotEquals(session, ezp.sessionManager.getSessionId(0));
		} finally {
			// The gateway is shared by the class, so the default session length is restored even
			// if an assertion fails.
			gateway.sessionMillis = 30 * 60 * 1000L;
		}
	}

	@Test
	public void theGatewayKeyIsFetchedWhereNoneIsHeld() throws Exception {
		String dir = configSet(gateway, 5);
		File key = new File(dir, "users/bluepay.key");
		assertTrue(key.delete());
		EZPayment ezp = ready(dir);
		int blue = indexOf(ezp, "bluepay");
		// No key set is held after init; checkAccount must fetch one, write its file, and a fresh
		// init then reads it.
		assertNull(ezp.accountStore.getKeySet(blue));
		assertTrue(ezp.checkAccount(blue));
		assertTrue(key.exists());
		assertNotNull(ready(dir).accountStore.getKeySet(blue));
	}

	@Test
	public void aRefusedLoginAnswersFalseWithTheGatewaysReason() throws Exception {
		EZPayment ezp = ready();
		ezp.setUser("merchant1", "wrong");
		assertFalse(ezp.checkAccount(indexOf(ezp, "ezwallet")));
		assertEquals("Wrong account or password", ezp.getErrorReason());
		// The gateway's own text and code, here 20, are kept in EZPayment.
		assertEquals("20", ezp.getErrorRawCode());
		// setUser changed the password of every account, so checkAccounts fails as well.
		assertFalse(ezp.checkAccounts());
	}

	@Test
	public void aChangedGatewayKeyIsFetchedSavedAndTheCallGoesThrough() throws Exception {
		String dir = configSet(gateway, 5);
		EZPayment ezp = ready(dir);
		assertTrue(ezp.checkAccount(0));
		String oldVersion = ezp.accountStore.getKeySet(0).version;
		// The SDK still holds its old session and key version. The payment must still succeed, and
		// the newer version must be kept in memory and in the files a fresh init reads.
		gateway.renewKey(); // as a restart: new key, sessions gone

		POSSDKPaymentResponse paid = ezp.payment(order("EZ1", "50"));
		assertTrue(ezp.getErrorReason(), paid.isSuccess());
		String newVersion = ezp.accountStore.getKeySet(0).version;
		assertNotEquals(oldVersion, newVersion);
		assertEquals(newVersion, ready(dir).accountStore.getKeySet(0).version);
	}

	@Test
	public void selfTestPassesOnlyWhenEveryAccountLogsIn() throws Exception {
		assertTrue(EZPayment.selfTest(configSet(gateway, 5), "POS-02", 1));
		// An empty folder has no config set, so selfTest answers false.
		assertFalse(EZPayment.selfTest(folder.newFolder().getPath(), "POS-02", 0));
	}

	@Test
	public void anUnreachableGatewayGivesTheNetworkText() throws Exception {
		// The server is started only to get a URL and stopped at once, so the config points at a
		// port with nothing listening; the timeout is one second.
		StandInGateway gone = new StandInGateway(0);
		String dir = configSet(gone, 1);
		gone.stop();
		EZPayment ezp = ready(dir);
		assertFalse(ezp.checkAccount(0));
		assertEquals("I:網路發生錯誤或伺服器無回應", ezp.getErrorReason());
		POSSDKQueryRequest query = new POSSDKQueryRequest();
		query.setOrderNo("ANY");
		// query fails without throwing and leaves the same network text.
		assertFalse(ezp.query(query, "", "EZ1").isSuccess());
		assertEquals("I:網路發生錯誤或伺服器無回應", ezp.getErrorReason());
	}
}
