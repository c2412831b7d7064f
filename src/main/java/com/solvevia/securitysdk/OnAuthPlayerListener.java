package com.solvevia.securitysdk;

import org.json.JSONObject;

/**
 * Callbacks from authPlayer; success and server results arrive on its worker thread.
 */
public interface OnAuthPlayerListener {
	void onAuthSuccessfully(int errorCode ,JSONObject jsonObject);
	void onAuthFailed(int errorCode, String message);
	void onAuthorizing();
}
