/*
 * Reads only the TotalCount key of an order list result, returned as text.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class __POSSDKQueryOrdersResponse  extends GatewayResponse
{
    public String getTotalCount() {
        return getJsonString(json,"TotalCount");
    }
}
