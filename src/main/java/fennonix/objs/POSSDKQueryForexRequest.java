/*
 * Sets up an exchange-rate query. The setters write store, terminal, amount, currency and timeout
 * into the inherited json object under fixed keys.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKQueryForexRequest  extends GatewayResponse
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
     * Amount is taken as a String, so number format and rounding are the caller's choice; nothing
     * is checked or converted here.
     */
    public void setAmount(String v) {
        try {
            json.put("Amount",v);
        } catch (Exception e) {
        }
    }
    public void setCurrency(String v) {
        try {
            json.put("Currency",v);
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
