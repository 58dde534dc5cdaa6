/*
 * Gives read access to one pay-approach entry held in the inherited json object. Every getter
 * passes a fixed key to getJsonString and returns the String as given. Fields such as Discount,
 * DiscountType and ExpireDT are therefore not converted to numbers or dates here.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKPayApproach extends GatewayResponse
{
    public String getCatalog() { return getJsonString(json,"Catalog"); }
    public String getPublisher() { return getJsonString(json,"Publisher"); }
    public String getGroupID() { return getJsonString(json,"GroupID"); }
    public String getBarCode() { return getJsonString(json,"BarCode"); }
    public String getDiscountType() { return getJsonString(json,"DiscountType"); }
    public String getDiscount() { return getJsonString(json,"Discount"); }
    public String getExpireDT() { return getJsonString(json,"ExpireDT"); }
    public String getTitle() { return getJsonString(json,"Title"); }
    public String getInfo() { return getJsonString(json,"Info"); }
    public String getIcon() { return getJsonString(json,"Icon"); }
    /**
     * Both multi-use getters return raw text, so callers must decide for themselves how to read
     * the value.
     */
    public String getMultiUseInOneGroup() { return getJsonString(json,"MultiUseInOneGroup"); }
    public String getMultiUse() { return getJsonString(json,"MultiUse"); }
    public String getUseCondition() { return getJsonString(json,"UseCondition"); }
}
