/*
 * Wraps each element of the inherited json "Orders" array in a POSSDKQueryResponse and keeps the
 * wrappers in a public list, which getOrders fills on its first call and returns afterwards.
 */
package taldanor.objs;

import com.quarera.ezpcc.JsonArray;
import com.quarera.ezpcc.JsonObject;

import fennonix.objs.POSSDKQueryResponse;
import fennonix.objs.__POSSDKQueryOrdersResponse;

import java.util.ArrayList;

public class POSSDKQueryOrdersResponse extends __POSSDKQueryOrdersResponse  {
	public ArrayList<POSSDKQueryResponse> array;
	
	public POSSDKQueryOrdersResponse()
	{
		array = new ArrayList<POSSDKQueryResponse>();
	}
	
	public ArrayList<POSSDKQueryResponse> getOrders()
	{
		// orders are parsed once and cached
		if(array.size() > 0)
		{
			return array;
		}
		
		JsonArray orders = json.getJsonArray("Orders");
		for(int i = 0;i < orders.length(); i++)
		{
			JsonObject orderOrigin = orders.getJsonObject(i);
			POSSDKQueryResponse order = new POSSDKQueryResponse();
			order.json = orderOrigin;
			array.add(order);
		}
		
		return array;
	}
}
