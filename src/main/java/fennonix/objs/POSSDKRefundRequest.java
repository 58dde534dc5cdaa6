/*
 * Fills the body of a refund call. Each setter writes its String argument into the inherited json
 * object under one fixed key. The request carries the original order's store, terminal, time and
 * number, along with the refund's own number, time, amount, reason and timeout.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKRefundRequest  extends GatewayResponse
{

    public void setStoreID(String v) {
        try {
            json.put("StoreID",v);
        } catch (Exception e) {
        }
    }
    // 要查詢訂單序號終端機代號
    public void setOrderTermID(String v) {
        try {
            json.put("OrderTermID",v);
        } catch (Exception e) {
        }
    }
    /**
     * SendDataTermID is a separate key from OrderTermID. The terminal sending the refund can
     * therefore differ from the one that took the order, and both must be set independently.
     */
    public void setSendDataTermID(String v) {
        try {
            json.put("SendDataTermID",v);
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
    public void setRefundOrderNo(String v) {
        try {
            json.put("RefundOrderNo",v);
        } catch (Exception e) {
        }
    }
    public void setRefundOrderDT(String v) {
        try {
            json.put("RefundOrderDT",v);
        } catch (Exception e) {
        }
    }
    /**
     * The refund amount is passed as text, so its format and any limit checks against RefundMin or
     * RefundMax are left to the caller.
     */
    public void setRefundOrderAmount(String v) {
        try {
            json.put("RefundOrderAmount",v);
        } catch (Exception e) {
        }
    }
    /**
     * The reason is stored as given, with no length or content check here.
     */
    public void setRefundReason(String v) {
        try {
            json.put("RefundReason",v);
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
