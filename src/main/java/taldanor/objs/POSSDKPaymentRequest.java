/*
 * Payment request type that adds nothing and inherits all behaviour from _S_POSSDKPaymentRequest.
 */
package taldanor.objs;

public class POSSDKPaymentRequest extends _S_POSSDKPaymentRequest {

}
