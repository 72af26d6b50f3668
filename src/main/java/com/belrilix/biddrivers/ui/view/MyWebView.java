/*
 * Wraps a WebView so that one listener hears about page start, load progress, page finish and
 * scrolling. The constructors call init() to install both clients. The listener is optional, and
 * each event is dropped while none is set.
 */
package com.belrilix.biddrivers.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView that opens links in itself and reports page start, progress (0..100), finish and
 * scrolling (whether the bottom is reached) to its listener.
 */
public class MyWebView extends WebView {

    /**
     * Page events come from the WebViewClient, progress from the WebChromeClient, and scroll
     * events from this view's own onScrollChanged.
     */
    public interface OnWebViewListner {
        void onScrollChanged(boolean isBottom);

        void onPageLoadStarted(String url);

        void onPageLoadFinished();

        void onPageLoadProgressChanged(int progress);
    }

    /**
     * Null until setOnWebViewListner is called, and it may be set or replaced at any time.
     */
    private OnWebViewListner mListener;

    public MyWebView(Context context) {
        super(context);
        init();
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Setting a WebViewClient makes links load inside this view; the overrides still call
        // super before reporting.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mListener != null) {
                    mListener.onPageLoadStarted(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mListener != null) {
                    mListener.onPageLoadFinished();
                }
            }
        });
        // newProgress runs from 0 to 100 and is passed on unchanged.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (mListener != null) {
                    mListener.onPageLoadProgressChanged(newProgress);
                }
            }
        });
    }

    public void setOnWebViewListner(OnWebViewListner listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            // The view counts as at the bottom once its top offset plus its height reaches the
            // content height. For example, with t = 1200, height 800 and a range of 2000, 2000 >=
            // 2000 gives true.
            mListener.onScrollChanged(t + getHeight() >= computeVerticalScrollRange());
        }
    }
}
