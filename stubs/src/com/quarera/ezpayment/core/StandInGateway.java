/*
 * Stand-in for the payment gateway, which is a server that can't be had here; it is no part of the
 * SDK. It serves GetBankPKey, Login and the transaction calls of ../shared/PROTOCOL.md on this
 * machine's loopback address: its own RSA key and key version, account and password checks,
 * sessions with an expiry, a HashDigest and session check on every call, and an order book in
 * memory. It writes the config set that points the SDK at it, sealed as ConfigManager reads it.
 *
 *   mvn -q test-compile exec:java -Dexec.mainClass=com.quarera.ezpayment.core.StandInGateway -Dexec.args="PORT CONFIG_DIR"
 */
package com.quarera.ezpayment.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.quarera.ezpayment.core.ConfigManager.ServiceKeySet;
import com.quarera.ezpcc.JsonArray;
import com.quarera.ezpcc.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInGateway extends CoreUtils {

	/** The merchant accounts it serves; the BuyerID rules tell them apart. */
	static final String[][] ACCOUNTS = {
			// name, store_id, account, password, rule
			{ "ezwallet", "S001", "merchant1", "secret1", "^EZ\\d+$" },
			{ "bluepay", "S002", "merchant2", "secret2", "^BP\\d+$" } };

	/** Currency → TWD, for QueryForex and the payment's exchange rate. */
	private static final Map<String, String> RATES = Map.of("TWD", "1", "USD", "31.5", "JPY", "0.21", "EUR", "34.2");

	private static final class Session {
		final String[] account;
		final String key;
		final long expireMillis;

		Session(String[] account, String key, long expireMillis) {
			this.account = account;
			this.key = key;
			this.expireMillis = expireMillis;
		}
	}

	private static final class Refusal extends Exception {
		final int code;

		Refusal(int code, String desc) {
			super(desc);
			this.code = code;
		}
	}

	private final HttpServer server;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
	private final AtomicInteger serial = new AtomicInteger(1000);
	private String publicKey;
	private String privateKey;
	private String keyVersion;
	/** How long a session lasts, and how long a payment answer is held back. */
	volatile long sessionMillis = 30 * 60 * 1000L;
	volatile long paymentDelayMillis = 0;

	public StandInGateway(int port) throws Exception {
		renewKey();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/API/V1/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: StandInGateway PORT CONFIG_DIR [TERMINAL_ID]");
			System.exit(2);
		}
		StandInGateway gateway = new StandInGateway(Integer.parseInt(args[0]));
		gateway.writeConfig(new File(args[1]), args.length > 2 ? args[2] : "POS-01", 30);
		System.out.println("Stand-in gateway at " + gateway.url() + ", key version " + gateway.keyVersion
				+ "; config set in " + args[1]);
		Thread.currentThread().join();
	}

	/** A new RSA key and version, and no sessions: what a restart brings. */
	synchronized void renewKey() throws Exception {
		Map<String, Object> keyPair = ServiceKeySet.generateKeyPair();
		privateKey = ServiceKeySet.encodePrivateKey(keyPair);
		publicKey = com.quarera.ezpcc.Base64Codec.encode(((Key) keyPair.get("RSAPublicKey")).getEncoded());
		keyVersion = "K" + System.currentTimeMillis();
		sessions.clear();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Writes config.cfg and users/<name>.cfg, sealed as ConfigManager reads them, and
	 * users/<name>.key with the current key where none is there yet.
	 */
	public void writeConfig(File dir, String terminalId, int timeoutSeconds) throws Exception {
		ConfigManager sealer = new ConfigManager();
		sealer.loadMainConfig("/dev/null"); // completes the config key
		// the SDK only reads config sets, so its sealing method is private
		Method seal = ConfigManager.class.getDeclaredMethod("encryptString", String.class);
		seal.setAccessible(true);
		File users = new File(dir, "users");
		users.mkdirs();
		write(new File(dir, "config.cfg"), (String) seal.invoke(sealer,
				new JsonObject().put("terminal_id", terminalId).put("timeout", timeoutSeconds).toString()));
		for (String[] a : ACCOUNTS) {
			JsonObject user = new JsonObject().put("name", a[0]).put("server", url()).put("account", a[2])
					.put("password", a[3]).put("store_id", a[1]).put("rule", new JsonArray().put(a[4]));
			write(new File(users, a[0] + ".cfg"), (String) seal.invoke(sealer, user.toString()));
			File key = new File(users, a[0] + ".key");
			if (!key.exists()) write(key, (String) seal.invoke(sealer,
					new JsonObject().put("publicKey", publicKey).put("version", keyVersion).toString()));
		}
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().replaceFirst(".*/", "").replace(".ashx", "");
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonObject answer;
		try {
			JsonObject data = new JsonObject(URLDecoder.decode(form.replaceFirst("^data=", ""), "UTF-8"));
			if (call.equals("GetBankPKey")) answer = bankKey();
			else if (call.equals("Login")) answer = login(data);
			else answer = transaction(call, data);
		} catch (RuntimeException e) {
			answer = refusal(50, "Bad request: " + e.getMessage());
		}
		if (call.equals("Payment") && paymentDelayMillis > 0) {
			try {
				Thread.sleep(paymentDelayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		byte[] body = URLEncoder.encode(answer.toString(), "UTF-8").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static JsonObject refusal(int code, String desc) {
		return new JsonObject().put("Status", "F").put("ErrorCode", code).put("ErrorDesc", desc)
				.put("SecureData", "").put("HashDigest", ServiceKeySet.getSHA256String(desc));
	}

	private static String now() {
		return dateTime(System.currentTimeMillis());
	}

	private static String dateTime(long millis) {
		return new SimpleDateFormat(SessionManager.DATE_FORMAT).format(new Date(millis));
	}

	private static String text(JsonObject json, String key) {
		String value = getJsonString(json, key);
		return value == null ? "" : value;
	}

	private static BigDecimal amount(JsonObject json, String key) throws Refusal {
		try {
			return new BigDecimal(text(json, key));
		} catch (NumberFormatException e) {
			throw new Refusal(50, "Bad " + key);
		}
	}

	private static String plain(BigDecimal value) {
		return value.stripTrailingZeros().toPlainString();
	}

	private synchronized JsonObject bankKey() {
		return new JsonObject().put("Status", "").put("ErrorCode", 0).put("BankPKey", publicKey)
				.put("BankPKeyVersion", keyVersion);
	}

	private synchronized JsonObject login(JsonObject data) {
		String password;
		try {
			password = RsaStringCipher.decrypt(text(data, "SDKPWD"), privateKey);
		} catch (EZPaymentExceptions.EZPExceptionDataPrepareFailed e) {
			password = null;
		}
		JsonObject answer;
		String[] account = null;
		for (String[] a : ACCOUNTS)
			if (a[2].equals(text(data, "SDKUser")) && a[1].equals(text(data, "StoreID"))) account = a;
		if (password == null) {
			answer = refusal(21, "Password not sealed with the current gateway key");
		} else if (account == null || !account[3].equals(password)) {
			answer = refusal(20, "Wrong account or password");
		} else {
			try {
				String key = PayloadCipher.generateKey();
				String sessionId = UUID.randomUUID().toString();
				long expire = System.currentTimeMillis() + sessionMillis;
				answer = new JsonObject().put("Status", "").put("ErrorCode", 0).put("SessionID", sessionId)
						.put("AESKey", RsaStringCipher.encrypt(key, text(data, "SDKPKey")))
						.put("AESKeyExpireDT", dateTime(expire));
				sessions.put(sessionId, new Session(account, key, expire));
			} catch (EZPaymentExceptions.EZPExceptionDataPrepareFailed e) {
				answer = refusal(22, "SDKPKey unusable");
			}
		}
		return answer.put("CurrentBankPKeyVersion", keyVersion);
	}

	private JsonObject transaction(String call, JsonObject data) {
		String sessionId = text(data, "SessionID");
		Session session = sessions.get(sessionId);
		if (session == null) return refusal(10, "Unknown session");
		if (System.currentTimeMillis() >= session.expireMillis) {
			sessions.remove(sessionId);
			return refusal(11, "Session expired");
		}
		String secureData = text(data, "SecureData");
		if (!ServiceKeySet.getSHA256String(secureData + sessionId).equals(text(data, "HashDigest")))
			return refusal(30, "HashDigest mismatch");
		String plain = PayloadCipher.decryptText(secureData, session.key);
		if (plain == null) return refusal(31, "SecureData unreadable");
		try {
			JsonObject request = new JsonObject(URLDecoder.decode(plain, "UTF-8"));
			String store = session.account[1];
			if (!store.equals(text(request, "StoreID"))) throw new Refusal(32, "StoreID is not the session's");
			JsonObject result = new JsonObject();
			String status;
			synchronized (orders) {
				status = serve(call, request, session.account, result);
			}
			String sealed = PayloadCipher.encryptText(padToBlock(urlEncode(result.toString())), session.key);
			return new JsonObject().put("Status", status).put("ErrorCode", 0).put("SecureData", sealed)
					.put("HashDigest", ServiceKeySet.getSHA256String(sealed));
		} catch (Refusal r) {
			return refusal(r.code, r.getMessage());
		} catch (IOException e) {
			return refusal(50, "Bad request");
		}
	}

	private JsonObject order(String[] account, JsonObject request) throws Refusal {
		JsonObject order = orders.get(orderKey(account, text(request, "OrderNo")));
		if (order == null) throw new Refusal(40, "Unknown order " + text(request, "OrderNo"));
		return order;
	}

	/** Orders are kept per store. */
	private static String orderKey(String[] account, String orderNo) {
		return account[1] + "/" + orderNo;
	}

	private static void copy(JsonObject from, JsonObject to) {
		for (java.util.Iterator<String> it = from.keys(); it.hasNext();) {
			String key = it.next();
			to.put(key, from.get(key));
		}
	}

	private static JsonArray offers() {
		JsonArray offers = new JsonArray();
		String[][] table = { { "COUPON", "OFF10", "AMOUNT", "10", "10 off" }, { "POINTS", "PCT5", "PERCENT", "5", "5% off" } };
		for (String[] o : table)
			offers.put(new JsonObject().put("Catalog", o[0]).put("Publisher", "stand-in").put("GroupID", "G1")
					.put("BarCode", o[1]).put("DiscountType", o[2]).put("Discount", o[3])
					.put("ExpireDT", "20991231235959").put("Title", o[4]).put("Info", "").put("Icon", "")
					.put("MultiUseInOneGroup", "N").put("MultiUse", "N").put("UseCondition", ""));
		return offers;
	}

	private String serve(String call, JsonObject request, String[] account, JsonObject result) throws Refusal {
		switch (call) {
		case "Payment":
			return pay(request, account, result);
		case "Query":
			copy(order(account, request), result);
			return "";
		case "QueryOrders": {
			String begin = text(request, "BeginDT"), end = text(request, "EndDT");
			List<JsonObject> found = new ArrayList<>();
			for (JsonObject o : orders.values()) {
				String dt = text(o, "OrderDT");
				if (text(o, "StoreID").equals(account[1]) && dt.compareTo(begin) >= 0 && dt.compareTo(end) <= 0)
					found.add(o);
			}
			found.sort((a, b) -> (text(a, "OrderDT") + text(a, "OrderNo")).compareTo(text(b, "OrderDT") + text(b, "OrderNo")));
			int from = text(request, "RowIndex").isEmpty() ? 0 : amount(request, "RowIndex").intValue();
			int size = text(request, "PageSize").isEmpty() ? 10 : amount(request, "PageSize").intValue();
			JsonArray page = new JsonArray();
			for (int i = Math.max(from, 0); i < found.size() && i < from + size; i++) page.put(found.get(i));
			result.put("TotalCount", found.size()).put("Orders", page);
			return "";
		}
		case "QueryForex": {
			BigDecimal amount = amount(request, "Amount");
			String rate = RATES.get(text(request, "Currency"));
			if (rate == null) throw new Refusal(44, "Unknown currency " + text(request, "Currency"));
			result.put("ExchangeRate", rate).put("ExchangeAmount", plain(amount.multiply(new BigDecimal(rate))));
			return "";
		}
		case "QueryRefundableActions": {
			JsonObject order = order(account, request);
			BigDecimal left = left(order);
			boolean paid = text(order, "OrderStatus").equals("PAID");
			boolean untouched = amount(order, "RefundOrderAmount").signum() == 0;
			result.put("OrderNo", text(order, "OrderNo")).put("OrderDT", text(order, "OrderDT"))
					.put("IsCancelActionEnable", paid && untouched ? "Y" : "N")
					.put("IsRefundActionEnable", left.signum() > 0 ? "Y" : "N")
					.put("RefundMax", plain(left)).put("RefundMin", left.signum() > 0 ? "1" : "0");
			return "";
		}
		case "Refund": {
			JsonObject order = order(account, request);
			BigDecimal refund = amount(request, "RefundOrderAmount");
			if (refund.signum() <= 0) throw new Refusal(50, "Bad RefundOrderAmount");
			if (refund.compareTo(left(order)) > 0) throw new Refusal(41, "Refund past what is left of the order");
			BigDecimal refunded = amount(order, "RefundOrderAmount").add(refund);
			order.put("RefundOrderAmount", plain(refunded))
					.put("OrderStatus", left(order).signum() == 0 ? "REFUNDED" : "PARTIAL_REFUNDED");
			result.put("OrderNo", text(order, "OrderNo")).put("OrderDT", text(order, "OrderDT"))
					.put("BankRefundOrderNo", "BR" + serial.incrementAndGet()).put("BankRefundOrderDT", now())
					.put("WalletOrderNo", text(order, "WalletOrderNo"))
					.put("RefundOrderCurrency", text(order, "OrderCurrency")).put("RefundOrderAmount", plain(refund))
					.put("RealRefundOrderAmount", plain(refund)).put("BankCurrency", "TWD");
			return "";
		}
		case "Cancel": {
			JsonObject order = order(account, request);
			if (!text(order, "OrderStatus").equals("PAID") || amount(order, "RefundOrderAmount").signum() != 0)
				throw new Refusal(42, "Order can't be cancelled");
			order.put("OrderStatus", "CANCELLED");
			result.put("OrderNo", text(order, "OrderNo")).put("OrderDT", text(order, "OrderDT"))
					.put("BankOrderNo", text(order, "BankOrderNo"))
					.put("BankCancelOrderNo", "BC" + serial.incrementAndGet()).put("BankCancelOrderDT", now())
					.put("WalletOrderNo", text(order, "WalletOrderNo"));
			return "";
		}
		default:
			throw new Refusal(50, "Unknown call " + call);
		}
	}

	private static BigDecimal left(JsonObject order) throws Refusal {
		return text(order, "OrderStatus").equals("CANCELLED") ? BigDecimal.ZERO
				: amount(order, "RealOrderAmount").subtract(amount(order, "RefundOrderAmount"));
	}

	private String pay(JsonObject request, String[] account, JsonObject result) throws Refusal {
		String orderNo = text(request, "OrderNo");
		if (orderNo.isEmpty()) throw new Refusal(50, "No OrderNo");
		if (orders.containsKey(orderKey(account, orderNo))) throw new Refusal(43, "OrderNo " + orderNo + " already used");
		String currency = text(request, "OrderCurrency").isEmpty() ? "TWD" : text(request, "OrderCurrency");
		String rate = RATES.get(currency);
		if (rate == null) throw new Refusal(44, "Unknown currency " + currency);
		BigDecimal amount = amount(request, "OrderAmount");
		String approaches = text(request, "PayApproaches");
		if (approaches.isEmpty()) {
			result.put("PayApproaches", offers());
			return "C";
		}
		BigDecimal real = amount;
		JsonArray offers = offers();
		for (String chosen : approaches.equals("none") ? new String[0] : approaches.split("\\|")) {
			JsonObject offer = null;
			for (int i = 0; i < offers.length(); i++) {
				JsonObject o = offers.getJsonObject(i);
				if (chosen.equals(text(o, "BarCode") + "@" + text(o, "Catalog"))) offer = o;
			}
			if (offer == null) throw new Refusal(45, "Unknown pay approach " + chosen);
			BigDecimal discount = amount(offer, "Discount");
			real = real.subtract(text(offer, "DiscountType").equals("PERCENT")
					? real.multiply(discount).movePointLeft(2) : discount).max(BigDecimal.ZERO);
		}
		String bankNo = "BK" + serial.incrementAndGet(), now = now();
		JsonObject order = new JsonObject().put("StoreID", account[1]).put("OrderNo", orderNo)
				.put("OrderDT", text(request, "OrderDT").isEmpty() ? now : text(request, "OrderDT"))
				.put("OrderTitle", text(request, "OrderTitle")).put("OrderDesc", text(request, "OrderDesc"))
				.put("OrderCurrency", currency).put("OrderAmount", plain(amount)).put("RealOrderAmount", plain(real))
				.put("BankOrderNo", bankNo).put("BankOrderDT", now).put("WalletOrderNo", "W" + bankNo)
				.put("WalletOrderDT", now).put("BuyerID", text(request, "BuyerID")).put("BuyerWallet", account[0])
				.put("BankCurrency", "TWD").put("Store2BankExRate", rate).put("WalletCurrency", "TWD")
				.put("RealWalletAmount", plain(real.multiply(new BigDecimal(rate))))
				.put("RefundOrderAmount", "0").put("OrderStatus", "PAID")
				.put("Coupons", approaches.equals("none") ? "" : approaches);
		orders.put(orderKey(account, orderNo), order);
		copy(order, result);
		return "";
	}
}
