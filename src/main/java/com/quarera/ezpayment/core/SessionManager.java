/*
 * Keeps one gateway session per account index and creates it when one is needed. checkAccount
 * reuses a session that has not expired. Otherwise it takes the account's gateway key set from
 * ConfigManager, fetching it from the gateway through fetchBankKey when none is held, and then
 * calls login. login posts through post and stores the SessionID, the decrypted session key and
 * the expiry. Failures are recorded in the shared EZPayment: internal codes go through
 * setErrorCodeIfUnset, and a refused login stores the gateway's own text and code.
 */
package com.quarera.ezpayment.core;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import com.quarera.ezpayment.core.ConfigManager.ServiceKeySet;
import com.quarera.ezpcc.FormHttpClient;
import com.quarera.ezpcc.JsonObject;

import fennonix.objs.POSSDKLoginRequest;
import fennonix.objs.POSSDKLoginResponse;

/**
 * Logs each account in to the gateway and keeps its session: the SessionID and the session key
 * that PaymentGateway seals its calls with, valid until the gateway's AESKeyExpireDT.
 */
final class SessionManager extends CoreUtils {
	/**
	 * Format of the gateway's AESKeyExpireDT: a 14-digit local time stamp with whole seconds,
	 * parsed in the JVM's default time zone.
	 */
	static final String DATE_FORMAT = "yyyyMMddHHmmss";

	private final EZPayment payment;
	private final ConfigManager config;
	/**
	 * Keyed by account index, one entry per account; a new login replaces the entry and
	 * clearSession drops it.
	 */
	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();

	private static final class Session {
		private final String sessionId;
		private final String key;
		private final long expireMillis;

		private Session(String sessionId, String key, long expireMillis) {
			this.sessionId = sessionId;
			this.key = key;
			this.expireMillis = expireMillis;
		}
	}

	SessionManager(EZPayment payment, ConfigManager config) {
		this.payment = payment;
		this.config = config;
	}

	/**
	 * Reuses a valid session, else logs in, fetching the gateway key first where the account holds
	 * none. A refused login leaves the gateway's ErrorDesc and ErrorCode in EZPayment.
	 */
	boolean checkAccount(int id) throws
			EZPaymentExceptions.EZPExceptionConfigError,
			EZPaymentExceptions.EZPExceptionDataPrepareFailed,
			EZPaymentExceptions.EZPExceptionNetworkTimeout {
		if (isSessionValid(id)) return true;
		ServiceKeySet keySet = config.getKeySet(id);
		// A null key set means the account has no gateway key on file; if fetching one fails,
		// fetchBankKey has already set an error code and the answer is false.
		if (keySet == null && (keySet = fetchBankKey(id)) == null) return false;
		return login(id, keySet, true);
	}

	/**
	 * Where the gateway names another key version than the one held, the new key is fetched and
	 * saved, and the login is made again, once.
	 */
	private boolean login(int id, ServiceKeySet keySet, boolean mayUpdateKey) throws
			EZPaymentExceptions.EZPExceptionConfigError,
			EZPaymentExceptions.EZPExceptionDataPrepareFailed,
			EZPaymentExceptions.EZPExceptionNetworkTimeout {
		Map<String, Object> keyPair;
		String privateKey;
		POSSDKLoginRequest request = new POSSDKLoginRequest();
		try {
			// A new RSA key pair is made for every login; its private key stays here and is used
			// only to read the session key the gateway sends back under the public half.
			keyPair = ServiceKeySet.generateKeyPair();
			privateKey = ServiceKeySet.encodePrivateKey(keyPair);
			request.setSDKPKey(ServiceKeySet.encodePublicKeyPem(keyPair));
		} catch (Exception e) {
			// setErrorCodeIfUnset keeps a code set earlier, so the first failure of a call is the
			// one reported.
			payment.setErrorCodeIfUnset(965002);
			throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
		}
		request.setStoreID(config.getStoreId(id));
		request.setTermID(config.getTerminalId());
		request.setSDKUser(config.getAccount(id));
		// The password is sealed with the gateway public key held in the key set, so a stale key
		// set gives a password the gateway can't read.
		request.setSDKPWD(RsaStringCipher.encrypt(config.getPassword(id), keySet.publicKey));

		POSSDKLoginResponse response = new POSSDKLoginResponse();
		response.json = post(ServiceKeySet.getLoginUrl(config, id), request.json);
		// A null body means post failed and has already set the network or parse code.
		if (response.json == null) return false;

		String version = response.getCurrentBankPKeyVersion();
		// The version is checked before success. A login refused because the password was sealed
		// with an old key still leads to a new key fetch and a second login, and so does a
		// successful one that names another version.
		if (mayUpdateKey && version != null && !version.equals(keySet.version)) {
			keySet = fetchBankKey(id);
			// The retry passes false, so a gateway that still names another version can't cause
			// more than one extra fetch and login; that second answer is judged on success alone.
			return keySet != null && login(id, keySet, false);
		}
		if (!response.isSuccess()) {
			payment.setErrorMessage(response.getErrorDesc());
			payment.setErrorRawCode(response.getErrorCode());
			return false;
		}
		try {
			String key = RsaStringCipher.decrypt(response.getAESKey(), privateKey);
			long expire = new SimpleDateFormat(DATE_FORMAT).parse(response.getAESKeyExpireDT()).getTime();
			// This throw is caught just below, so an unreadable session key ends as code 965004
			// and false, like a bad expiry stamp.
			if (key == null) throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("");
			sessions.put(id, new Session(response.getSessionID(), key, expire));
			return true;
		} catch (Exception e) {
			payment.setErrorCodeIfUnset(965004);
			return false;
		}
	}

