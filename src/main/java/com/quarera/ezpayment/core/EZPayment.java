/*
 * Front end of a payment SDK. It loads account configuration from disk and works out which
 * configured account serves a buyer. It then hands each payment, query, cancel or refund request
 * to a PaymentGateway along with that account index. PaymentGateway and SessionManager both
 * receive this object, and the error state lives here. Collaborators set that state through the
 * protected setters, and callers read it back through getErrorReason and getErrorRawCode. Each
 * operation clears the error state first, so the state describes only the latest call.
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

public class EZPayment extends CoreUtils {
	private String configPath;
	/**
	 * Shared with the SessionManager. It holds the loaded main config, the user list, the
	 * credentials and the terminal id.
	 */
	protected final ConfigManager  accountStore  = new ConfigManager();
	protected       SessionManager sessionManager;
	private         PaymentGateway requestDispatcher;

	/**
	 * -1 means no error is recorded and -2 means errorMessage holds the reason. The 9650xx values
	 * map to fixed texts in getErrorReason.
	 */
	public int errorCode = -1;

	private String errorMessage = null;
	private String errorRawCode = "0";

	/**
	 * The store gets a back-reference before the gateway and session manager are built, and those
	 * two also keep this instance.
	 */
	public EZPayment() {
		accountStore.setPayment(this);
		requestDispatcher = new PaymentGateway(this);
		sessionManager = new SessionManager(this, accountStore);
	}

	public static String getVersion() {
		return "J20150924A";
	}

	public void init(String path) throws
			EZPaymentExceptions.EZPExceptionInitFailed,
			EZPaymentExceptions.EZPExceptionConfigError {
        /*
          載入設定檔與帳號資料
         */
		resetState();

		this.configPath = path;
		// Both loads must succeed. A failure in either one sets 965001 and throws, so
		// getErrorReason then returns the config-read text. User files come from the users
		// subdirectory under path.
		if (!accountStore.loadMainConfig(configPath + "/config.cfg")) {
			errorCode = 965001;
			throw new EZPaymentExceptions.EZPExceptionInitFailed("Can't read config");
		}
		if (!accountStore.loadDirectory(configPath + "/users/")) {
			errorCode = 965001;
			throw new EZPaymentExceptions.EZPExceptionInitFailed("Can't read user files");
		}
	}

	public void setUser(String account, String password) throws EZPaymentExceptions.EZPExceptionInitFailed, EZPaymentExceptions.EZPExceptionConfigError {
		accountStore.setCredentials(account, password);
	}

	public int getAccounts() {
		return accountStore.getUserCount();
	}

	/**
	 * Returns null instead of throwing when the store rejects the index.
	 */
	public String getAccountName(int index){
		try {
			return accountStore.getUserName(index);
		} catch (EZPaymentExceptions.EZPExceptionConfigError ignore) {
		}
		return null;
	}

	protected final void setErrorCode(int code) {
		this.errorCode = code;
	}

	protected final void setErrorRawCode(String code) {
		this.errorRawCode = code;
	}

	/**
	 * Keeps an earlier value. After setErrorCode or a stored message (-2), this call does nothing.
	 */
	protected final void setErrorCodeIfUnset(int code) {
		if (this.errorCode == -1) {
			this.errorCode= code;
		}
	}

	/**
	 * Only the first non-null message since the last reset is kept, and the literal text "null" is
	 * ignored. Storing a message switches errorCode to -2 even if a numeric code was already set.
	 */
	protected final void setErrorMessageIfUnset(String message) {
		if ("null".equals(message)) return;
        if (message != null && errorMessage == null) {
			errorCode = -2;//有內容就使用 設定為 錯誤回應描述
			this.errorMessage = message;
		}
	}

	protected final void setErrorMessage(String message) {
		// Unlike setErrorMessageIfUnset, this replaces any earlier message. A null message leaves
		// the state unchanged.
		if (message != null) {errorCode = -2;this.errorMessage = message;}
	}

	private void resetState() {
		errorCode = -1;
		errorRawCode = "0";
		errorMessage = null;
	}

	public void setTermID(String tid) {
		this.accountStore.setTerminalId(tid);
	}

	/**
	 * A stored message is returned only while errorCode is below -1, which is the -2 set by the
	 * message setters. A later setErrorCode therefore hides the message. Otherwise the code maps
	 * to a fixed text prefixed with "I:". For example, 965003 gives the network-error text and the
	 * unset -1 gives "I:Unknow Error(-1)".
	 */
	public String getErrorReason() {
		if ((errorCode < -1) && (errorMessage != null)) {
			return errorMessage;
		}
		StringBuilder builder = new StringBuilder("I:");
		String resp;

		switch (errorCode) {
			case 965001:
				resp = "無法讀取設定檔";
				break;
			case 965002:
				resp = "資料準備錯誤";
				break;
			case 965003:
				resp = "網路發生錯誤或伺服器無回應";
				break;
			case 965004:
				resp = "無法解析伺服器回應";
				break;
			case 965005:
				resp = "無法取得正確的伺服器資料";
				break;
			case 965006:
				resp = "網路連接逾時";
				break;
			default:
				resp = "Unknow Error(" + errorCode + ")";
				break;
		}

		return builder.append(resp).toString();
	}

	public String getErrorRawCode() {
		return errorRawCode;
	}

	public POSSDKPaymentResponse payment(POSSDKPaymentRequest request) throws
			EZPaymentExceptions.EZPExceptionConfigError,
			EZPaymentExceptions.EZPExceptionNetworkTimeout {
		// Marks the request as having no pay approach, then follows the same path as
		// paymentWithTwoStep.
		request.json.put("PayApproaches", "none");
		return paymentWithTwoStep(request);
	}

	public POSSDKPaymentResponse paymentWithTwoStep(POSSDKPaymentRequest request) throws
			EZPaymentExceptions.EZPExceptionConfigError,
			EZPaymentExceptions.EZPExceptionNetworkTimeout {
		resetState();

		String buyerId = request.getBuyerID();
		// Only the buyer id selects the account here, because the wallet is passed as an empty
		// string.
		int userID = ConfigManager.ServiceKeySet.findUserIndex(accountStore, "", buyerId);

		return requestDispatcher.pay(request, userID);

	}

	public POSSDKQueryOrdersResponse queryOrders(POSSDKQueryOrdersRequest request,String BuyerWallet,String BuyerID) throws
			EZPaymentExceptions.EZPExceptionConfigError,
			EZPaymentExceptions.EZPExceptionNetworkTimeout {
		resetState();
		// The same three steps repeat in every operation below: reset the error state, pick the
		// account index for the wallet and buyer id, and forward the request with that index.
		int userID = ConfigManager.ServiceKeySet.findUserIndex(accountStore, BuyerWallet, BuyerID);

		return requestDispatcher.queryOrders(request, userID);
	}

	public POSSDKQueryResponse query(POSSDKQueryRequest request,String BuyerWallet,String BuyerID) throws
			EZPaymentExceptions.EZPExceptionConfigError,
			EZPaymentExceptions.EZPExceptionNetworkTimeout {
		resetState();
		int userID = ConfigManager.ServiceKeySet.findUserIndex(accountStore, BuyerWallet, BuyerID);

		return requestDispatcher.query(request, userID);


	}

	public POSSDKQueryForexResponse queryForex(POSSDKQueryForexRequest request, String BuyerWallet, String BuyerID) throws
			EZPaymentExceptions.EZPExceptionConfigError,
			EZPaymentExceptions.EZPExceptionNetworkTimeout {
		resetState();
		int userID = ConfigManager.ServiceKeySet.findUserIndex(accountStore, BuyerWallet, BuyerID);

		return requestDispatcher.queryForex(request, userID);
	}

	public POSSDKQueryRefundableActionsResponse queryRefundableActions(POSSDKQueryRefundableActionsRequest request, String BuyerWallet, String BuyerID) throws
			EZPaymentExceptions.EZPExceptionConfigError,
			EZPaymentExceptions.EZPExceptionNetworkTimeout {
		resetState();
		int userID = ConfigManager.ServiceKeySet.findUserIndex(accountStore, BuyerWallet, BuyerID);

		return requestDispatcher.queryRefundableActions(request, userID);
	}

	public POSSDKCancelResponse cancel(POSSDKCancelRequest request,String BuyerWallet,String BuyerID) throws
			EZPaymentExceptions.EZPExceptionConfigError,
			EZPaymentExceptions.EZPExceptionNetworkTimeout {
		resetState();
		int userID = ConfigManager.ServiceKeySet.findUserIndex(accountStore, BuyerWallet, BuyerID);

		return requestDispatcher.cancel(request, userID);
	}

	public POSSDKRefundResponse refund(POSSDKRefundRequest request,String BuyerWallet,String BuyerID) throws
			EZPaymentExceptions.EZPExceptionConfigError,
			EZPaymentExceptions.EZPExceptionNetworkTimeout {
		resetState();
		int userID = ConfigManager.ServiceKeySet.findUserIndex(accountStore, BuyerWallet, BuyerID);

		return requestDispatcher.refund(request, userID);
	}

	public boolean checkAccounts() throws
			EZPaymentExceptions.EZPExceptionConfigError,
			EZPaymentExceptions.EZPExceptionDataPrepareFailed,
			EZPaymentExceptions.EZPExceptionNetworkTimeout {
		resetState();
		boolean resp = false;
		// There is no early exit, so every account's session check runs. The result is true if at
		// least one passes.
		for (int ax = 0; ax < getAccounts(); ax++) {
			if(sessionManager.checkAccount(ax)){
				resp= true;
			}
		}
		return resp;
	}



	public void clearSession(int idx){
		sessionManager.clearSession(idx);
	}

	public void clearSessionAll(){
		for(int ax = 0;ax<getAccounts();ax++){
			sessionManager.clearSession(ax);
		}
		// After each index is cleared, the manager is replaced with a fresh one, so nothing held
		// by the old manager carries over.
		sessionManager = new SessionManager(this, accountStore);
	}

	public boolean checkAccount(int index) throws
			EZPaymentExceptions.EZPExceptionConfigError,
			EZPaymentExceptions.EZPExceptionDataPrepareFailed,
			EZPaymentExceptions.EZPExceptionNetworkTimeout {
		return sessionManager.checkAccount(index);
	}



	public static boolean selfTest(String path, String tid, int testCase) {
		// This method is static, so it runs through a new SelfTester rather than using this
		// instance's state.
		SelfTester tester = new SelfTester();
		return tester.runSelfTest(path, tid, testCase);
	}


	protected final boolean hasValidSession(int idx) {
		try {
			return sessionManager.isSessionValid(idx);
		} catch (EZPaymentExceptions.EZPExceptionConfigError ignore) {
		}
		return false;
	}
}
