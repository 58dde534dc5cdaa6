/*
 * Exposes the fields of a cancel result as text. Each getter passes one fixed key to the inherited
 * getJsonString and returns its result with no parsing or checks, so values such as dates reach
 * callers unchanged for them to parse.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKCancelResponse extends GatewayResponse
{

    public String getReqParam() { return getJsonString(json,"ReqParam"); }
    public String getOrderNo() { return getJsonString(json,"OrderNo"); }
    public String getOrderDT() { return getJsonString(json,"OrderDT"); }
    /**
     * The bank and wallet getters mirror each other: order number, cancel number and cancel time,
     * each read under its own key.
     */
    public String getBankOrderNo() { return getJsonString(json,"BankOrderNo"); }
    public String getBankCancelOrderNo() { return getJsonString(json,"BankCancelOrderNo"); }
    public String getBankCancelOrderDT() { return getJsonString(json,"BankCancelOrderDT"); }
    public String getWalletOrderNo() { return getJsonString(json,"WalletOrderNo"); }
    public String getWalletCancelOrderNo() { return getJsonString(json,"WalletCancelOrderNo"); }
    public String getWalletCancelOrderDT() { return getJsonString(json,"WalletCancelOrderDT"); }

}
