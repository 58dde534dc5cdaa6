/*
 * Holds a JsonObject and reads and writes its Status, ErrorCode and ErrorDesc entries; the gateway
 * code uses instances both as request bodies and as response holders whose json it replaces.
 */
package com.quarera.ezpayment.core;

import com.quarera.ezpcc.JsonObject;

public class GatewayResponse extends CoreUtils {
	public JsonObject json = new JsonObject();
	
	public String getStatus() 		{ return getJsonString(json, "Status"); }
	public String getErrorCode() 	{ return getJsonString(json, "ErrorCode"); }
	public String getErrorDesc() 	{ return getJsonString(json, "ErrorDesc"); }
	
	/**
	 * Each setter ignores null, so a missing value never overwrites one already stored.
	 */
	public void setErrorCode(String errorCode)	{ if(errorCode==null) return; json.put( "ErrorCode", errorCode ); }
	public void setErrorDesc(String errorDesc) 	{ if(errorDesc==null) return; json.put( "ErrorDesc", errorDesc ); }
	public void setStatus(String status)		{ if(status==null) return; json.put( "Status", status ); }

	public boolean isSuccess() {
		String status = getStatus();
		if ( status==null ) return false;
		if ( status.equals("") || status.equals("") ) return true;
		return false;
	}
}
