/*
 * Reads the answer to a refundable-actions query from the inherited json object. Every getter
 * returns raw text, so the two IsXxxActionEnable values and the RefundMin and RefundMax limits
 * must be parsed by the caller before any comparison.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKQueryRefundableActionsResponse  extends GatewayResponse
{

    public String getSessionID() {
        return getJsonString(json,"SessionID");
    }
    public String getReqParam()  { return getJsonString(json,"ReqParam"); }
    public String getOrderNo() { return getJsonString(json,"OrderNo"); }
    public String getOrderDT() { return getJsonString(json,"OrderDT"); }
    public String getIsCancelActionEnable() { return getJsonString(json,"IsCancelActionEnable"); }
    public String getIsRefundActionEnable() { return getJsonString(json,"IsRefundActionEnable"); }
    public String getRefundMax() { return getJsonString(json,"RefundMax"); }
    public String getRefundMin() { return getJsonString(json,"RefundMin"); }
}
