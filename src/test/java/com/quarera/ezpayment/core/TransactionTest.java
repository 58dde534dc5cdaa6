/*
 * Drives each transaction call of EZPayment against the fixture's gateway and checks the answers
 * and the reason and raw code left in EZPayment. The helpers build the request for one call and
 * send it with an empty wallet and buyer ID EZ1, which the ezwallet rule matches. All tests of the
 * class share the gateway and its order book, so each test makes new order numbers and restores
 * any delay it changes.
 */
package com.quarera.ezpayment.core;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import fennonix.objs.POSSDKCancelRequest;
import fennonix.objs.POSSDKPayApproach;
import fennonix.objs.POSSDKQueryForexRequest;
import fennonix.objs.POSSDKQueryForexResponse;
import fennonix.objs.POSSDKQueryRefundableActionsRequest;
import fennonix.objs.POSSDKQueryRefundableActionsResponse;
import fennonix.objs.POSSDKQueryRequest;
import fennonix.objs.POSSDKQueryResponse;
import fennonix.objs.POSSDKRefundRequest;
import taldanor.objs.POSSDKPaymentRequest;
import taldanor.objs.POSSDKPaymentResponse;
import taldanor.objs.POSSDKQueryOrdersRequest;
import taldanor.objs.POSSDKQueryOrdersResponse;

public class TransactionTest extends GatewayFixture {

	private static POSSDKPaymentResponse pay(EZPayment ezp, POSSDKPaymentRequest request) throws Exception {
		POSSDKPaymentResponse paid = ezp.payment(request);
		// The gateway's reason is the assertion message, so a failure shows why the payment was
		// refused.
		assertTrue(ezp.getErrorReason(), paid.isSuccess());
		return paid;
	}

	private static POSSDKQueryResponse query(EZPayment ezp, String orderNo, String wallet, String buyerId) throws Exception {
		POSSDKQueryRequest request = new POSSDKQueryRequest();
		request.setOrderNo(orderNo);
		return ezp.query(request, wallet, buyerId);
	}

	private static POSSDKQueryRefundableActionsResponse refundable(EZPayment ezp, String orderNo) throws Exception {
		POSSDKQueryRefundableActionsRequest request = new POSSDKQueryRefundableActionsRequest();
		request.setOrderNo(orderNo);
		return ezp.queryRefundableActions(request, "", "EZ1");
	}

	private static boolean refund(EZPayment ezp, String orderNo, String amount) throws Exception {
		POSSDKRefundRequest request = new POSSDKRefundRequest();
		request.setOrderNo(orderNo);
		// Each refund needs its own refund order number; nanoTime keeps them apart.
		request.setRefundOrderNo("R" + System.nanoTime());
		request.setRefundOrderAmount(amount);
		return ezp.refund(request, "", "EZ1").isSuccess();
	}

	private static boolean cancel(EZPayment ezp, String orderNo) throws Exception {
		POSSDKCancelRequest request = new POSSDKCancelRequest();
		request.setOrderNo(orderNo);
		return ezp.cancel(request, "", "EZ1").isSuccess();
	}

	@Test
	public void paymentAnswersWithThePaidOrderAndQueryReadsItBack() throws Exception {
		EZPayment ezp = ready();
		POSSDKPaymentRequest request = order("EZ1", "120");
		POSSDKPaymentResponse paid = pay(ezp, request);
		assertEquals(request.getOrderNo(), paid.getOrderNo());
		assertEquals("120", paid.getRealOrderAmount());
		assertTrue(paid.getBankOrderNo().startsWith("BK"));
		// payment does not stop at the offered approaches: no two-step answer, and the full 120 is
		// charged.
		assertFalse(paid.isTwoStep());

		POSSDKQueryResponse order = query(ezp, request.getOrderNo(), "", "EZ1");
		assertTrue(order.isSuccess());
		assertEquals("PAID", order.getOrderStatus());
		assertEquals(paid.getBankOrderNo(), order.getBankOrderNo());
		assertEquals("0", order.getRefundOrderAmount());
	}

