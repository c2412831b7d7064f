/*
 * Holds the outcome of SecureSDK.reauthPlayer: a code from SecureSDK's constants plus the parsed
 * server JSON, which is null for failures found before the native call.
 */
package com.solvevia.securitysdk;

import org.json.JSONObject;

public class AuthenResponse {
	
	private int errorCode;
	private JSONObject jsonResponse;
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public JSONObject getJsonResponse() {
		return jsonResponse;
	}
	public void setJsonResponse(JSONObject jsonResponse) {
		this.jsonResponse = jsonResponse;
	}
	
	

}
