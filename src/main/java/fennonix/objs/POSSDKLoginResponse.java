/*
 * Reads a login result. Each getter returns the text stored under one fixed key of the inherited
 * json object: session ID, two bank key versions, and an AES key with its expiry time.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKLoginResponse extends GatewayResponse
{

    public String getSessionID() { return getJsonString(json,"SessionID"); }
    public String getReqBankPKeyVersion() { return getJsonString(json,"ReqBankPKeyVersion"); }
    public String getCurrentBankPKeyVersion() { return getJsonString(json,"CurrentBankPKeyVersion"); }
    public String getAESKey() { return getJsonString(json,"AESKey"); }
    public String getAESKeyExpireDT() { return getJsonString(json,"AESKeyExpireDT"); }
}
