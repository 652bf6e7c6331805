/*
 * Full-screen page viewer for the URL in the intent's data. The WebView has JavaScript off,
 * built-in zoom and the application's user agent. A progress bar and a wait indicator are visible
 * while loading is below 100. The page title replaces the header text only when the intent's
 * EXTRA_TITLE boolean is true. Back steps through the page history before closing, and the close
 * button finishes at once.
 */
package com.norvolin.tvlib.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvolin.tvlib.R;
import com.norvolin.tvlib.generic.TvApplication;

public class WebViewActivity extends Activity implements View.OnClickListener
{
	private ProgressBar mProgressBar;
	private ProgressBar mWaitIndicator;
	private WebView     mWebView;
	private TextView    mTitle;
	private boolean     mUseTitle;
    // Called when the activity is first created. 
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.webview);

        findViewById(R.id.close).setOnClickListener(this);

        mProgressBar = (ProgressBar)findViewById(R.id.progress);
        
        mWaitIndicator = (ProgressBar)findViewById(R.id.waiting);
        mTitle = (TextView)findViewById(R.id.name);
        mWebView = (WebView)findViewById(R.id.webview);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Setting a plain WebViewClient keeps followed links inside this WebView instead of
        // handing them to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
        	@Override
        	public void onReceivedTitle(WebView view, String title) {
        		// mUseTitle is read in onStart, and when it is false the layout's own header text
        		// stays.
        		if(mUseTitle) {
        			mTitle.setText(mWebView.getTitle());
        		}
        	}

        	@Override
        	public void onProgressChanged(WebView view, int newProgress)
        	{
        		mProgressBar.setProgress(newProgress);
        		// For example, progress 40 shows both bars, and progress 100 hides them.
        		int visibility = newProgress < 100 ? View.VISIBLE : View.INVISIBLE;
        		mProgressBar.setVisibility(visibility);
        		mWaitIndicator.setVisibility(visibility);
        	}
        });
        WebSettings ViewSettings = mWebView.getSettings();
        ViewSettings.setBuiltInZoomControls(true);
        ViewSettings.setJavaScriptEnabled(false);
        ViewSettings.setUserAgentString(TvApplication.getUserAgent());
    }

    @Override
    protected void onStart()
    {
    	super.onStart();
    	// Only the first start opens the intent's page; a later one keeps the page the user is on.
    	if(mWebView.getUrl() != null) {
    		return;
    	}
        Intent intent = getIntent();
        // The header is cleared before loading, so no old text stays until the new page reports
        // its title.
        mUseTitle = intent.getBooleanExtra(Intent.EXTRA_TITLE, false);
        if(mUseTitle) {
        	mTitle.setText(null);
        }
    	mWebView.loadUrl(intent.getDataString());
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean bHandled = true;
    	// Back goes one page back while the WebView has history; at its first page the key closes
    	// the activity as usual.
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
    		mWebView.goBack();
    	} else {
    		bHandled = super.onKeyDown(keyCode, event);
    	}
    	return bHandled;
    }
    
	public void onClick(View v)
	{
		finish();
	}
}
