/*
 * Builds the body of a payment call in the inherited json object. It has one setter per field,
 * covering store and terminal, buyer, order identity, amount and description, location, product
 * details, wallet and payment choices, pay approaches, coupons and timeout. Each setter writes its
 * String argument under one fixed key. Three getters read back the buyer ID, order currency and
 * order number keys.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class _POSSDKPaymentRequest  extends GatewayResponse
{


    /**
     * Store and terminal are written under the same StoreID and TermID keys used by the other
     * request classes.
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
    public void setBuyerID(String v) {
        try {
            json.put("BuyerID",v);
        } catch (Exception e) {
        }
    }
    public void setOrderNo(String v) {
        try {
            json.put("OrderNo",v);
        } catch (Exception e) {
        }
    }
    public void setOrderCurrency(String v) {
        try {
            json.put("OrderCurrency",v);
        } catch (Exception e) {
        }
    }
    /**
     * Amount and currency go in as text; no format or range check is done here.
     */
    public void setOrderAmount(String v) {
        try {
            json.put("OrderAmount",v);
        } catch (Exception e) {
        }
    }
    public void setOrderDT(String v) {
        try {
            json.put("OrderDT",v);
        } catch (Exception e) {
        }
    }
    public void setOrderTitle(String v) {
        try {
            json.put("OrderTitle",v);
        } catch (Exception e) {
        }
    }
    public void setOrderDesc(String v) {
        try {
            json.put("OrderDesc",v);
        } catch (Exception e) {
        }
    }
    /**
     * ProductQuantity is a String like every other field, so a count such as 2 must be passed as
     * "2".
     */
    public void setProductQuantity(String v) {
        try {
            json.put("ProductQuantity",v);
        } catch (Exception e) {
        }
    }
    public void setOrderExtraInfo(String v) {
        try {
            json.put("OrderExtraInfo",v);
        } catch (Exception e) {
        }
    }
    /**
     * Longitude and latitude are stored as separate text values. No range check is made, so a
     * value such as "200" is kept as given.
     */
    public void setOrderLongitude(String v) {
        try {
            json.put("OrderLongitude",v);
        } catch (Exception e) {
        }
    }
    public void setOrderLatitude(String v) {
        try {
            json.put("OrderLatitude",v);
        } catch (Exception e) {
        }
    }
    /**
     * ProductInfo takes one String, so any structured product list must already be serialized by
     * the caller.
     */
    public void setProductInfo(String v) {
        try {
            json.put("ProductInfo",v);
        } catch (Exception e) {
        }
    }
    public void setBuyerWallet(String v) {
        try {
            json.put("BuyerWallet",v);
        } catch (Exception e) {
        }
    }
    public void setBuyerPaymentType(String v) {
        try {
            json.put("BuyerPaymentType",v);
        } catch (Exception e) {
        }
    }
    public void setBuyerTransferType(String v) {
        try {
            json.put("BuyerTransferType",v);
        } catch (Exception e) {
        }
    }
    /**
     * PayApproaches and Coupons each take a single String. Several entries must be combined into
     * one value before calling.
     */
    public void setPayApproaches(String v) {
        try {
            json.put("PayApproaches",v);
        } catch (Exception e) {
        }
    }
    public void setCoupons(String v) {
        try {
            json.put("Coupons",v);
        } catch (Exception e) {
        }
    }
    /**
     * The timeout is stored as text with no unit or range check.
     */
    public void setTimeout(String v) {
        try {
            json.put("Timeout",v);
        } catch (Exception e) {
        }
    }
    /**
     * Reads back the BuyerID key written by setBuyerID.
     */
    public String getBuyerID()  {
        return getJsonString(json,"BuyerID");
    }
    /**
     * Reads back the OrderCurrency key written by setOrderCurrency.
     */
    public String getOrderCurrency()  {
        return getJsonString(json,"OrderCurrency");
    }
    /**
     * Reads back the OrderNo key written by setOrderNo.
     */
    public String getOrderNo()  {
        return getJsonString(json,"OrderNo");
    }
}
