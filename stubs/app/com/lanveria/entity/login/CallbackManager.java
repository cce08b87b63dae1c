package com.lanveria.entity.login;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's callback manager, which is not part of this repository: sign-in
 * is a service that can't be had here, so no result is ever Facebook's and none is handled.
 */
public class CallbackManager {

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
