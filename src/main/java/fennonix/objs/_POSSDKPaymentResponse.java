/*
 * Exposes a payment result held in the inherited json object. Each getter hands one fixed key to
 * getJsonString and returns the String unchanged. This covers session and order identifiers, the
 * bank and wallet sides, the order amount and its currency conversions, receipt text, buyer wallet
 * details, extra info and coupons.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class _POSSDKPaymentResponse extends GatewayResponse
{
    /**
     * The session ID is read under the same SessionID key as on the login response.
     */
    public String getSessionID() {
        return getJsonString(json,"SessionID");
    }
    public String getReqParam() {
        return getJsonString(json,"ReqParam");
    }
    public String getOrderNo() {
        return getJsonString(json,"OrderNo");
    }
    public String getOrderDT() {
        return getJsonString(json,"OrderDT");
    }
    public String getBuyerWallet() {
        return getJsonString(json,"BuyerWallet");
    }
    public String getBuyerID() {
        return getJsonString(json,"BuyerID");
    }
    public String getBankOrderNo() {
        return getJsonString(json,"BankOrderNo");
    }
    public String getBankOrderDT() {
        return getJsonString(json,"BankOrderDT");
    }
    public String getWalletOrderNo() {
        return getJsonString(json,"WalletOrderNo");
    }
    public String getWalletOrderDT() {
        return getJsonString(json,"WalletOrderDT");
    }
    /**
     * OrderCurrency, BankCurrency and WalletCurrency are separate keys, so each amount must be
     * read with its own currency.
     */
    public String getOrderCurrency() {
        return getJsonString(json,"OrderCurrency");
    }
    public String getOrderAmount() {
        return getJsonString(json,"OrderAmount");
    }
    public String getBankCurrency() {
        return getJsonString(json,"BankCurrency");
    }
    /**
     * The store-to-bank rate and RealOrderAmount come back as text; any check relating them needs
     * parsing first.
     */
    public String getStore2BankExRate() {
        return getJsonString(json,"Store2BankExRate");
    }
    public String getRealOrderAmount() {
        return getJsonString(json,"RealOrderAmount");
    }
    public String getWalletCurrency() {
        return getJsonString(json,"WalletCurrency");
    }
    public String getRealWalletAmount() {
        return getJsonString(json,"RealWalletAmount");
    }
    /**
     * Receipt and memo text are returned exactly as stored, with no formatting here.
     */
    public String getReceiptDesc() {
        return getJsonString(json,"ReceiptDesc");
    }
    public String getMemo() {
        return getJsonString(json,"Memo");
    }
    public String getBuyerWalletUserID() {
        return getJsonString(json,"BuyerWalletUserID");
    }
    public String getBuyerWalletLoginID() {
        return getJsonString(json,"BuyerWalletLoginID");
    }
    public String getBuyerWalletBalance() {
        return getJsonString(json,"BuyerWalletBalance");
    }
    /**
     * Reads the OrderExtraInfo key, the same name the payment request's setOrderExtraInfo writes.
     */
    public String getOrderExtraInfo() {
        return getJsonString(json,"OrderExtraInfo");
    }
    /**
     * Coupons is returned as one String, which the caller must split or parse if it holds several
     * entries.
     */
    public String getCoupons() {
        return getJsonString(json,"Coupons");
    }
}