	@Test
	public void twoStepPaymentOffersApproachesAndFinishesWithTheChosenOne() throws Exception {
		EZPayment ezp = ready();
		POSSDKPaymentRequest request = order("EZ1", "200");
		// Sent without an approach, the first call only returns the offers; the order is not
		// charged yet.
		POSSDKPaymentResponse offer = ezp.paymentWithTwoStep(request);
		assertTrue(offer.isTwoStep());
		List<POSSDKPayApproach> approaches = offer.getPayApproaches();
		assertEquals(2, approaches.size());
		// The gateway offers a fixed amount off and a percentage off, in that order; the second is
		// 5 percent.
		POSSDKPayApproach percent = approaches.get(1);
		assertEquals("PERCENT", percent.getDiscountType());

		request.addPayApproache(percent);
		POSSDKPaymentResponse paid = ezp.paymentWithTwoStep(request);
		assertTrue(ezp.getErrorReason(), paid.isSuccess());
		assertFalse(paid.isTwoStep());
		// Five percent of 200 is 10, so 190 is charged, and the coupon is named as
		// BarCode@Catalog.
		assertEquals("190", paid.getRealOrderAmount());
		assertEquals("PCT5@POINTS", paid.getCoupons());
	}

	@Test
	public void aPaymentThatTimesOutIsCancelled() throws Exception {
		// A one-second timeout against a three-second delay of the payment answer makes the SDK
		// give up while the gateway has already recorded the order.
		EZPayment ezp = ready(configSet(gateway, 1));
		assertTrue(ezp.checkAccount(0));
		POSSDKPaymentRequest request = order("EZ1", "80");
		gateway.paymentDelayMillis = 3000;
		try {
			ezp.payment(request);
			fail("no timeout");
		} catch (EZPaymentExceptions.EZPExceptionNetworkTimeout expected) {
		} finally {
			// The delay is reset even if the test fails, since the gateway is shared.
			gateway.paymentDelayMillis = 0;
		}
		// Only a Cancel call sets CANCELLED, so the SDK has cancelled the order after the timeout.
		assertEquals("CANCELLED", query(ezp, request.getOrderNo(), "", "EZ1").getOrderStatus());
	}

	@Test
	public void queryOrdersPagesThroughTheOrdersOfARange() throws Exception {
		EZPayment ezp = ready();
		String[] orderNos = new String[3];
		for (int i = 0; i < 3; i++)
			orderNos[i] = pay(ezp, order("EZ1", "10", "2001010" + (i + 1) + "120000")).getOrderNo();
		POSSDKQueryOrdersRequest request = new POSSDKQueryOrdersRequest();
		request.setBeginDT("20010102000000");
		request.setEndDT("20010103235959");
		// The gateway sorts the found orders by OrderDT then OrderNo and counts RowIndex from
		// zero. Of the two found, [second, third], row 1 with page size 1 is the third order.
		request.setRowIndex("1");
		request.setPageSize("1");
		// The account is chosen by wallet name, with no buyer ID.
		POSSDKQueryOrdersResponse orders = ezp.queryOrders(request, "ezwallet", "");
		assertTrue(orders.isSuccess());
		assertEquals("2", orders.getTotalCount());
		assertEquals(1, orders.getOrders().size());
		assertEquals(orderNos[2], orders.getOrders().get(0).getOrderNo());
	}

	@Test
	public void queryForexConvertsAndRefusesAnUnknownCurrency() throws Exception {
		EZPayment ezp = ready();
		POSSDKQueryForexRequest request = new POSSDKQueryForexRequest();
		request.setAmount("10");
		request.setCurrency("USD");
		POSSDKQueryForexResponse forex = ezp.queryForex(request, "", "EZ1");
		assertEquals("31.5", forex.getExchangeRate());
		// 10 × 31.5 = 315.0, sent without trailing zeros as 315.
		assertEquals("315", forex.getExchangeAmount());
		request.setCurrency("XYZ");
		assertFalse(ezp.queryForex(request, "", "EZ1").isSuccess());
		// An unknown currency is refused with code 44.
		assertEquals("44", ezp.getErrorRawCode());
	}

