/*
 * Builds the body of a cancel call. Each setter writes its String argument into the json object
 * inherited from GatewayResponse under one fixed key, and getStoreID reads one of those keys back
 * through the inherited getJsonString helper.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKCancelRequest  extends GatewayResponse
{
  /*
    "StoreID":"",
    "TermID":"",
    "OrderDT":"",
    "OrderNo":"",
    "CancelOrderDT":"",
    "Timeout":""
     */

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
    public void setCancelOrderDT(String v) {
        try {
            json.put("CancelOrderDT",v);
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
     * Reads the same StoreID key that setStoreID writes, so a caller can check the store value
     * after setting it.
     */
    public String getStoreID() { return getJsonString(json,"StoreID"); }
}
