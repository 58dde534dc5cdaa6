/*
 * Reads the payment response json: getPayApproaches wraps each object of the "PayApproaches" array
 * as a POSSDKPayApproach, and isTwoStep reports whether the status is "C".
 */
package taldanor.objs;

import com.quarera.ezpcc.JsonArray;
import com.quarera.ezpcc.JsonObject;

import fennonix.objs.POSSDKPayApproach;
import fennonix.objs._POSSDKPaymentResponse;

import java.util.ArrayList;

public class _S_POSSDKPaymentResponse extends _POSSDKPaymentResponse {
	public _S_POSSDKPaymentResponse()
	{
  	}
	
	public ArrayList<POSSDKPayApproach> getPayApproaches()
	{
		ArrayList<POSSDKPayApproach> approaches = new ArrayList<POSSDKPayApproach>();
		try
		{
			// A missing array or a non-object element lands in the catch below; each call builds a
			// new list.
			JsonArray array = json.getJsonArray("PayApproaches");
			for(int i = 0; i < array.length(); i++)
			{
				JsonObject o = array.getJsonObject(i);
				POSSDKPayApproach approach = new POSSDKPayApproach();
				approach.json = o;
				approaches.add(approach);
			}			
		}
		catch(Exception xx)
		{
			// on parse failure, return whatever was collected so far
		}

		return approaches;
	}
	
	public boolean isTwoStep()
	{
		String status = this.getStatus(); 
		// A null status and any value other than "C" both mean not two-step.
		if(status == null)
			return false;
		
		if ("C".equals(status))
			return true;
		else
			return false;
	}
}
