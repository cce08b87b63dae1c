package com.lanveria.entity.huodong;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.lanveria.activity.Game;
import com.lanveria.entity.webview.BaseWebView;

import org.json.JSONObject;

/**
 * The activity ("huodong") popup: a window over the whole game with the activity page at url, and
 * the loading animation over it until the page has loaded. Each game event reaches the page as a
 * call of its JavaScript function of the same name.
 */
public class HuodongPopwindow extends PopupWindow {
    private Game mGame;
    private BaseWebView mWebView;
    private LoadingView mLoadingView;
    private int bannerId;
    private String subKey;

    public HuodongPopwindow(Game game, String url, boolean needShow) {
        super(new FrameLayout(game), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mGame = game;
        mWebView = new BaseWebView(game, url);
        mWebView.getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingView.setVisibility(View.GONE);
            }
        });
        mLoadingView = new LoadingView(game);
        FrameLayout content = (FrameLayout) getContentView();
        content.addView(mWebView.getmView());
        content.addView(mLoadingView);
        // The game shows dimmed around and behind the page.
        setBackgroundDrawable(new ColorDrawable(0xB0000000));
        if (needShow) {
            show();
        }
    }

    public void setBannerId(int bannerId) {
        this.bannerId = bannerId;
    }

    /** openActivity is handed the id itself, so it is not kept. */
    public void setFromId(int fromId) {
    }

    public void setSubKey(String subKey) {
        this.subKey = subKey;
    }

    public void show() {
        if (!isShowing()) {
            showAtLocation(mGame.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Opens the page's activity for the place the player came from.
     */
    public void openActivity(int fromId) {
        callJs("openActivity", fromId, bannerId, subKey, HuodongInfo.getInstance().toJson());
    }

    public void reportInvite() {
        callJs("reportInvite", HuodongInfo.getInstance().toJson());
    }

    public void loginRoom() {
        callJs("loginRoom", HuodongInfo.getInstance().toJson());
    }

    public void logoutRoom() {
        callJs("logoutRoom", HuodongInfo.getInstance().toJson());
    }

    public void userSit() {
        callJs("userSit", HuodongInfo.getInstance().toJson());
    }

    public void userStand() {
        callJs("userStand", HuodongInfo.getInstance().toJson());
    }

    public void finalGameResult(String gameResult) {
        callJs("finalGameResult", gameResult);
    }

    public void loudspeakerPush(String loudSpeaker) {
        callJs("loudspeakerPush", loudSpeaker);
    }

    public void loginGame(String game) {
        callJs("loginGame", game);
    }

    public void diceGame(int playerCount, long ante, int gameId, long mid, String betArea, String winArea) {
        callJs("diceGame", playerCount, ante, gameId, mid, betArea, winArea);
    }

    public void slotsGame(String game) {
        callJs("slotsGame", game);
    }

    public void spineappleGame(int playerCount, long ante, int gameId, long mid, String pokerInfo, String settleInfo) {
        callJs("spineappleGame", playerCount, ante, gameId, mid, pokerInfo, settleInfo);
    }

    /**
     * Hands the game's answer to the page's request callbackId back to the page.
     */
    public void callBackTojs(String callbackId, String data, String result) {
        callJs("callBackTojs", callbackId, data, result);
    }

    public void destroy() {
        dismiss();
        mWebView.getWebView().destroy();
    }

    /**
     * Runs fn(args) in the page; strings become quoted JavaScript strings, numbers and JSON objects
     * stand as they are.
     */
    private void callJs(String fn, Object... args) {
        StringBuilder js = new StringBuilder(fn).append('(');
        for (int i = 0; i < args.length; i++) {
            js.append(i > 0 ? "," : "").append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
        }
        mWebView.getWebView().evaluateJavascript(js.append(')').toString(), null);
    }
}
