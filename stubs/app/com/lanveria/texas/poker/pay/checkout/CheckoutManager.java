package com.lanveria.texas.poker.pay.checkout;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Play billing, which is not part of this repository. Nothing is ever bought: every
 * purchase result it is handed counts as unpaid.
 */
public class CheckoutManager {

	private static CheckoutManager mInstance;

	public static CheckoutManager getInstance(Activity activity) {
		if (mInstance == null) {
			mInstance = new CheckoutManager();
		}
		return mInstance;
	}

	/** Returns whether the purchase went through: never. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void onDestroy() {
		mInstance = null;
	}
}
