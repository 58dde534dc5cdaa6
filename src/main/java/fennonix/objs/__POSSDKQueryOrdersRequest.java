/*
 * Builds the body of an order list query. Store, terminal, a begin and end time, paging values and
 * timeout are each written into the inherited json object under a fixed key.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class __POSSDKQueryOrdersRequest  extends GatewayResponse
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
    public void setBeginDT(String v) {
        try {
            json.put("BeginDT",v);
        } catch (Exception e) {
        }
    }
    public void setEndDT(String v) {
        try {
            json.put("EndDT",v);
        } catch (Exception e) {
        }
    }
    /**
     * RowIndex and PageSize are passed as text, and this class does no range check. A PageSize of
     * "0" or a negative index is therefore stored unchanged.
     */
    public void setRowIndex(String v) {
        try {
            json.put("RowIndex",v);
        } catch (Exception e) {
        }
    }
    public void setPageSize(String v) {
        try {
            json.put("PageSize",v);
        } catch (Exception e) {
        }
    }
    /**
     * The timeout is stored as given, with no unit or bound check here.
     */
    public void setTimeout(String v) {
        try {
            json.put("Timeout",v);
        } catch (Exception e) {
        }
    }
}
