/*
 * Opens a payments page in a web view and passes the saved sign-in username and password from
 * AppPreference as query values. A seek bar shows load progress: it appears when each page starts
 * loading and hides when loading finishes. A new intent loads the page again. On leaving, onPause
 * refreshes the current Parse user, starts MainActivity if no instance exists, and asks an open
 * TOHomeBidNowDetailActivity to recheck its account.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.ui.view.MyWebView;
import com.parse.ParseUser;

public class BrowserActivity extends BaseActionBarActivity implements View.OnClickListener{
    public static BrowserActivity instance = null;
    SeekBar seekbar_progress;
    MyWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        SetTitle("Stripe Connection", -1);
        ShowActionBarIcons(true, R.id.action_back);
        setContentView(R.layout.activity_browser);

        seekbar_progress = (SeekBar) findViewById(R.id.seekbar_progress);
        webView = (MyWebView) findViewById(R.id.webView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);

        showUrl();

        webView.setOnWebViewListner(new MyWebView.OnWebViewListner() {
            @Override
            public void onScrollChanged(boolean isBottom) {
            }

            @Override
            public void onPageLoadStarted(String url) {
                // The bar is reset to 0 of 100 for each page, and onPageLoadProgressChanged then
                // moves it forward.
                seekbar_progress.setMax(100);
                seekbar_progress.setProgress(0);
                seekbar_progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageLoadFinished() {
                seekbar_progress.setVisibility(View.GONE);
            }

            @Override
            public void onPageLoadProgressChanged(int progress) {
                seekbar_progress.setProgress(progress);
            }
        });
    }

    @Override
    protected void onPause() {
        try {
            // Refresh errors, including a missing current user, are swallowed so that onPause
            // still reaches the steps after it.
            ParseUser.getCurrentUser().refresh();
        }catch (Exception e){}
        // If no MainActivity instance exists when this screen is left, one is started.
        if(MainActivity.instance == null){
            startActivity(new Intent(instance, MainActivity.class));
        }
        if(TOHomeBidNowDetailActivity.instance != null){
            TOHomeBidNowDetailActivity.instance.checkAccount();
        }

        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showUrl();
    }

    private void showUrl(){
        // Query values are encoded so that characters like '&' or '#' in the credentials stay intact
        String url = "https:\\payments.example?email=" + Uri.encode(AppPreference.getStr("SIGN_IN_USERNAME", "")) + "&password=" + Uri.encode(AppPreference.getStr("SIGN_IN_PASSWORD", ""));
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }
}
