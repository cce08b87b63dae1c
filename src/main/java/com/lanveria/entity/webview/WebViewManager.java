/*
 * Overlays web pages on the game's container layout and also shows them in dialogs, driven by JSON
 * parameter strings. showWebView builds a BaseWebView and sizes and positions it from the JSON
 * box. It records the view's child index in the static mWebViewIndex, so a later showWebView or
 * hideWebView can find it and remove it. Only one overlay is tracked at a time. showWebDialog
 * keeps the WebDialog it creates in mWebDialog so hideWebDialog can dismiss it.
 */
package com.lanveria.entity.webview;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.lanveria.activity.Game;
import com.lanveria.entity.utils.Utils;
import com.lanveria.entity.widget.WebDialog;
import com.lanveria.texas.engine.game.R;
import com.lanveria.texaspoker.LanveriaApp;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewManager {
    public static final String TAG = "WebViewManager";
    /**
     * Child index of the current overlay in the container. It starts at 99, so until an overlay is
     * added the lookups find no child unless the container holds more than 99 views.
     */
    public static int mWebViewIndex = 99;

    public void showWebView(String callbackId, String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String url = jsonObject.optString("url", "");
            int x = jsonObject.optInt("x", 0);
            int y = jsonObject.optInt("y", 0);
            int w = jsonObject.optInt("w", 0);
            int h = jsonObject.optInt("h", 0);
            int fontSize = jsonObject.optInt("fontSize", -1);
            Log.d("test", "url:" + url);
            
            if (!TextUtils.isEmpty(url)) {
                BaseWebView webView = new BaseWebView(Game.mGame, url);
                
                // Only a fontSize of exactly 1 changes the text: 200 doubles the default zoom of
                // 100. The default of -1, or any other value, leaves the zoom unchanged.
                if (1 == fontSize) {
                    webView.getWebView().getSettings().setTextZoom(200);
                }
                
                FrameLayout containView = Game.mGame.getContainView();
                if (null != containView) {
                    // Removes the overlay added by the last call before adding the new one, so
                    // repeated calls replace the view rather than stacking views.
                    if (null != containView.getChildAt(mWebViewIndex)) {
                        containView.removeViewAt(mWebViewIndex);
                    }

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
                    // For Arabic the box is anchored from the right edge, mirroring the
                    // left-to-right position: with a screen width of 1080, x of 100 and w of 300,
                    // the right margin is 1080 - 100 - 300 = 680.
                    if ("ar".equals(Locale.getDefault().getLanguage())) {
                        layoutParams.rightMargin = (LanveriaApp.getApplication().getScreenWidth() - x - w);
                    } else {
                        layoutParams.leftMargin = x;
                    }
                    layoutParams.topMargin = y;

                    // The count taken before addView is the index the new view lands at, the last
                    // slot, and hideWebView later uses it.
                    mWebViewIndex = containView.getChildCount();
                    containView.addView(webView.getmView(), mWebViewIndex);
                    if (LanveriaApp.getApplication().isDebug()) {
                        webView.getmView().setBackgroundResource(R.drawable.webview_bg);
                        int d = Utils.formatDipToPx(Game.mGame, 2);
                        webView.getmView().setPadding(d, d, d, d);
                    }
                    webView.getmView().setLayoutParams(layoutParams);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void hideWebView(String callbackId, String param) {
        FrameLayout containView = Game.mGame.getContainView();

        View child = containView.getChildAt(mWebViewIndex);
        if (null != child) {
            child.setVisibility(View.GONE);
            containView.removeViewAt(mWebViewIndex);
        }
    }

    public WebDialog mWebDialog;

    public void showWebDialog(String callbackId, String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String url = jsonObject.optString("url", "");
            boolean isShowFrame = jsonObject.optBoolean("isShowFrame", false);

            mWebDialog = new WebDialog(Game.mGame, isShowFrame);
            mWebDialog.loadWeb(url);
            mWebDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void hideWebDialog(String callbackId, String param) {
        // Dismisses only a dialog that was created and is still showing, so calling this twice, or
        // before showWebDialog, does nothing.
        if (null != mWebDialog && mWebDialog.isShowing()) {
            mWebDialog.dismiss();
        }
    }
}
