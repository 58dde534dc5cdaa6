/*
 * Payment response type inheriting approach parsing and the two-step check unchanged.
 */
package taldanor.objs;

public class POSSDKPaymentResponse extends _S_POSSDKPaymentResponse {

}
