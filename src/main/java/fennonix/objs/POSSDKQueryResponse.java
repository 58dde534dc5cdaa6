/*
 * Exposes an order query result held in the inherited json object. It covers the order itself, its
 * bank and wallet sides, currencies and exchange rates, buyer and wallet details, status, store
 * appropriation and failure info. Every getter passes one fixed key to getJsonString and returns
 * the String unchanged, so amounts, rates and times all stay text. Callers parse them themselves,
 * and no getter checks that a field is present.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKQueryResponse extends GatewayResponse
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
    public String getBankOrderNo() {
        return getJsonString(json,"BankOrderNo");
    }
    /**
     * Bank and wallet sides each carry their own order number and time, read under separate keys
     * from the store's OrderNo and OrderDT.
     */
    public String getBankOrderDT() {
        return getJsonString(json,"BankOrderDT");
    }
    public String getWalletOrderNo() {
        return getJsonString(json,"WalletOrderNo");
    }
    public String getWalletOrderDT() {
        return getJsonString(json,"WalletOrderDT");
    }
    public String getOrderTitle() {
        return getJsonString(json,"OrderTitle");
    }
    public String getOrderDesc() {
        return getJsonString(json,"OrderDesc");
    }
    /**
     * OrderCurrency and BankCurrency are separate keys. Compare the two before treating
     * OrderAmount and the bank-side amount as the same unit.
     */
    public String getOrderCurrency() {
        return getJsonString(json,"OrderCurrency");
    }
    public String getOrderAmount() {
        return getJsonString(json,"OrderAmount");
    }
    /**
     * RealOrderAmount is a separate key from OrderAmount. Both are returned as text with no
     * arithmetic between them here.
     */
    public String getRealOrderAmount() {
        return getJsonString(json,"RealOrderAmount");
    }
    public String getBankCurrency() {
        return getJsonString(json,"BankCurrency");
    }
    /**
     * The store-to-bank and store-to-wallet rates are read as strings, so any conversion must be
     * done by the caller after parsing.
     */
    public String getStore2BankExRate() {
        return getJsonString(json,"Store2BankExRate");
    }
    public     String getStore2WalletExRate()  { return getJsonString(json,"Store2WalletExRate"); }
    public     String getWalletCurrency()  { return getJsonString(json,"WalletCurrency"); }
    public     String getRealWalletAmount()  { return getJsonString(json,"RealWalletAmount"); }
    public     String getRefundOrderAmount()  { return getJsonString(json,"RefundOrderAmount"); }
    /**
     * The buyer ID, wallet, transfer type and payment type read back keys with the same names used
     * by the payment request setters.
     */
    public     String getBuyerID()  { return getJsonString(json,"BuyerID"); }
    public     String getBuyerTransferType()  { return getJsonString(json,"BuyerTransferType"); }
    public     String getBuyerWallet()  { return getJsonString(json,"BuyerWallet"); }
    public     String getBuyerPaymentType()  { return getJsonString(json,"BuyerPaymentType"); }
    /**
     * Status fields come back as raw codes or text. Any mapping to meanings must be done by the
     * caller.
     */
    public     String getOrderStatus()  { return getJsonString(json,"OrderStatus"); }
    public     String getStoreApproprationStatus()  { return getJsonString(json,"StoreApproprationStatus"); }
    public     String getStoreApproprationDT()  { return getJsonString(json,"StoreApproprationDT"); }
    public     String getStoreApproprationNo()  { return getJsonString(json,"StoreApproprationNo"); }
    public     String getWalletWithdarwDT()  { return getJsonString(json,"WalletWithdarwDT"); }
    /**
     * The failure code and description are read under their own keys.
     */
    public     String getOrderFaileCode()  { return getJsonString(json,"OrderFaileCode"); }
    public     String getOrderFaileDesc()  { return getJsonString(json,"OrderFaileDesc"); }
    /**
     * The wallet user ID, login ID and balance getters share their key names with the same getters
     * on the refund and payment responses.
     */
    public     String getBuyerWalletUserID()  { return getJsonString(json,"BuyerWalletUserID"); }
    public     String getBuyerWalletLoginID()  { return getJsonString(json,"BuyerWalletLoginID"); }
    public     String getBuyerWalletBalance()  { return getJsonString(json,"BuyerWalletBalance"); }
}
