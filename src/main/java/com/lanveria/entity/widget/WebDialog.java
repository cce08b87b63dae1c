package com.lanveria.entity.widget;

import android.app.Dialog;
import android.content.Context;

import com.lanveria.entity.utils.Utils;
import com.lanveria.entity.webview.BaseWebView;
import com.lanveria.texas.engine.game.R;

/**
 * A page in a dialog over the whole screen, closed with back. With isShowFrame the page sits in a
 * frame.
 */
public class WebDialog extends Dialog {
	private boolean isShowFrame;

	public WebDialog(Context context, boolean isShowFrame) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.isShowFrame = isShowFrame;
	}

	/**
	 * Shows the dialog with the page at url.
	 */
	public void loadWeb(String url) {
		BaseWebView webView = new BaseWebView(getContext(), url);
		if (isShowFrame) {
			int d = Utils.formatDipToPx(getContext(), 4);
			webView.getmView().setBackgroundResource(R.drawable.webview_bg);
			webView.getmView().setPadding(d, d, d, d);
		}
		setContentView(webView.getmView());
		show();
	}
}
