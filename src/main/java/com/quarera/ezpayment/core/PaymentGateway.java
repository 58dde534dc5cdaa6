/*
 * Sends payment, query, forex, refundable-action, refund, order-query and cancel requests to the
 * server chosen by serverIndex. Each operation resolves a URL through ServiceKeySet and hands the
 * request to JsonTransport. JsonTransport adds terminal and store IDs, encrypts the JSON with the
 * session key, signs it with a SHA-256 digest and posts it. handleResponse checks the reply's
 * error code, status and digest, then decrypts SecureData and merges it with the response fields.
 * Codes 10 and 11 clear the session and go on through a chain of RetryAttempt objects, and errors
 * are recorded as numeric codes on the EZPayment instance.
 */
package com.quarera.ezpayment.core;

import fennonix.objs.POSSDKCancelRequest;
import fennonix.objs.POSSDKCancelResponse;
import fennonix.objs.POSSDKQueryForexRequest;
import fennonix.objs.POSSDKQueryForexResponse;
import fennonix.objs.POSSDKQueryRefundableActionsRequest;
import fennonix.objs.POSSDKQueryRefundableActionsResponse;
import fennonix.objs.POSSDKQueryRequest;
import fennonix.objs.POSSDKQueryResponse;
import fennonix.objs.POSSDKRefundRequest;
import fennonix.objs.POSSDKRefundResponse;

import taldanor.objs.POSSDKPaymentRequest;
import taldanor.objs.POSSDKPaymentResponse;
import taldanor.objs.POSSDKQueryOrdersRequest;
import taldanor.objs.POSSDKQueryOrdersResponse;

import com.quarera.ezpcc.EzpccException;
import com.quarera.ezpcc.FormHttpClient;
import com.quarera.ezpcc.JsonObject;

import com.quarera.ezpayment.core.ConfigManager.ServiceKeySet;

import java.util.Iterator;

final class PaymentGateway extends CoreUtils {
	
	/**
	 * config is the payment's accountStore, taken once in the constructor and shared by every
	 * transport and retry built from this gateway.
	 */
	private ConfigManager			config;
	private EZPayment				payment;
	
	PaymentGateway( EZPayment payment ) {
		this.payment	= payment;
		config	= payment.accountStore;
	}
	
	protected final POSSDKPaymentResponse pay(POSSDKPaymentRequest payObj, int serverIndex ) throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
		JsonTransport< POSSDKPaymentResponse > transport = new JsonTransport< POSSDKPaymentResponse >();
		
