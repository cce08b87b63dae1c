package com.lanveria.entity.webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A game page in a web view: the WebView, with JavaScript on, inside a frame that callers add to
 * their layouts. The page at url starts loading at once.
 */
public class BaseWebView {
    private WebView mWebView;
    private FrameLayout mView;

    public BaseWebView(Context context, String url) {
        mWebView = new WebView(context);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Links open in the view itself rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mView = new FrameLayout(context);
        mView.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.loadUrl(url);
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * The frame holding the web view, the view to add to a layout.
     */
    public View getmView() {
        return mView;
    }
}
