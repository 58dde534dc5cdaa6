/*
 * Request type that adds nothing to __POSSDKQueryOrdersRequest; all behaviour is inherited.
 */
package taldanor.objs;

import fennonix.objs.__POSSDKQueryOrdersRequest;

public class POSSDKQueryOrdersRequest extends __POSSDKQueryOrdersRequest {

}