		try {
			String url = ServiceKeySet.getPaymentUrl(config, serverIndex);
			try {
				return transport.send(payObj, POSSDKPaymentResponse.class, url, serverIndex);
			} catch (EZPaymentExceptions.EZPExceptionNetworkTimeout e) {
				// try to cancel the pending order before reporting the timeout
				int retry = 2;
				// retry-- > 0 runs the body at most twice; a successful cancel stops early, and
				// cancel errors are printed before the next try.
				while ( (retry--) > 0 ) {
					POSSDKCancelRequest req = null;
					try {
						req = new POSSDKCancelRequest();
						req.setOrderNo(payObj.getOrderNo());

						POSSDKCancelResponse resp = cancel(req, serverIndex);
						if(resp != null && resp.isSuccess()) break;
					} catch (EZPaymentExceptions.EZPExceptionConfigError e1) {				
						e1.printStackTrace();
					} catch (EZPaymentExceptions.EZPExceptionNetworkTimeout e1) {
						e1.printStackTrace();
					}
				}
				// A new timeout is thrown whether or not a cancel succeeded.
				throw new EZPaymentExceptions.EZPExceptionNetworkTimeout("");
			}
		}catch(EzpccException | InstantiationException | IllegalAccessException ex) {
			// URL, ezpcc and reflection failures set 965002 and return null; config errors and
			// timeouts propagate.
			payment.setErrorCode(965002);
			return null;
		}
	}
	
	/**
	 * Same flow as pay without the cancel step; the request methods below follow it with their own
	 * URL and response class.
	 */
	protected final POSSDKQueryResponse query(POSSDKQueryRequest queryObj, int serverIndex ) throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
		JsonTransport< POSSDKQueryResponse > transport = new JsonTransport< POSSDKQueryResponse >();
		
		try {
			String url = ServiceKeySet.getQueryUrl(config, serverIndex);
			return transport.send(queryObj, POSSDKQueryResponse.class, url, serverIndex);
		}catch(EzpccException | InstantiationException | IllegalAccessException ex) {
			payment.setErrorCode(965002);
			return null;
		}
	}
	
	protected final POSSDKQueryForexResponse queryForex(POSSDKQueryForexRequest queryObj, int serverIndex ) throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
		JsonTransport< POSSDKQueryForexResponse > transport = new JsonTransport< POSSDKQueryForexResponse >();
		
		try {
			String url = ServiceKeySet.getQueryForexUrl(config, serverIndex);
			return transport.send(queryObj, POSSDKQueryForexResponse.class, url, serverIndex);
		}catch(EzpccException | InstantiationException | IllegalAccessException ex) {
			payment.setErrorCode(965002);
			return null;
		}
	}
	
	protected final POSSDKQueryRefundableActionsResponse queryRefundableActions(POSSDKQueryRefundableActionsRequest queryObj, int serverIndex ) throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
		JsonTransport< POSSDKQueryRefundableActionsResponse > transport = new JsonTransport< POSSDKQueryRefundableActionsResponse >();

		try {
			String url = ServiceKeySet.getQueryRefundableUrl(config, serverIndex);
			return transport.send(queryObj, POSSDKQueryRefundableActionsResponse.class, url, serverIndex);
		}catch(EzpccException | InstantiationException | IllegalAccessException ex) {
			payment.setErrorCode(965002);
			return null;
		}
	}

	protected final POSSDKRefundResponse refund(POSSDKRefundRequest refundObj, int serverIndex ) throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
		JsonTransport< POSSDKRefundResponse > transport = new JsonTransport< POSSDKRefundResponse >();
		
		try {
			String url = ServiceKeySet.getRefundUrl(config, serverIndex);
			return transport.send(refundObj, POSSDKRefundResponse.class, url, serverIndex);
		}catch(EzpccException | InstantiationException | IllegalAccessException ex) {
			payment.setErrorCode(965002);
			return null;
		}
	}
	
	public final POSSDKQueryOrdersResponse queryOrders(POSSDKQueryOrdersRequest queryObj, int serverIndex ) throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
		JsonTransport< POSSDKQueryOrdersResponse > transport = new JsonTransport< POSSDKQueryOrdersResponse >();
		
		try 
		{
			String url = ServiceKeySet.getQueryOrdersUrl(config, serverIndex);
			return transport.send(queryObj, POSSDKQueryOrdersResponse.class, url, serverIndex);
		}
		catch (EzpccException | InstantiationException | IllegalAccessException ex) 
		{
			payment.setErrorCode(965002);
			return null;
		}
	}

	/**
	 * pay calls this while handling a timeout, and a timeout here counts there as one failed
	 * cancel attempt.
	 */
	protected final POSSDKCancelResponse cancel(POSSDKCancelRequest refundObj, int serverIndex ) throws EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
		JsonTransport< POSSDKCancelResponse > transport = new JsonTransport< POSSDKCancelResponse >();
		
		try {
			String url = ServiceKeySet.getCancelUrl(config, serverIndex);
			return transport.send(refundObj, POSSDKCancelResponse.class, url, serverIndex);
		}catch(EzpccException | InstantiationException | IllegalAccessException ex) {
			payment.setErrorCode(965002);
			return null;
		}
	}
	
	/**
	 * One step of the retry chain for a request; handleResponse runs execute on codes 10 or 11,
	 * and each execute builds the following step first.
	 */
	static final class RetryAttempt {
		
		private final GatewayResponse	req;
		private final String			url;
		private final int				serverIndex;
		private final int				attempt;
		private PaymentGateway			gateway;
		
		RetryAttempt( PaymentGateway gateway,
					  int serverIndex,
					  GatewayResponse req,
					  String url,
					  int attempt
					) {
			this.gateway	= gateway;
			this.serverIndex	= serverIndex;
			this.req		= req;
			this.url		= url;
			this.attempt	= attempt;
		}
		
		public final JsonObject execute(GatewayResponse request) throws EZPaymentExceptions.EZPExceptionNetworkTimeout {
			RetryAttempt nextAttempt	= null;
			try	{
				// The key set result is unused; a config error here, or a data-preparation failure
				// later, ends this attempt with null.
				gateway.payment.sessionManager.getKeySet(serverIndex);
				// give up after the second retry
				if(attempt+1 > 2) return null;
				// Trace: send posts with attempt 0; codes 10 or 11 run attempt 0, which posts with
				// attempt 1, which posts with attempt 2. Attempt 2 returns null at once, so there
				// are at most three posts.
				nextAttempt	= new RetryAttempt(gateway, serverIndex, req, url, attempt+1);
				// A failed account check records the error on the response holder and moves on
				// without posting, using up an attempt.
				if(!gateway.payment.checkAccount(serverIndex))
				{
					request.setErrorDesc(gateway.payment.getErrorReason());
					request.setErrorCode(gateway.payment.getErrorRawCode());
					return nextAttempt.execute(request);
				}
				// Repeats send's encryption and signing for the stored request, reading the
				// session key and ID again after handleResponse cleared the session.
				req.json.put("Timeout", gateway.config.getTimeout());
				String secureData = PayloadCipher.encryptText( padToBlock(urlEncode(req.json.toString())), gateway.payment.sessionManager.getSessionKey(serverIndex));
				String sessionID = gateway.payment.sessionManager.getSessionId(serverIndex);
				String hashDigest = ServiceKeySet.getSHA256String(secureData+sessionID);
				JsonObject json = new JsonObject();
				json.put("SecureData", secureData);
				json.put("HashDigest", hashDigest);
				json.put("SessionID", sessionID);

				FormHttpClient client = new FormHttpClient(url);
				client.addParam("data", json.toString());
				client.timeoutSeconds = gateway.config.getTimeout();
				return gateway.handleResponse(client.post(), request, serverIndex, nextAttempt);
			} catch (		EZPaymentExceptions.EZPExceptionConfigError
						|	EZPaymentExceptions.EZPExceptionDataPrepareFailed
						e){ return null; }
		}
	}

	/**
	 * T must be a GatewayResponse subclass with an accessible no-argument constructor, because
	 * send creates it reflectively and casts it.
	 */
	final class JsonTransport<T> {
		private PaymentGateway owner;

		private JsonTransport() {
			owner = PaymentGateway.this;
		}

		private final T send(GatewayResponse req, Class<T> respClass, String url, int serverIndex) throws InstantiationException, IllegalAccessException, EzpccException, EZPaymentExceptions.EZPExceptionConfigError, EZPaymentExceptions.EZPExceptionNetworkTimeout {
			JsonObject		response		= null;
			RetryAttempt	nextAttempt		= null;

			T result	= null;
			try
			{
				result = respClass.newInstance();
				GatewayResponse gatewayResponse = (GatewayResponse) result;
				String termid = owner.config.getTerminalId();

				// These fields are written into the caller's request object, so sending changes
				// it.
				req.json.put("TermID", termid);
				req.json.put("SendDataTermID", termid);
				req.json.put("StoreID", owner.config.getStoreId(serverIndex));

				// Attempt 0 is the reaction given to handleResponse; after a failed account check
				// it runs at once instead of a post.
				nextAttempt	= new RetryAttempt(owner, serverIndex, req, url, 0);
				if(!owner.payment.checkAccount(serverIndex))
				{
					gatewayResponse.setErrorDesc(owner.payment.getErrorReason());
					gatewayResponse.setErrorCode(owner.payment.getErrorRawCode());
					response = nextAttempt.execute(gatewayResponse);
				}
				else
				{
					req.json.put("Timeout", owner.config.getTimeout());
					// The request JSON, with Timeout added, is URL-encoded and padded before
					// encryption. The digest covers the ciphertext followed by the session ID, and
					// all three values go as one JSON string in the form field data.
					String secureData = PayloadCipher.encryptText(padToBlock(urlEncode(req.json.toString())), owner.payment.sessionManager.getSessionKey(serverIndex));
					String sessionID = owner.payment.sessionManager.getSessionId(serverIndex);
					String hashDigest = ServiceKeySet.getSHA256String(secureData+sessionID);
					JsonObject json = new JsonObject();
					json.put("SecureData", secureData);
					json.put("HashDigest", hashDigest);
					json.put("SessionID", sessionID);
	
					FormHttpClient client = new FormHttpClient(url);
					client.addParam("data", json.toString());
					client.timeoutSeconds = owner.config.getTimeout();
					response = owner.handleResponse(client.post(), gatewayResponse, serverIndex, nextAttempt); 
				}
				
				// With no response the result is the empty response object, not null, and 965003
				// is recorded.
				if(response == null) {
					owner.payment.setErrorCodeIfUnset(965003);
					return result;
				}
				gatewayResponse.json = response;
			}
			catch(EZPaymentExceptions.EZPExceptionDataPrepareFailed extExc)
			{
				// Data-preparation failures set 965002 and yield null; reflection and ezpcc errors
				// go back to the calling operation.
				owner.payment.setErrorCodeIfUnset(965002);
				result = null;
			}

			return result;
		}
	}

	/**
	 * Returns the merged JSON, or null with an error code recorded, or whatever the retry chain
	 * returns for codes 10 and 11. Only the helper's timeout string throws.
	 */
	private JsonObject handleResponse(String recvData, GatewayResponse objResp, int serverIndex, RetryAttempt reaction) throws EZPaymentExceptions.EZPExceptionNetworkTimeout {
		if(recvData == null) {
			payment.setErrorCodeIfUnset(965003);
			return null;
		}
		// The HTTP helper reports a timeout as this literal string, not as an exception.
		if("https_helper_timeout".equals(recvData))
		{
			payment.setErrorCodeIfUnset(965006);
			throw new EZPaymentExceptions.EZPExceptionNetworkTimeout("");
		}
		// A decoding failure is ignored and the raw text is parsed as it is.
		try{	 recvData = java.net.URLDecoder.decode(recvData, "UTF-8"); }
		catch ( Exception e ) {}
		
		String recvSecureData=null;
		JsonObject json;
		String errorDesc = null;
		try
		{
			json = new JsonObject(recvData);
			int bankError = getJsonInt(json, "ErrorCode");
			// The error code and description are stored on the response holder before any check,
			// so they stay visible when null is returned.
			objResp.setErrorCode(Integer.toString(bankError));
			errorDesc = getJsonString(json, "ErrorDesc");
			objResp.setErrorDesc(errorDesc);

			payment.setErrorRawCode(Integer.toString(bankError));
			switch(bankError)
			{
			case 10:
			case 11:
				payment.sessionManager.clearSession(serverIndex);
				return reaction.execute(objResp);
			default:
				String status = getJsonString(json, "Status");
				objResp.setStatus(status);

				payment.setErrorMessageIfUnset(errorDesc);
				// Only these two status values go on to decryption. Any other status, or any
				// exception while parsing, sets 965004.
				if(status.equals("") || "C".equals(status))
				{
					// Do nothing
				}
				else
				{
					payment.setErrorCodeIfUnset(965004);
					return null;
				}
			}
		}
		catch(Exception extExc){
			payment.setErrorCodeIfUnset(965004);
			return null;
			
		}
		recvSecureData	 = getJsonString(json, "SecureData");
		if(recvSecureData == null) { payment.setErrorCodeIfUnset(965004); return null; }
		// A literal "null" description counts as absent, so the expected digest is SHA-256 of
		// SecureData alone; otherwise the description is appended.
		if("null".equals(errorDesc)) errorDesc = null;
		if(!getJsonString(json, "HashDigest").equals(
							ServiceKeySet.getSHA256String(recvSecureData+(errorDesc==null?"":errorDesc))
							))
		{
			payment.setErrorCodeIfUnset(965004);
			return null;
		}
		String		sessionKey;

		try
		{
			sessionKey = payment.sessionManager.getSessionKey(serverIndex);
		}
		catch(EZPaymentExceptions.EZPExceptionConfigError extExc)
		{
			payment.setErrorCodeIfUnset(965001);
			return null;
		}
		// If decryption yields null, decode throws and the catch below sets 965004.
		recvData = PayloadCipher.decryptText(recvSecureData, sessionKey);
		try{	recvData = java.net.URLDecoder.decode(recvData, "UTF-8");
				// The response holder's fields are copied over the decrypted ones, so the outer
				// Status, ErrorCode and ErrorDesc win over keys of the same name.
				return mergeJson(new JsonObject(recvData), objResp.json);
		}catch(Exception e){
				payment.setErrorCodeIfUnset(965004);
				return null;
			}
	}

	/**
	 * Copies each key of src into dest, overwriting, and returns dest; a key whose value cannot be
	 * read is printed and skipped.
	 */
	private static final JsonObject mergeJson(JsonObject dest, JsonObject src)
	{
		Iterator<String> keys = src.keys();
		while(keys.hasNext())
		{
			String key = keys.next();

			Object value;
			try
			{
				value = src.get(key);
				dest.put(key, value);
	
			}
			catch (EzpccException e)
			{	e.printStackTrace();}

		}
		return dest;
	}

}
