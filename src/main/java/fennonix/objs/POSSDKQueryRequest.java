/*
 * Builds the body of an order query. Store, terminal, order time, order number and timeout are
 * written into the inherited json object under fixed keys.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKQueryRequest extends GatewayResponse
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
    /**
     * Reads back the StoreID key that setStoreID writes, returning whatever getJsonString gives
     * for it. This lets callers check the store on a request they have filled in.
     */
    public String getStoreID() {
        return getJsonString(json,"StoreID");
    }
}
