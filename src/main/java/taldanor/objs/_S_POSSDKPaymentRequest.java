/*
 * Appends pay approaches to the request json as one "PayApproaches" string, with entries of
 * barcode@catalog joined by "|".
 */
package taldanor.objs;

import com.quarera.ezpayment.core.EZPaymentExceptions;

import fennonix.objs.POSSDKPayApproach;
import fennonix.objs._POSSDKPaymentRequest;

public class _S_POSSDKPaymentRequest extends _POSSDKPaymentRequest {
	public void addPayApproache(POSSDKPayApproach approach) throws EZPaymentExceptions.EZPExceptionDataPrepareFailed
	{
	  try
	  {
		  String stored = getJsonString(json, "PayApproaches");
		  String approaches = "";
		  if(stored != null)
			  approaches = stored;
		  
		  // Length above 1, not 0: a one-character stored value gets no separator, so "x" plus
		  // barcode "b" and catalog "c" gives "xb@c".
		  if(approaches.length() > 1)
			  approaches += "|";
	   
		  approaches += approach.getBarCode() + "@" + approach.getCatalog();
		   
	  	json.put("PayApproaches", approaches);
	  	
	  }catch(Exception xx)
	  {
		// Any failure, such as a null approach, is rethrown as this exception type.
		throw new EZPaymentExceptions.EZPExceptionDataPrepareFailed("PayApproches failed");
	  }
	
	}	
	
	
	
}
