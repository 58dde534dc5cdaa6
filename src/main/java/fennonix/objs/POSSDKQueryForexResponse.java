/*
 * Reads an exchange query result as text: the ReqParam value, the exchange rate and the exchange
 * amount.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKQueryForexResponse extends GatewayResponse
{
    public String getReqParam() { return getJsonString(json,"ReqParam"); }
    public String getExchangeRate() { return getJsonString(json,"ExchangeRate"); }
    public String getExchangeAmount() { return getJsonString(json,"ExchangeAmount"); }
}
