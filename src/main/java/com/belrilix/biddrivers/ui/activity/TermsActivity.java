/*
 * Shows the bundled terms page in a WebView and exposes a JavaScript bridge named "ok". When the
 * page calls performClick, the agreement is stored under AGREE_TERM, InstructionsActivity opens
 * and this screen finishes.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;

public class TermsActivity extends BaseActionBarActivity {
	public static TermsActivity instance =null;
	WebView webView;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		ShowActionBarIcons(true, R.id.action_back);
		SetTitle(R.string.terms_of_uses, R.color.white);
		setContentView(R.layout.activity_terms);
		webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl("file:///android_asset/terms.htm"); 
		
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		// Script on the page reaches this object as ok. Only methods marked @JavascriptInterface
		// can be called, and JavaScript must be enabled first, as done above.
		webView.addJavascriptInterface(new Object() {
		          @JavascriptInterface
		          public void performClick() {
		        	  AppPreference.setBool("AGREE_TERM", true);
		        	  startActivity(new Intent(instance, InstructionsActivity.class));
		        	  finish();
		          }
		}, "ok");
	}

}
