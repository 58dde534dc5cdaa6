/*
 * Gives each test class one StandInGateway, started before its tests and stopped after them.
 * Helpers write a config set that points at it, build an initialised EZPayment, find an account's
 * index by name and build payment requests. Config sets go into a temporary folder that lasts as
 * long as the class.
 */
package com.quarera.ezpayment.core;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import taldanor.objs.POSSDKPaymentRequest;

/** Starts the stand-in gateway for a test class and writes config sets that point at it. */
public abstract class GatewayFixture {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Port 0 lets the system pick a free port; configSet writes the gateway's actual URL into each
	 * config set.
	 */
	static StandInGateway gateway;
	/**
	 * Together with System.nanoTime, this makes every order number unique, even across tests that
	 * share the gateway's order book.
	 */
	private static final AtomicInteger serial = new AtomicInteger();

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = new StandInGateway(0);
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	/**
	 * Each call makes a new folder, so tests can change their set freely. The terminal ID is
	 * always POS-01.
	 */
	static String configSet(StandInGateway server, int timeout) throws Exception {
		File dir = folder.newFolder();
		server.writeConfig(dir, "POS-01", timeout);
		return dir.getPath();
	}

	static EZPayment ready(String dir) throws Exception {
		EZPayment ezp = new EZPayment();
		ezp.init(dir);
		return ezp;
	}

	static EZPayment ready() throws Exception {
		return ready(configSet(gateway, 5));
	}

	static int indexOf(EZPayment ezp, String name) {
		for (int i = 0; i < ezp.getAccounts(); i++)
			if (name.equals(ezp.getAccountName(i))) return i;
		throw new AssertionError(name);
	}

	/**
	 * No OrderTitle is set. The two-argument form uses one fixed OrderDT, which keeps these orders
	 * out of the date range used in queryOrders tests.
	 */
	static POSSDKPaymentRequest order(String buyerId, String amount, String orderDT) {
		POSSDKPaymentRequest request = new POSSDKPaymentRequest();
		request.setOrderNo("T" + serial.incrementAndGet() + "-" + System.nanoTime());
		request.setOrderDT(orderDT);
		request.setOrderCurrency("TWD");
		request.setOrderAmount(amount);
		request.setBuyerID(buyerId);
		return request;
	}

	static POSSDKPaymentRequest order(String buyerId, String amount) {
		return order(buyerId, amount, "20261217120000");
	}
}
