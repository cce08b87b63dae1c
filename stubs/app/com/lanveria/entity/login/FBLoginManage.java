package com.lanveria.entity.login;

import android.app.Activity;

/**
 * Stand-in for the Facebook sign-in manager, which is not part of this repository. It signs no
 * one in; it only hands out the callback manager the activity forwards results to.
 */
public class FBLoginManage {

	private static FBLoginManage mInstance;

	private final CallbackManager mCallbackManager = new CallbackManager();

	public static FBLoginManage GetInstance(Activity activity) {
		if (mInstance == null) {
			mInstance = new FBLoginManage();
		}
		return mInstance;
	}

	public CallbackManager getCallbackManager() {
		return mCallbackManager;
	}
}