	@Test
	public void refundsTakeWhatIsLeftAndNoMore() throws Exception {
		EZPayment ezp = ready();
		String orderNo = pay(ezp, order("EZ1", "120")).getOrderNo();
		POSSDKQueryRefundableActionsResponse actions = refundable(ezp, orderNo);
		assertEquals("Y", actions.getIsCancelActionEnable());
		assertEquals("Y", actions.getIsRefundActionEnable());
		// A paid order with nothing refunded can be cancelled or refunded up to its full 120.
		assertEquals("120", actions.getRefundMax());

		assertTrue(refund(ezp, orderNo, "20"));
		assertEquals("20", query(ezp, orderNo, "", "EZ1").getRefundOrderAmount());
		actions = refundable(ezp, orderNo);
		// After a partial refund, cancel is no longer offered and 120 − 20 = 100 is left.
		assertEquals("N", actions.getIsCancelActionEnable());
		assertEquals("100", actions.getRefundMax());

		// 101 is more than the 100 left, so the refund is refused with the gateway's reason.
		assertFalse(refund(ezp, orderNo, "101"));
		assertEquals("Refund past what is left of the order", ezp.getErrorReason());
		assertFalse(cancel(ezp, orderNo));
		assertTrue(refund(ezp, orderNo, "100"));
		// Refunding the last 100 leaves nothing, which turns the order REFUNDED and disables
		// further refunds.
		assertEquals("REFUNDED", query(ezp, orderNo, "", "EZ1").getOrderStatus());
		assertEquals("N", refundable(ezp, orderNo).getIsRefundActionEnable());
	}

	@Test
	public void cancelEndsAPaidOrderOnce() throws Exception {
		EZPayment ezp = ready();
		String orderNo = pay(ezp, order("EZ1", "60")).getOrderNo();
		assertTrue(cancel(ezp, orderNo));
		assertEquals("CANCELLED", query(ezp, orderNo, "", "EZ1").getOrderStatus());
		assertFalse(cancel(ezp, orderNo));
		// A second cancel is refused with code 42.
		assertEquals("42", ezp.getErrorRawCode());
		// A cancelled order has nothing left to refund.
		assertFalse(refund(ezp, orderNo, "1"));
	}

	@Test
	public void eachCallIsServedByTheAccountItsWalletOrBuyerIdNames() throws Exception {
		EZPayment ezp = ready();
		// BP77 matches bluepay's rule, so that account takes the order.
		String orderNo = pay(ezp, order("BP77", "30")).getOrderNo();
		assertEquals("bluepay", query(ezp, orderNo, "bluepay", null).getBuyerWallet());
		assertEquals("bluepay", query(ezp, orderNo, "", "BP1").getBuyerWallet());
		// Orders are kept per store, so the ezwallet account cannot find bluepay's order.
		assertFalse(query(ezp, orderNo, "", "EZ1").isSuccess());

		String fallback = pay(ezp, order("ZZ9", "30")).getBuyerWallet();
		// ZZ9 matches no rule, so the order goes to account 0.
		assertEquals(ezp.getAccountName(0), fallback);
	}

	@Test
	public void aRefusalLeavesTheGatewaysReasonAndCode() throws Exception {
		EZPayment ezp = ready();
		POSSDKQueryResponse answer = query(ezp, "NO-SUCH-ORDER", "", "EZ1");
		assertFalse(answer.isSuccess());
		assertEquals("Unknown order NO-SUCH-ORDER", ezp.getErrorReason());
		assertEquals("40", ezp.getErrorRawCode());
		// The refusal code is both in EZPayment and in the answer itself.
		assertEquals("40", answer.getErrorCode());

		POSSDKPaymentRequest twice = order("EZ1", "5");
		pay(ezp, twice);
		// A successful call sets the raw code to 0, so the earlier refusal's code does not linger.
		assertEquals("0", ezp.getErrorRawCode());
		assertFalse(ezp.payment(twice).isSuccess());
		// Paying the same order number again is refused with code 43.
		assertEquals("43", ezp.getErrorRawCode());
	}
}