	private ServiceKeySet fetchBankKey(int id) throws
			EZPaymentExceptions.EZPExceptionConfigError,
			EZPaymentExceptions.EZPExceptionNetworkTimeout {
		JsonObject answer = post(ServiceKeySet.getBankKeyUrl(config, id), new JsonObject());
		if (answer == null) return null;
		try {
			// loadBankKey stores the fetched key for the account; the key set is then read back
			// from config, so a key it fails to keep gives null here.
			config.loadBankKey(id, answer);
		} catch (Exception e) {
			payment.setErrorCodeIfUnset(965005);
			return null;
		}
		return config.getKeySet(id);
	}

	/**
	 * The request JSON goes as one form field named data; the answer body is URL-decoded before it
	 * is parsed.
	 */
	private JsonObject post(String url, JsonObject data) throws EZPaymentExceptions.EZPExceptionNetworkTimeout {
		FormHttpClient client = new FormHttpClient(url);
		client.addParam("data", data.toString());
		client.timeoutSeconds = config.getTimeout();
		String body = client.post();
		if (body == null) {
			payment.setErrorCodeIfUnset(965003);
			return null;
		}
		// The client reports a timeout as this fixed body rather than as an exception; only this
		// case throws, while other failures give null.
		if ("https_helper_timeout".equals(body)) {
			payment.setErrorCodeIfUnset(965006);
			throw new EZPaymentExceptions.EZPExceptionNetworkTimeout("");
		}
		try {
			return new JsonObject(URLDecoder.decode(body, "UTF-8"));
		} catch (Exception e) {
			payment.setErrorCodeIfUnset(965004);
			return null;
		}
	}

	boolean isSessionValid(int id) throws EZPaymentExceptions.EZPExceptionConfigError {
		Session session = sessions.get(id);
		// The session is valid while the clock is strictly before the expiry; one read at or after
		// the expiry counts as expired.
		return session != null && System.currentTimeMillis() < session.expireMillis;
	}

	void clearSession(int id) {
		sessions.remove(id);
	}

	/**
	 * Checks only that a session exists, not that it is still valid, so callers run checkAccount
	 * first to make sure it is current.
	 */
	private Session session(int id) throws EZPaymentExceptions.EZPExceptionConfigError {
		Session session = sessions.get(id);
		if (session == null) throw new EZPaymentExceptions.EZPExceptionConfigError("no session");
		return session;
	}

	/** The session key that the account's calls are sealed with. */
	String getSessionKey(int id) throws EZPaymentExceptions.EZPExceptionConfigError {
		return session(id).key;
	}

	/** The SessionID that the account's calls carry. */
	String getSessionId(int id) throws EZPaymentExceptions.EZPExceptionConfigError {
		return session(id).sessionId;
	}

	ServiceKeySet getKeySet(int id) throws EZPaymentExceptions.EZPExceptionConfigError {
		return config.getKeySet(id);
	}
}
