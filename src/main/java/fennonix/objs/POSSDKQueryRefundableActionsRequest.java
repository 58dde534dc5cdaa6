/*
 * Holds the inputs for asking which refund actions an order allows. Store, terminal, order time,
 * order number and timeout are each written into the inherited json object under a fixed key by
 * their own setter.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKQueryRefundableActionsRequest extends GatewayResponse
{
    public void setStoreID(String v) {
        try {
            json.put("StoreID",v);
        } catch (Exception e) {
        }
    }
    public void setTermID(String v) {
        try {
            json.put("TermID",v);
        } catch (Exception e) {
        }
    }
    /**
     * Order time and number together name the order being asked about.
     */
    public void setOrderDT(String v) {
        try {
            json.put("OrderDT",v);
        } catch (Exception e) {
        }
    }
    public void setOrderNo(String v) {
        try {
            json.put("OrderNo",v);
        } catch (Exception e) {
        }
    }
    public void setTimeout(String v) {
        try {
            json.put("Timeout",v);
        } catch (Exception e) {
        }
    }
}
