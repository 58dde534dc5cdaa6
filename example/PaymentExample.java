/*
 * Example: a POS program pays an order through EZPayment and reads it back by query.
 *
 *   mvn -q test-compile exec:java -Dexec.mainClass=PaymentExample -Dexec.args="CONFIG_DIR TERMINAL_ID"
 */
import java.text.SimpleDateFormat;
import java.util.Date;

import com.quarera.ezpayment.core.EZPayment;
import com.quarera.ezpayment.core.EZPaymentExceptions;

import fennonix.objs.POSSDKQueryRequest;
import fennonix.objs.POSSDKQueryResponse;
import taldanor.objs.POSSDKPaymentRequest;
import taldanor.objs.POSSDKPaymentResponse;

/**
 * Runs one sale end to end through the EZPayment client, in a fixed order: init with the config
 * directory from args[0], setTermID with args[1], payment, then query. It stops at the first step
 * that fails. The order number is "EX" plus the current epoch milliseconds, and the order time is
 * formatted as yyyyMMddHHmmss. The query sends the same orderNo, orderDT and buyer ID that the
 * payment used, with an empty string as its second argument, so it reads back the order just paid.
 * When init fails, or a response is null or not successful, the details come from getErrorReason
 * and getErrorRawCode on the client, not from the response.
 */
public class PaymentExample {
	public static void main(String[] args) throws Exception {
		EZPayment ezp = new EZPayment();
		try {
			ezp.init(args[0]);
		} catch (EZPaymentExceptions.EZPExceptionInitFailed e) {
			System.out.println("init failed: " + ezp.getErrorReason());
			return;
		}
		ezp.setTermID(args[1]);

		String orderNo = "EX" + System.currentTimeMillis();
		String orderDT = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String buyerId = "EZ1234567890";
		POSSDKPaymentRequest pay = new POSSDKPaymentRequest();
		pay.setOrderNo(orderNo);
		pay.setOrderDT(orderDT);
		pay.setOrderCurrency("TWD");
		pay.setOrderAmount("120");
		pay.setOrderTitle("Latte");
		pay.setBuyerID(buyerId);
		POSSDKPaymentResponse paid = ezp.payment(pay);
		if (paid == null || !paid.isSuccess()) {
			System.out.println("payment failed: " + ezp.getErrorReason() + " (" + ezp.getErrorRawCode() + ")");
			return;
		}
		System.out.println("paid: order " + paid.getOrderNo() + ", bank order " + paid.getBankOrderNo() + ", "
				+ paid.getRealOrderAmount() + " " + paid.getOrderCurrency() + " by " + paid.getBuyerWallet());

		POSSDKQueryRequest query = new POSSDKQueryRequest();
		query.setOrderNo(orderNo);
		query.setOrderDT(orderDT);
		POSSDKQueryResponse order = ezp.query(query, "", buyerId);
		if (order == null || !order.isSuccess()) {
			System.out.println("query failed: " + ezp.getErrorReason() + " (" + ezp.getErrorRawCode() + ")");
			return;
		}
		System.out.println("query: order " + order.getOrderNo() + " is " + order.getOrderStatus() + ", "
				+ order.getOrderAmount() + " " + order.getOrderCurrency() + ", refunded " + order.getRefundOrderAmount());
	}
}
