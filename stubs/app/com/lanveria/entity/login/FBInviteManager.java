package com.lanveria.entity.login;

import android.app.Activity;

/**
 * Stand-in for the Facebook invite manager, which is not part of this repository. It sends no
 * invites; it only hands out the callback manager the activity forwards results to.
 */
public class FBInviteManager {

	private static FBInviteManager mInstance;

	private final CallbackManager mCallbackManager = new CallbackManager();

	public static FBInviteManager getInstance(Activity activity) {
		if (mInstance == null) {
			mInstance = new FBInviteManager();
		}
		return mInstance;
	}

	public CallbackManager getCallBackManager() {
		return mCallbackManager;
	}
}
