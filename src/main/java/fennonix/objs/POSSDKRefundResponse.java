/*
 * Exposes a refund result held in the inherited json object. Every getter passes a fixed key to
 * getJsonString and returns its String unchanged. This covers the order and refund identifiers on
 * the bank and wallet sides, the refund amounts in store, bank and wallet currencies with their
 * rates, and the buyer wallet details.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKRefundResponse extends GatewayResponse
{

    public String getReqParam() {
        return getJsonString(json,"ReqParam");
    }
    public String getOrderNo() {
        return getJsonString(json,"OrderNo");
    }
    public String getOrderDT() {
        return getJsonString(json,"OrderDT");
    }
    /**
     * Bank-side refund number and time are read under their own keys, distinct from the store's
     * OrderNo and OrderDT.
     */
    public String getBankRefundOrderNo() {
        return getJsonString(json,"BankRefundOrderNo");
    }
    public String getBankRefundOrderDT() {
        return getJsonString(json,"BankRefundOrderDT");
    }
    public String getWalletOrderNo() {
        return getJsonString(json,"WalletOrderNo");
    }
    public String getWalletRefundOrderDT() {
        return getJsonString(json,"WalletRefundOrderDT");
    }
    /**
     * RefundOrderAmount and RealRefundOrderAmount are separate keys. Each comes back as text, and
     * no arithmetic links them here.
     */
    public String getRefundOrderCurrency() {
        return getJsonString(json,"RefundOrderCurrency");
    }
    public String getRefundOrderAmount() {
        return getJsonString(json,"RefundOrderAmount");
    }
    public String getRealRefundOrderAmount() {
        return getJsonString(json,"RealRefundOrderAmount");
    }
    public String getBankCurrency() {
        return getJsonString(json,"BankCurrency");
    }
    /**
     * The bank refund rate and RealBankRefundAmount are returned as strings, so checking one
     * against the other requires parsing both.
     */
    public String getStore2BankRefundExRate() {
        return getJsonString(json,"Store2BankRefundExRate");
    }
    public String getRealBankRefundAmount() {
        return getJsonString(json,"RealBankRefundAmount");
    }
    public String getWalletCurrency() {
        return getJsonString(json,"WalletCurrency");
    }
    /**
     * The wallet side has its own currency, exchanged amount and real amount, each under a
     * separate key.
     */
    public String getWalletRefundExAmount() {
        return getJsonString(json,"WalletRefundExAmount");
    }
    public String getRealWalletRefundAmount() {
        return getJsonString(json,"RealWalletRefundAmount");
    }
    /**
     * The buyer wallet getters use the same key names as on the query and payment responses.
     */
    public String getBuyerWalletUserID() {
        return getJsonString(json,"BuyerWalletUserID");
    }
    public String getBuyerWalletLoginID() {
        return getJsonString(json,"BuyerWalletLoginID");
    }
    public String getBuyerWalletBalance() {
        return getJsonString(json,"BuyerWalletBalance");
    }
}
