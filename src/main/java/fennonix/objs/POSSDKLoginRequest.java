/*
 * Fills the body of a login call. Each setter writes its String argument into the inherited json
 * object under one fixed key, covering store, terminal, SDK user, password and key. The class
 * defines no getters of its own.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKLoginRequest  extends GatewayResponse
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
    public void setSDKUser(String v) {
        try {
            json.put("SDKUser",v);
        } catch (Exception e) {
        }
    }
    public void setSDKPWD(String v) {
        try {
            json.put("SDKPWD",v);
        } catch (Exception e) {
        }
    }
    public void setSDKPKey(String v) {
        try {
            json.put("SDKPKey",v);
        } catch (Exception e) {
        }
    }
}
