package taldanor.objs;

import com.quarera.ezpayment.core.EZPaymentExceptions;

import fennonix.objs.POSSDKPayApproach;
import fennonix.objs._POSSDKPaymentRequest;

public class _S_POSSDKPaymentRequest extends _POSSDKPaymentRequest {
	public void addPayApproache(POSSDKPayApproach approach) throws EZPaymentExceptions.EZPExceptionDataPrepareFailed
	{
	  try
	  {
		  String appraoches = getJsonString(json, "PayApproaches");
		  String apparoaches = "";
		  if(appraoches != null)
			  apparoaches = appraoches;
		  
		  // The separator is added only when the existing value is over one character, so "A@1"
		  // becomes "A@1|B@2".
		  if(apparoaches.length() > 1)
			  apparoaches += "|";
	   
		  String apparoach = approach.getBarCode() + "@" + approach.getCatalog();
		  apparoaches += apparoach; 
		   
	  	json.put("PayApproaches", apparoaches);
	  	
	  }catch(Exception xx)
	  {
		// Any failure, including a null approach, surfaces as this exception.
		throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("PayApproches failed");
	  }
	
	}	
	
	
	
}
