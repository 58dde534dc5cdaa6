/*
 * Reads a pay-approach entry from the inherited json object using the same thirteen keys and
 * getter names as POSSDKPayApproach. Each getter hands a fixed key to getJsonString and returns
 * its String untouched. Values such as Discount or ExpireDT are therefore left as text for the
 * caller to convert.
 */
package fennonix.objs;

import com.quarera.ezpayment.core.GatewayResponse;

public class POSSDKPayApproache extends GatewayResponse
{
    public String getCatalog() { return getJsonString(json,"Catalog"); }
    public String getPublisher() { return getJsonString(json,"Publisher"); }
    public String getGroupID() { return getJsonString(json,"GroupID"); }
    public String getBarCode() { return getJsonString(json,"BarCode"); }
    public String getDiscountType() { return getJsonString(json,"DiscountType"); }
    public String getDiscount() { return getJsonString(json,"Discount"); }
    /**
     * No date parsing happens here; the expiry comes back exactly as stored.
     */
    public String getExpireDT() { return getJsonString(json,"ExpireDT"); }
    public String getTitle() { return getJsonString(json,"Title"); }
    public String getInfo() { return getJsonString(json,"Info"); }
    public String getIcon() { return getJsonString(json,"Icon"); }
    public String getMultiUseInOneGroup() { return getJsonString(json,"MultiUseInOneGroup"); }
    public String getMultiUse() { return getJsonString(json,"MultiUse"); }
    public String getUseCondition() { return getJsonString(json,"UseCondition"); }
}
