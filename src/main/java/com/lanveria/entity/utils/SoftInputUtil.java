package com.lanveria.entity.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.lanveria.made.AppActivity;

public class SoftInputUtil {

	/**
	 * Hides the keyboard that the game's hidden text edit opened on its window.
	 */
	public static void dismissHiddenEditDialog() {
		Activity activity = AppActivity.mActivity;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}
}
